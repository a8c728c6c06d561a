/*
 * Shows a floating overlay over other apps while clients are connected: a small draggable circle
 * that, when tapped, expands into a list of connected users with switches for wireless photograph,
 * wireless talk and mirror split type. Updates and timers go through a handler on the main looper,
 * so views are created, laid out and removed on the UI thread in posting order. The circle and the
 * list share one WindowManager.LayoutParams, so both appear at the same position, and each show
 * method resizes the params before using them. An unlocked list collapses back to the circle after
 * 30 seconds without interaction. Preference changes either rebuild or remove the overlay, or are
 * forwarded to AndroidReceiver.
 */
package com.synenia.castscreen.screenshare.connectedmanager;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.androidreceiver.AndroidReceiver;
import com.synenia.castscreen.screenshare.androidreceiver.socket.MessageType;
import com.synenia.castscreen.screenshare.player.ClientMode;
import com.synenia.castscreen.screenshare.utils.preference.IPreferenceCallback;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import java.util.List;

/**
 * The click listener interface serves only the circle view; the list's buttons use their own
 * lambdas.
 */
public class ConnectedViewManager implements View.OnClickListener {
    private static String TAG = ConnectedViewManager.class.getName();

    /**
     * Volatile so the double-checked read in getInstance never sees a half-built instance.
     */
    private volatile static ConnectedViewManager instance;
    /**
     * Holds the application context, so the long-lived singleton keeps no Activity alive.
     */
    private Context context;

    private PreferenceUtils preferenceUtils;
    private WindowManager windowManager;
    /**
     * Created lazily by updateConnectInfo on the first non-empty connected list; until then
     * showConnectedCircleView does nothing.
     */
    private WindowManager.LayoutParams mLayoutParams;
    private ConnectedCircleView mConnectedCircleView;
    /**
     * Reset on each ACTION_DOWN and set by any non-zero drag step, so onClick can tell a tap from
     * a drag.
     */
    private boolean isCircleViewMove = false;

    /**
     * While true, the list cannot be dragged and the auto-hide timer is not re-armed.
     */
    private volatile boolean isLocked = false;
    private View mConnectedView;
    private ImageButton mHideListButton;
    private ImageButton mLockListButton;
    private ConnectedListAdapter mListAdapter;
    private RecyclerView mConnectedListView;
    private Switch switchPhotograph;
    private Switch switchTalk;
    private CheckBox checkMirror;
    private TextView textMirror;

    private Handler handler;
    /**
     * Posted with a 30 second delay by refreshHideRunnable to collapse the list back to the
     * circle.
     */
    private Runnable hideConnectedViewRunnable = () -> {
        showConnectedCircleView();
    };

    /**
     * Posted rather than called directly, so updateConnectInfo runs on the main thread even when
     * callers are not.
     */
    private Runnable updateConnectRunnable = () -> {
        updateConnectInfo();
    };

    private Runnable updateSwitchButton = () -> {
        updateSwitchButton();
    };

    /**
     * Registers one preference listener for the lifetime of the singleton and binds the handler to
     * the main looper.
     */
    private ConnectedViewManager(Context context) {
        this.context = context.getApplicationContext();
        preferenceUtils = PreferenceUtils.getInstance(context);
        preferenceUtils.addPreferenceChangeListener(new IPreferenceCallback() {
            @Override
            public void onMasterBallChange(boolean showMasterBall) {
                // Turning the master ball on rebuilds the overlay; turning it off detaches both
                // views.
                if (showMasterBall) {
                    updateConnectView();
                } else {
                    removeAllView();
                }
            }

            @Override
            public void onWirelessPhotographChange() {
                AndroidReceiver.getInstance(context).sendWirelessPhotographChange();
            }

            @Override
            public void onWirelessTalkChange() {
                AndroidReceiver.getInstance(context).sendWirelessTalkChange();
            }

            @Override
            public void onMirrorSplitTypeChange() {
                AndroidReceiver.getInstance(context).sendMirrorSplitTypeChange();
            }
        });
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Double-checked locking; the context is only used by the first call, and later calls ignore
     * it.
     */
    public static ConnectedViewManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ConnectedUserManager.class) {
                if (instance == null) {
                    instance = new ConnectedViewManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Restarts the auto-hide countdown and queues a refresh of the overlay, both on the main
     * thread.
     */
    public void updateConnectView() {
        refreshHideRunnable();
        refreshConnectInfoRunnable();
    }

    /**
     * An empty list only hides the views and keeps them attached, so they can reappear without
     * being added again. Otherwise the window manager and params are set up once, then either the
     * open list is refreshed or the circle is shown.
     */
    private void updateConnectInfo() {
        List<ConnectedUser> connectedUserList = ConnectedUserManager.getInstance(context).getConnectedList();
        if (connectedUserList.isEmpty()) {
            if (mConnectedCircleView != null) {
                mConnectedCircleView.setVisibility(View.GONE);
            }

            if (mConnectedView != null) {
                mConnectedView.setVisibility(View.GONE);
            }
        } else {
            if (windowManager == null) {
                this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            }

            if (mLayoutParams == null) {
                mLayoutParams = new WindowManager.LayoutParams();
                // API 26 and later require TYPE_APPLICATION_OVERLAY for windows over other apps;
                // older versions use TYPE_SYSTEM_ALERT.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    mLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
                // Not focusable, so key input still reaches the app underneath while the overlay
                // receives touches.
                mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                // With START|TOP gravity, x and y are offsets from the top-left corner, which the
                // drag handlers add to.
                mLayoutParams.gravity = Gravity.START | Gravity.TOP;
                mLayoutParams.format = PixelFormat.RGBA_8888;
                mLayoutParams.x = context.getResources().getDimensionPixelSize(R.dimen.px30);
                mLayoutParams.y = context.getResources().getDimensionPixelSize(R.dimen.px30);
            }

            // When the list is already open, its data is refreshed in place instead of collapsing
            // it to the circle.
            if (mConnectedView != null && mConnectedView.getVisibility() == View.VISIBLE) {
                if (mListAdapter != null) {
                    mListAdapter.setConnectedUserList(ConnectedUserManager.getInstance(context).getConnectedList());
                    mListAdapter.notifyDataSetChanged();
                }
            } else {
                showConnectedCircleView();
            }
        }
    }

    /**
     * Hides the list, sizes the shared params to a px50 square, and adds the circle the first time
     * or re-lays it out afterwards.
     */
    private void showConnectedCircleView() {
        if (mConnectedView != null) {
            mConnectedView.setVisibility(View.GONE);
        }

        if (mLayoutParams != null) {
            mLayoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.px50);
            mLayoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.px50);

            if (mConnectedCircleView == null) {
                mConnectedCircleView = new ConnectedCircleView(context);
                mConnectedCircleView.setOnClickListener(this);
                mConnectedCircleView.setOnTouchListener(new View.OnTouchListener() {
                    // Last raw touch position, used to turn each move event into a step.
                    private int x;
                    private int y;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                isCircleViewMove = false;
                                x = (int) event.getRawX();
                                y = (int) event.getRawY();
                                break;

                            case MotionEvent.ACTION_MOVE:
                                int nowX = (int) event.getRawX();
                                int nowY = (int) event.getRawY();
                                // Example: down at (100,200), then a move to (105,198) gives a
                                // step of (5,-2), which shifts the window by the same amount and
                                // stores (105,198) for the next step.
                                int movedX = nowX - x;
                                int movedY = nowY - y;
                                x = nowX;
                                y = nowY;
                                mLayoutParams.x = mLayoutParams.x + movedX;
                                mLayoutParams.y = mLayoutParams.y + movedY;
                                // Any non-zero step counts as a move, in every direction, so
                                // releasing after a drag does not open the list.
                                if (movedX != 0 || movedY != 0) {
                                    isCircleViewMove = true;
                                }

                                windowManager.updateViewLayout(v, mLayoutParams);
                                break;
                        }
                        // Returning false lets the view still deliver the click, which onClick
                        // then filters using isCircleViewMove.
                        return false;
                    }
                });
                windowManager.addView(mConnectedCircleView, mLayoutParams);
            } else {
                // The circle is already attached, so only its layout and visibility change.
                windowManager.updateViewLayout(mConnectedCircleView, mLayoutParams);
                mConnectedCircleView.setVisibility(View.VISIBLE);
            }

            if (mConnectedCircleView != null) {
                mConnectedCircleView.invalidate();

                // The hide timer can fire after every client has disconnected, so the circle is
                // hidden again when the list is empty.
                if (ConnectedUserManager.getInstance(context).getConnectedList().isEmpty()) {
                    mConnectedCircleView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Hides the circle, widens the shared params to px551 with content height, then inflates and
     * wires the list the first time or reuses it, unlocked and with fresh data. It relies on
     * mLayoutParams already existing, which holds whenever the circle has been clicked.
     */
    private void showConnectedListView() {
        if (mConnectedCircleView != null) {
            mConnectedCircleView.setVisibility(View.GONE);
        }

        mLayoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.px551);
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        if (mConnectedView == null) {
            mConnectedView = View.inflate(context, R.layout.view_connected_list, null);
            mConnectedView.setOnTouchListener(new View.OnTouchListener() {
                private int x;
                private int y;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A locked list ignores drags and leaves the timer cancelled.
                    if (!isLocked) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Cancels auto-hide while a finger is down, so the list does not
                                // collapse mid-drag; ACTION_UP or ACTION_CANCEL re-arms it.
                                handler.removeCallbacks(hideConnectedViewRunnable);
                                x = (int) event.getRawX();
                                y = (int) event.getRawY();
                                break;

                            case MotionEvent.ACTION_MOVE:
                                int nowX = (int) event.getRawX();
                                int nowY = (int) event.getRawY();
                                int movedX = nowX - x;
                                int movedY = nowY - y;
                                x = nowX;
                                y = nowY;
                                mLayoutParams.x = mLayoutParams.x + movedX;
                                mLayoutParams.y = mLayoutParams.y + movedY;

                                windowManager.updateViewLayout(v, mLayoutParams);
                                break;

                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                refreshHideRunnable();
                                break;
                        }

                    }
                    return false;
                }
            });

            // Each widget is null-checked separately because removeAllView clears them together
            // with mConnectedView.
            if (mListAdapter == null) {
                mListAdapter = new ConnectedListAdapter(context);
            }

            if (mConnectedListView == null) {
                mConnectedListView = (RecyclerView) mConnectedView.findViewById(R.id.list_connected);
                mConnectedListView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                mConnectedListView.setAdapter(mListAdapter);
            }

            if (mHideListButton == null) {
                mHideListButton = (ImageButton) mConnectedView.findViewById(R.id.btn_hide_list);
                mHideListButton.setOnClickListener((v) -> {
                    handler.removeCallbacks(hideConnectedViewRunnable);
                    showConnectedCircleView();
                });
            }

            // Each newly built list starts unlocked.
            if (mLockListButton == null) {
                mLockListButton = (ImageButton) mConnectedView.findViewById(R.id.btn_lock_list);
                mLockListButton.setSelected(false);
                isLocked = false;
                mLockListButton.setOnClickListener((v) -> {
                    // Unlocking re-arms the 30 second timer; locking leaves it cancelled, so the
                    // list stays open.
                    handler.removeCallbacks(hideConnectedViewRunnable);
                    if (mLockListButton.isSelected()) {
                        isLocked = false;
                        mLockListButton.setSelected(false);
                        refreshHideRunnable();
                    } else {
                        isLocked = true;
                        mLockListButton.setSelected(true);
                    }
                });
            } else {
                mLockListButton.setSelected(false);
                isLocked = false;
            }

            if (switchPhotograph == null) {
                switchPhotograph = (Switch) mConnectedView.findViewById(R.id.switch_photograph);
                // The stored value is set before the listener is attached, so this initial
                // setChecked writes nothing back.
                switchPhotograph.setChecked(preferenceUtils.getWirelessPhotograph());
                switchPhotograph.setOnCheckedChangeListener((v, isCheck) -> {
                    // Any interaction restarts the countdown, so the list stays open while it is
                    // in use.
                    refreshHideRunnable();
                    preferenceUtils.setWirelessPhotograph(isCheck);
                });
            }

            if (switchTalk == null) {
                switchTalk = (Switch) mConnectedView.findViewById(R.id.switch_talk);
                switchTalk.setChecked(preferenceUtils.getWirelessTalk());
                switchTalk.setOnCheckedChangeListener((v, isCheck) -> {
                    refreshHideRunnable();
                    preferenceUtils.setWirelessTalk(isCheck);
                    // Nothing is sent when there is no receiver or no connected user.
                    if (!isCheck) {
                        AndroidReceiver androidReceiver = AndroidReceiver.getInstance(null);
                        if (androidReceiver != null) {
                            ConnectedUserManager connectedUserManager = ConnectedUserManager.getInstance(context);
                            if (connectedUserManager != null) {
                                List<ConnectedUser> connectedUserList = connectedUserManager.getConnectedList();
                                if (connectedUserList.size() > 0) {
                                    for (ConnectedUser connectedUser : connectedUserList) {
                                        if (connectedUser.getClientMode() != ClientMode.AirPlay) {
                                            // tell non-AirPlay clients that wireless talk was switched off
                                            androidReceiver.sendEmptyInfo(connectedUser.getClient(), MessageType.MSG_WIRELESS_TALK_NOT_SUPPORT);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }

            if (checkMirror == null) {
                checkMirror = (CheckBox) mConnectedView.findViewById(R.id.check_mirror);
                textMirror = (TextView) mConnectedView.findViewById(R.id.text_mirror);
                checkMirror.setChecked(preferenceUtils.getMirrorSplitType());
                checkMirror.setOnCheckedChangeListener((v, isCheck) -> {
                    refreshHideRunnable();
                    preferenceUtils.setMirrorSplitType(isCheck);
                });
            }

            // A newly inflated list is attached with the params just sized for it.
            windowManager.addView(mConnectedView, mLayoutParams);
        } else {
            windowManager.updateViewLayout(mConnectedView, mLayoutParams);
            mConnectedView.setVisibility(View.VISIBLE);
            // A reopened list always starts unlocked, like a newly built one.
            mLockListButton.setSelected(false);
            isLocked = false;

            if (mListAdapter != null) {
                mListAdapter.setConnectedUserList(ConnectedUserManager.getInstance(context).getConnectedList());
                mListAdapter.notifyDataSetChanged();
            }
        }

        if (mConnectedView != null) {
            // Same guard as for the circle: no connected users leaves the list hidden.
            if (ConnectedUserManager.getInstance(context).getConnectedList().isEmpty()) {
                mConnectedView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Removing any pending post first collapses repeated requests into a single update.
     */
    public void refreshSwitchButton() {
        handler.removeCallbacks(updateSwitchButton);
        handler.post(updateSwitchButton);
    }

    /**
     * Runs on the caller's thread; refreshSwitchButton is the main-thread path. When a stored
     * value differs from the shown one, setChecked fires the listeners above, which save the value
     * again and restart the hide timer.
     */
    public void updateSwitchButton() {
        if (switchPhotograph != null) {
            switchPhotograph.setChecked(preferenceUtils.getWirelessPhotograph());
        }
        if (switchTalk != null) {
            switchTalk.setChecked(preferenceUtils.getWirelessTalk());
        }
        if (checkMirror != null) {
            checkMirror.setChecked(preferenceUtils.getMirrorSplitType());
        }
    }

    /**
     * True until the list is first opened, and again after removeAllView.
     */
    public boolean switchTalkIsEmpty() {
        return switchTalk == null;
    }

    /**
     * Drops every pending callback, including the hide timer and queued refreshes, then detaches
     * both views on the main thread. Clearing the fields makes the next show recreate and re-add
     * them.
     */
    public void removeAllView() {
        handler.removeCallbacksAndMessages(null);
        handler.post(() -> {
            if (mConnectedCircleView != null) {
                windowManager.removeView(mConnectedCircleView);
                mConnectedCircleView = null;
            }

            if (mConnectedView != null) {
                windowManager.removeView(mConnectedView);
                mConnectedView = null;
                mListAdapter = null;
                mConnectedListView = null;
                mHideListButton = null;
                switchPhotograph = null;
                switchTalk = null;
                checkMirror = null;
                mLockListButton = null;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while the circle is hidden, and a release that ends a drag does not
        // open the list.
        if (mConnectedCircleView.getVisibility() == View.VISIBLE) {
            if (!isCircleViewMove) {
                showConnectedListView();
                refreshHideRunnable();
            }
        }
    }

    /**
     * Each call restarts the full 30 second countdown; when the list is locked, the pending hide
     * is only cancelled.
     */
    public void refreshHideRunnable() {
        handler.removeCallbacks(hideConnectedViewRunnable);
        if (!isLocked) {
            handler.postDelayed(hideConnectedViewRunnable, 30 * 1000);
        }
    }

    /**
     * Removing first means many calls in a row lead to one refresh.
     */
    private void refreshConnectInfoRunnable() {
        handler.removeCallbacks(updateConnectRunnable);
        handler.post(updateConnectRunnable);
    }
}
