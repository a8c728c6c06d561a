/*
 * Shows the list of connected users from ConnectedUserManager in a RecyclerView. Each row has a
 * 1-based number, a name, a lock icon, and a speaker icon that only Android and iOS clients get. A
 * tap on the lock or speaker icon changes that ConnectedUser's flags and reports the new lock or
 * speaker client to ConnectedUserManager. A tap on the name posts a delayed message to the
 * handler, which then closes, interrupts or requests a mirror for that client, depending on its
 * ClientMode. Partial rebinds use the three payload keys, and all paths read the shared
 * mConnectedUserList, which setConnectedUserList can replace.
 */
package com.synenia.castscreen.screenshare.connectedmanager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.FourPlayerActivity;
import com.synenia.castscreen.screenshare.airplay.AirPlayReceiver;
import com.synenia.castscreen.screenshare.airplay.AirplayBuilder;
import com.synenia.castscreen.screenshare.androidreceiver.AndroidReceiver;
import com.synenia.castscreen.screenshare.androidreceiver.socket.MessageType;
import com.synenia.castscreen.screenshare.player.ClientMode;
import com.synenia.castscreen.screenshare.utils.Constant;
import com.synenia.castscreen.screenshare.utils.ToastUtils;

import java.util.List;

public class ConnectedListAdapter extends RecyclerView.Adapter<ConnectedListAdapter.ConnectedListHolder> {
    private static final int MSG_UPDATE_REQUEST = 0;
    private static final String KEY_POSITION="position";
    private List<ConnectedUser> mConnectedUserList;
    private Context mContext;
    private AndroidReceiver androidReceiver;
    /**
     * Payload keys for partial rebinds. Only the first payload of a rebind is read, and unknown
     * keys change nothing.
     */
    private static final String PAYLOADS_SPEAKER = "speaker_change";
    private static final String PAYLOADS_LOCK = "lock_change";
    private static final String PAYLOADS_SHARE = "share_change";
    /**
     * Runs the name-tap request after its delay. The row position was stored in the message when
     * the tap happened, so the user at that position is looked up again here.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            int position=msg.getData().getInt(KEY_POSITION);
            // The list may have been replaced or shrunk during the delay, so a stale position such
            // as 3 in a 2-item list is dropped instead of throwing.
            if(mConnectedUserList.size()<=position){
                return;
            }
            ConnectedUser connectedUser=mConnectedUserList.get(position);
            switch (msg.what){
                case MSG_UPDATE_REQUEST:
                    // For an AirPlay client, the tap closes that client's AirPlay player, if a
                    // receiver is returned.
                    if(connectedUser.getClientMode()== ClientMode.AirPlay){
                        AirPlayReceiver airPlayReceiver = AirplayBuilder.build(null);
                        if(airPlayReceiver!=null){
                            airPlayReceiver.closePlayerByClientId(connectedUser.getClient());
                        }
                    }else if(connectedUser.getClientMode()!= ClientMode.Windows
                            &&connectedUser.getClientMode()!= ClientMode.Mac
                            &&connectedUser.getClientMode()!= ClientMode.TypeC
                            && !Constant.isAndroidOrIos(connectedUser.getClientMode())){
                        // Modes other than AirPlay, Windows, Mac, TypeC, Android and iOS end up
                        // here. Only Dlna gets a toast, and the others get no action.
                        if(connectedUser.getClientMode() == ClientMode.Dlna){
                            ToastUtils.showShortToast(mContext,mContext.getString(R.string.str_dlna_user));
                        }
                    }else {
                        // For Windows, Mac, TypeC, Android and iOS clients, an existing player for
                        // the client is interrupted. If there is no player yet, a mirror request
                        // is sent instead.
                        AndroidReceiver androidReceiver = AndroidReceiver.getInstance(null);
                        if(androidReceiver!=null){
                            if(FourPlayerActivity.getPlayer(connectedUser.getClient())!=null){
                                androidReceiver.sendInterruptInfo(connectedUser.getClient());
                            }else {
                                androidReceiver.sendRequestMirror(connectedUser.getClient());
                            }
                        }
                    }
                    break;
            }
        }
    };

    public ConnectedListAdapter(Context context){
        mContext=context;
        // The adapter reads its rows straight from ConnectedUserManager's connected list at
        // construction.
        mConnectedUserList= ConnectedUserManager.getInstance(context).getConnectedList();
        androidReceiver = AndroidReceiver.getInstance(null);
    }

    @Override
    public ConnectedListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(mContext).inflate
                (R.layout.rvitem_connected_list,parent, false);
        return new ConnectedListHolder(convertView);
    }

    @Override
    public void onBindViewHolder(ConnectedListHolder holder, int position){
          // Full rebind, used when there are no payloads. The holder is passed to its own
          // bindViews.
          holder.bindViews(holder,position);
    }

    /**
     * Replacing the list also drops any pending name-tap message, because its stored position
     * refers to the old list.
     */
    public void setConnectedUserList(List<ConnectedUser> connectedUserList){
        this.mConnectedUserList=connectedUserList;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBindViewHolder(ConnectedListHolder holder, int position, List<Object> payloads) {
        // Guards against positions beyond the current list. This matters when the list was swapped
        // before the rebind ran.
        if(mConnectedUserList.size()<=position){
            return;
        }
        // An empty payload list means a full bind through the two-argument overload.
        if(payloads.isEmpty()){
            onBindViewHolder(holder,position);
        }else {
            // String.valueOf lets non-String payloads reach the switch without a cast.
            switch (String.valueOf(payloads.get(0))){
                case PAYLOADS_LOCK:
                    if(mConnectedUserList.get(position).isLock()){
                        holder.imageLock.setImageResource(R.drawable.image_lock);
                    }else {
                        holder.imageLock.setImageResource(R.drawable.image_unlock);
                    }
                    break;
                case PAYLOADS_SPEAKER:
                    if(mConnectedUserList.get(position).isSpeaker()){
                        holder.imageSpeaker.setImageResource(R.drawable.image_speaker_selector);
                    }else {
                        holder.imageSpeaker.setImageResource(R.drawable.image_speaker_normal);
                    }
                    break;
                // The share payload picks the color from isShare alone. The full bind also uses
                // the wireless color for AirPlay users.
                case PAYLOADS_SHARE:
                    if (mConnectedUserList.get(position).isShare()){
                        holder.textName.setTextColor(
                                ContextCompat.getColor(mContext,R.color.colorWirelessItem));
                        holder.textNumber.setTextColor(
                                ContextCompat.getColor(mContext, R.color.colorWirelessItem));
                    }else {
                        holder.textName.setTextColor(ContextCompat.getColor(
                                mContext,R.color.colorSettingItemTitle));
                        holder.textNumber.setTextColor(ContextCompat.getColor(
                                mContext, R.color.colorSettingItemTitle));
                    }
                    break;
            }
        }

    }

    @Override
    public int getItemCount() {
        return mConnectedUserList.size();
    }

    private boolean isSlideClient(long client){
        return ConnectedUserManager.getInstance(mContext).isSlideClient(client);
    }


    /**
     * -1 means no client. For example, when getSpeakClient returns -1, no message is sent.
     */
    private void sendNoLongerSpeaker(long client){
        if(client!=-1){
            androidReceiver.sendEmptyInfo(client, MessageType.MSG_NO_LONGER_SPEAKER);
        }
    }
    /**
     * An inner class, so its binding code reads the adapter's mConnectedUserList and mContext
     * directly.
     */
    public class  ConnectedListHolder extends RecyclerView.ViewHolder{
        @BindView(R.id.text_number)
        TextView textNumber;
        @BindView(R.id.text_name)
        TextView textName;
        @BindView(R.id.check_lock)
        ImageView imageLock;
        @BindView(R.id.image_speaker)
        ImageView imageSpeaker;

        public ConnectedListHolder(View itemView) {
            super(itemView);
            // Fills textNumber, textName, imageLock and imageSpeaker from the row view.
            ButterKnife.bind(this, itemView);
        }
        void bindViews(ConnectedListHolder holder, int position) {
            if(mConnectedUserList.size()<=position){
                return;
            }
            ConnectedUser connectedUser=mConnectedUserList.get(position);
            holder.textName.setText(connectedUser.getName());
            // Rows are numbered from 1, so position 0 shows "1".
            holder.textNumber.setText(String.valueOf(position+1));
            // AirPlay users always get the wireless color, even when isShare is false.
            if(connectedUser.isShare()
                    ||connectedUser.getClientMode()== ClientMode.AirPlay){
                holder.textName.setTextColor(
                        ContextCompat.getColor(mContext,R.color.colorWirelessItem));
                holder.textNumber.setTextColor(
                        ContextCompat.getColor(mContext, R.color.colorWirelessItem));
            }else {
                holder.textName.setTextColor(ContextCompat.getColor(
                        mContext,R.color.colorSettingItemTitle));
                holder.textNumber.setTextColor(ContextCompat.getColor(
                        mContext, R.color.colorSettingItemTitle));
            }
            // Only Android and iOS clients can be the speaker. For the others the icon is hidden
            // and no listener is set here.
            if(!Constant.isAndroidOrIos(connectedUser.getClientMode())){
                holder.imageSpeaker.setVisibility(View.GONE);
            }else {
                holder.imageSpeaker.setVisibility(View.VISIBLE);
                if(connectedUser.isSpeaker()){
                    holder.imageSpeaker.setImageResource(R.drawable.image_speaker_selector);
                }else {
                    holder.imageSpeaker.setImageResource(R.drawable.image_speaker_normal);
                }
                // The listener captures the ConnectedUser from this bind. Each tap also restarts
                // the hide timer through ConnectedViewManager.
                holder.imageSpeaker.setOnClickListener((view -> {
                    ConnectedViewManager.getInstance(mContext).refreshHideRunnable();
                    // Turning the speaker off tells this client it is no longer the speaker and
                    // reports -1 as the speaker client.
                    if(connectedUser.isSpeaker()){
                        connectedUser.setSpeaker(false);
                        holder.imageSpeaker.setImageResource(R.drawable.image_speaker_normal);
                        sendNoLongerSpeaker(connectedUser.getClient());
                        ConnectedUserManager.getInstance(mContext)
                                .notifySpeakerChange(-1);
                    }else {
                        long speakClient=ConnectedUserManager.getInstance(mContext)
                                .getSpeakClient();
                        // When a different client currently holds the speaker role, that client is
                        // told first. If this client already holds it, nothing is sent.
                        if(speakClient!=connectedUser.getClient()){
                            //取消互动
                            sendNoLongerSpeaker(speakClient);
                        }
                        connectedUser.setSpeaker(true);
                        holder.imageSpeaker.setImageResource(R.drawable.image_speaker_selector);
                        ConnectedUserManager.getInstance(mContext)
                                .notifySpeakerChange(connectedUser.getClient());
                    }
                }));
            }
            if(connectedUser.isLock()){
                holder.imageLock.setImageResource(R.drawable.image_lock);
            }else {
                holder.imageLock.setImageResource(R.drawable.image_unlock);
            }
            // Lock toggling follows the same pattern as the speaker: update the user's flag, swap
            // the icon, then report to ConnectedUserManager.
            holder.imageLock.setOnClickListener((view -> {
                ConnectedViewManager.getInstance(mContext).refreshHideRunnable();
                if(connectedUser.isLock()){
                    connectedUser.setLock(false);
                    holder.imageLock.setImageResource(R.drawable.image_unlock);
                    // Unlocking reports -1, meaning no locked client.
                    ConnectedUserManager.getInstance(mContext).setLockClient(-1);
                }else {
                    connectedUser.setLock(true);
                    holder.imageLock.setImageResource(R.drawable.image_lock);
                    ConnectedUserManager.getInstance(mContext).setLockClient(connectedUser.getClient());

                    // When the four-player screen exists and already plays this client, the other
                    // players are closed and the method returns without a mirror request.
                    // Otherwise that screen is left and the code goes on to the mirror request.
                    FourPlayerActivity fourPlayerActivity = FourPlayerActivity.getInstance(null);
                    if(fourPlayerActivity!=null){
                        if(FourPlayerActivity.getPlayer(connectedUser.getClient())!=null){
                            fourPlayerActivity.closeOtherPlayers(connectedUser.getClient());
                            return;
                        }else {
                            fourPlayerActivity.backActivity();
                        }
                    }
                    // Only these modes get a mirror request after locking.
                    if(Constant.isAndroidOrIos(connectedUser.getClientMode())
                            ||connectedUser.getClientMode()== ClientMode.Windows
                            ||connectedUser.getClientMode()== ClientMode.Mac
                            ||connectedUser.getClientMode()== ClientMode.TypeC){
                        androidReceiver.sendRequestMirror(connectedUser.getClient());
                    }
                }
            }));
            holder.textName.setOnClickListener((view)->{
                ConnectedViewManager.getInstance(mContext).refreshHideRunnable();
                // The position is the one captured when the row was bound, and the handler checks
                // it again against the list.
                sendMessage(MSG_UPDATE_REQUEST,position);
            });
        }

    }

    /**
     * Debounces name taps. Pending messages are cleared, then the new one is posted 500 ms later.
     * For example, taps at 0 ms and 300 ms run only the second one, at 800 ms.
     */
    private void sendMessage(int what,int position) {
        handler.removeCallbacksAndMessages(null);
        Message msg=new Message();
        msg.what=what;
        Bundle bundle=new Bundle();
        bundle.putInt(KEY_POSITION,position);
        msg.setData(bundle);
        handler.sendMessageDelayed(msg,500);

    }
}
