/*
 * Drives a settings list in a RecyclerView: each SettingItem's type picks an info row or a switch
 * row, and its id picks what that row shows and does. Info rows show version, activation or
 * hardware details read at bind time, and open dialogs or call the update listener when tapped.
 * Switch rows load their checked state from PreferenceUtils and write every change back, so the
 * preferences hold the switch state. The host should set the update and float listeners before
 * rows are tapped, because click handlers read those fields when they run.
 */
package com.synenia.castscreen.screenshare.setting.adapter;

import android.app.ActivityManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.airplay.AirplayBuilder;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedViewManager;
import com.synenia.castscreen.screenshare.setting.adapter.bean.SettingItem;
import com.synenia.castscreen.screenshare.setting.dialog.ActivationDialog;
import com.synenia.castscreen.screenshare.setting.dialog.DisplayModeDialog;
import com.synenia.castscreen.screenshare.setting.dialog.EditDialog;
import com.synenia.castscreen.screenshare.setting.dialog.ScreenCodeDialog;
import com.synenia.castscreen.screenshare.setting.dialog.VersionDialog;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;
import com.synenia.castscreen.screenshare.utils.activate.UpdateDialog;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import java.util.List;

public class SettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Read by position in every bind and stored by reference, so the caller's list is the
     * adapter's data; changing it needs a RecyclerView notify call to refresh the rows.
     */
    private List<SettingItem> settingItems;
    private VersionDialog versionDialog;
    private UpdateDialog updateDialog;
    /**
     * Called back when the version row is tapped while a newer version is flagged; it may stay
     * null, and the click handler checks for that.
     */
    private onCheckLimitListener mlistener;

    /**
     * Preference store fetched once here and used by both holder types to read and write each
     * switch state and the activation code.
     */
    private PreferenceUtils preferenceUtils;

    public void setCheckListener(onCheckLimitListener limitListener) {
        this.mlistener = limitListener;
    }

    public SettingAdapter(Context context, List<SettingItem> settingItems) {
        this.context = context;
        this.settingItems = settingItems;

        preferenceUtils = PreferenceUtils.getInstance(context);
    }

    @Override
    public int getItemViewType(int position) {
        // This value reaches onCreateViewHolder as its type argument, so info items must report
        // 1000; any other type yields a switch row.
        return settingItems.get(position).getItemType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // 1000 is the info item type, everything else is a switch item
        if (type == 1000) {
            View itemInfo = LayoutInflater.from(context).inflate(R.layout.ryitem_info, viewGroup, false);
            // The cast holds because inflating with the RecyclerView as parent and attachToRoot
            // false gives the view layout params generated by that RecyclerView.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemInfo.getLayoutParams();
            // Landscape screens get a larger bottom gap under info rows (dp27) than portrait
            // screens do (dp20).
            if (DeviceUtils.isScreenLandscapeFlag(context)) {
                layoutParams.bottomMargin = (int) context.getResources().getDimension(R.dimen.dp27);
            } else {
                layoutParams.bottomMargin = (int) context.getResources().getDimension(R.dimen.dp20);
            }
            itemInfo.setLayoutParams(layoutParams);
            return new InfoViewHolder(itemInfo);
        } else {
            View itemSwitch = LayoutInflater.from(context).inflate(R.layout.ryitem_switch, viewGroup, false);
            return new SwitchViewHolder(itemSwitch);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Dispatch goes by holder class rather than view type; a holder of any other class is left
        // unbound.
        if (viewHolder instanceof InfoViewHolder) {
            final InfoViewHolder infoHolder = (InfoViewHolder) viewHolder;
            infoHolder.bindViews(infoHolder, position);
        } else if (viewHolder instanceof SwitchViewHolder) {
            SwitchViewHolder switchHolder = (SwitchViewHolder) viewHolder;
            switchHolder.bindViews(switchHolder, position);
        }
    }

    @Override
    public int getItemCount() {
        return settingItems.size();
    }

    /**
     * Holds an info row's title, info text and arrow image, bound by ButterKnife; view keeps the
     * row root so a tap anywhere on the row is handled.
     */
    public class InfoViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.text_title)
        TextView textTitle;
        @BindView(R.id.text_info)
        TextView textInfo;
        @BindView(R.id.image_right)
        ImageView imageRight;

        private View view;

        public InfoViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            this.view = itemView;
        }

        /**
         * Sets the title, then fills the info text by item id; ids 2001 to 2004 get no info text
         * here and only react to clicks.
         */
        void bindViews(final InfoViewHolder holder, int position) {
            final SettingItem item = settingItems.get(position);
            holder.textTitle.setText(item.getItemName());

            switch (item.getItemId()) {
                // version
                case 2000:
                    // A newer version is flagged when the stored last version code exceeds the
                    // installed one, e.g. stored 12 against installed 11; the visible arrow image
                    // then serves as the flag the click handler tests.
                    if (preferenceUtils.getLastVersionCode(context) > DeviceUtils.getVerCode(context)) {
                        textInfo.setTextColor(context.getResources().getColor(R.color.colorSettingNewVersion));
                        textInfo.setText(context.getString(R.string.new_version));
                        imageRight.setVisibility(View.VISIBLE);
                    } else {
                        textInfo.setTextColor(context.getResources().getColor(R.color.white));
                        textInfo.setText(DeviceUtils.getVerName(context));
                    }
                    break;
                // activation status
                case 2005:
                    // build is called on each check, and a null result counts as not activated.
                    if (AirplayBuilder.build(context) != null && AirplayBuilder.build(context).isActivate()) {
                        textInfo.setText(context.getString(R.string.activated));
                    } else {
                        textInfo.setText(context.getString(R.string.inactive));
                    }
                    break;
                // activation code
                case 2006:
                    if (AirplayBuilder.build(context) != null) {
                        if (AirplayBuilder.build(context).isActivate()) {
                            // The stored activation code is shown only when the build reports it
                            // is activated.
                            textInfo.setText(preferenceUtils.getAirPlayActivateCode());
                        }
                    }
                    break;
                // MAC address
                case 2007:
                    textInfo.setText(DeviceUtils.getMacFromHardware());
                    break;
            }

            // The handler captures this row's item, so rebinding a recycled holder replaces it
            // with a handler for the new item.
            holder.view.setOnClickListener(v -> {
                switch (item.getItemId()) {
                    case 2000:
                        // Calls back only when binding marked a newer version by showing the
                        // arrow.
                        if (imageRight.getVisibility() == View.VISIBLE) {
                            if (mlistener != null) {
                                mlistener.onCheckUpdate();
                            }
                        }
                        break;
                    case 2002:
                        EditDialog editDialog = new EditDialog(context, 4000);
                        editDialog.setUpdateListener(new EditDialog.IUpdateListener() {
                            @Override
                            public void updateName(String name) {
                                // The row's info text is replaced with the name the dialog reports
                                // back.
                                holder.textInfo.setText(name);
                            }
                        });
                        editDialog.show();
                        break;
                    case 2003:
                        ScreenCodeDialog codeDialog = new ScreenCodeDialog(context);
                        // Passes the float listener held at click time, so setFloatListener must
                        // run before this row is tapped for the dialog to receive it.
                        codeDialog.setFloatListener(floatListener);
                        codeDialog.show();
                        break;
                    case 2004:
                        DisplayModeDialog displayModeDialog = new DisplayModeDialog(context);
                        displayModeDialog.show();
                        break;
                    case 2001:
                        ActivationDialog dialog = new ActivationDialog(context);
                        dialog.show();
                        break;
                }
            });
        }

        public TextView getTextTitle() {
            return textTitle;
        }

        public TextView getTextInfo() {
            return textInfo;
        }

        public ImageView getImageRight() {
            return imageRight;
        }
    }

    /**
     * Holds a switch row's title and switch, bound by ButterKnife; view keeps the row root so the
     * whole row can toggle the switch.
     */
    public class SwitchViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.text_title)
        TextView textTitle;

        @BindView(R.id.switch_right)
        Switch switchRight;

        private View view;

        public SwitchViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            this.view = itemView;
        }

        /**
         * Sets the title, loads the stored checked state for the item id, then attaches fresh
         * click and change listeners; ids without a case keep whatever checked state the switch
         * had.
         */
        void bindViews(SwitchViewHolder holder, int position) {
            SettingItem item = settingItems.get(position);
            holder.textTitle.setText(item.getItemName());
            // Without this, a row recycled from item 3002 and rebound as 3000 would run the old
            // listener during setChecked below and write the TV mode state into the volume
            // preference.
            holder.switchRight.setOnCheckedChangeListener(null);
            switch (item.getItemId()) {
                case 3000:
                    // The switch state is set before the new change listener is attached; the old
                    // listener from a recycled row is cleared first so it does not run here.
                    switchRight.setChecked(preferenceUtils.getTvMode());
                    break;
                case 3001:
                    switchRight.setChecked(preferenceUtils.getAirplayFullScreen());
                    break;
                case 3002:
                    switchRight.setChecked(preferenceUtils.getVolume());
                    break;
                case 3003:
                    switchRight.setChecked(preferenceUtils.getPpt());
                    break;
                case 3004:
                    switchRight.setChecked(preferenceUtils.getBall());
                    break;
                case 3005:
                    switchRight.setChecked(preferenceUtils.getThirdMode());
                    break;
                case 3006:
                    switchRight.setChecked(preferenceUtils.getControlBar());
                    break;
                case 3007:
                    switchRight.setChecked(preferenceUtils.getReverseControl());
                    break;
                case 3008:
                    switchRight.setChecked(preferenceUtils.getFullScreen());
                    break;
            }

            // Tapping the row flips the switch, and the change listener below then saves it, just
            // as a direct toggle would; e.g. tapping the 3002 row while it is on calls
            // setChecked(false), then setVolume(false).
            holder.view.setOnClickListener((view) -> {
                holder.switchRight.setChecked(!switchRight.isChecked());
            });
            // Each change writes the matching preference immediately; ids with no case only change
            // the switch.
            holder.switchRight.setOnCheckedChangeListener((buttonView, isChecked) -> {
                switch (item.getItemId()) {
                    case 3000:
                        preferenceUtils.setTvMode(isChecked);
                        // Turning TV mode on calls removeAllView on the connected view manager;
                        // turning it off calls updateConnectView instead.
                        if (isChecked) {
                            ConnectedViewManager.getInstance(context).removeAllView();
                        } else {
                            ConnectedViewManager.getInstance(context).updateConnectView();
                        }
                        break;
                    case 3001:
                        preferenceUtils.setAirplayFullScreen(isChecked);
                        break;
                    case 3002:
                        preferenceUtils.setVolume(isChecked);
                        break;
                    case 3003:
                        preferenceUtils.setPpt(isChecked);
                        break;
                    case 3004:
                        preferenceUtils.setBall(isChecked);
                        break;
                    case 3005:
                        preferenceUtils.setThirdMode(isChecked);
                        break;
                    case 3006:
                        preferenceUtils.setControlBar(isChecked);
                        break;
                    case 3007:
                        preferenceUtils.setReverseControl(isChecked);
                        break;
                    case 3008:
                        preferenceUtils.setFullScreen(isChecked);
                        break;
                }
            });
        }
    }

    /**
     * Callback used by the version row to ask the host to check for an update.
     */
    public interface onCheckLimitListener {
        void onCheckUpdate();
    }

    /**
     * Handed to each ScreenCodeDialog opened from row 2003; it stays null until setFloatListener
     * is called.
     */
    private ScreenCodeDialog.IFloatListener floatListener;

    public void setFloatListener(ScreenCodeDialog.IFloatListener floatListener) {
        this.floatListener = floatListener;
    }

    /**
     * Returns true when any of at most 100 running services reported by ActivityManager has a
     * class name equal to serviceName, and false otherwise; services beyond the first 100 returned
     * are not checked.
     */
    public Boolean isServiceRunning(String serviceName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(100);
        for (ActivityManager.RunningServiceInfo info : serviceList) {
            if (serviceName.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
