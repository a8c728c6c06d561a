/*
 * Shows up to four cast client streams at once, each in a OnePlayerManager slot bound to one of
 * four layout views. Static entry points such as getInstance, stop, getPlayer and the frame
 * senders reach the live screen through the static inst, which is set in onPostResume and cleared
 * in onDestroy. getInstance starts the activity and, off the UI thread, waits for inst. Clients
 * get the first free window in display order, or replace the front window. Window ids 0 to 3 set
 * the display order, which refreshPlayerLayout turns into sizes and which a touch drag swaps. One
 * window id, outputSoundWindow, marks the window that plays sound. backActivity sets isBacking and
 * finishes after 500 ms; while that flag is set, most entry points return null.
 */
package com.synenia.castscreen.screenshare;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.airplay.AirPlayReceiver;
import com.synenia.castscreen.screenshare.airplay.AirplayBuilder;
import com.synenia.castscreen.screenshare.androidreceiver.AndroidReceiver;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUser;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;
import com.synenia.castscreen.screenshare.player.BaseShareManager;
import com.synenia.castscreen.screenshare.player.ClientMode;
import com.synenia.castscreen.screenshare.player.OnePlayerManager;
import com.synenia.castscreen.screenshare.player.dialog.BackDialog;
import com.synenia.castscreen.screenshare.player.mirror.MirrorShareManager;
import com.synenia.castscreen.screenshare.utils.Constant;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;
import com.synenia.castscreen.screenshare.utils.LogUtils;
import com.synenia.castscreen.screenshare.utils.ManufacturerTools;
import com.synenia.castscreen.screenshare.utils.ThreadPoolManager;
import com.synenia.castscreen.screenshare.utils.ToastUtils;
import com.synenia.castscreen.screenshare.utils.preference.IPreferenceCallback;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;
import com.synenia.castscreen.screenshare.view.commonview.NotificationDialog;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Static synchronized methods such as getInstance and stop lock the class object, while
 * synchronized instance methods such as newPlayerView lock the activity, so the two groups do not
 * exclude each other.
 */
public class FourPlayerActivity extends AppCompatActivity {

    private static final String TAG = FourPlayerActivity.class.getSimpleName();

    /**
     * Slot indices into playerManagers, in the same order as PLAYVIEW_IDS; FOURTH_PLAYER is also
     * the window id that moveWindowToEnd gives to a freed window.
     */
    private static final int FIRST_PLAYER = 0;
    private static final int SECOND_PLAYER = 1;
    private static final int THIRD_PLAYER = 2;
    private static final int FOURTH_PLAYER = 3;

    /**
     * Built in onCreate, one entry per PLAYVIEW_IDS entry, each constructed with its slot index;
     * array positions never change, only the window ids kept inside each manager are reordered.
     */
    private OnePlayerManager[] playerManagers;
    /**
     * Its length fixes the slot count, so the playerManagers array has four entries.
     */
    private static final int[] PLAYVIEW_IDS = {
            R.id.rl_first_player_view,
            R.id.rl_second_player_view,
            R.id.rl_third_player_view,
            R.id.rl_fourth_player_view};

    /**
     * Created by backActivity for the delayed finish; onDestroy removes its pending message.
     */
    private BackHandler backHandler;

    /**
     * Read from preferences in onCreate and again in preferenceCallback; refreshPlayerLayout and
     * getCurrentTouchPlayer both branch on it and must split the screen the same way.
     */
    private boolean isSpecialMirror = false;  // Is the three-screen split special?
    /**
     * Index into the list from getAttachedPlayers, taken on ACTION_DOWN; -1 when the point falls
     * in no window.
     */
    private int touchDownWindow = 0;        // move touch down window

    /**
     * The only message BackHandler acts on; it is read through the activity because it is an
     * instance field.
     */
    private final int MSG_FINISH = 0x1000;
    /**
     * Set by backActivity and cleared in onPostResume; while true, getPlayer, newPlayerView and
     * replacePlayer return null and getInstance waits or returns null.
     */
    private boolean isBacking = false;

    /**
     * 防止漏音,获取当前出声的 players
     */
    private int outputSoundWindow = 0;
    private boolean isOnPause = false;
    private PreferenceUtils preferenceUtils;
    /**
     * True when the last layout pass found no attached player; onResume then lays out again, which
     * with nothing attached leads to a back press.
     */
    private boolean isWaitForClean = false;
    /**
     * Set just before refreshPlayerLayout calls onBackPressed and cleared in onResume; while set,
     * no client can be given a window.
     */
    private boolean isBackPressed = false;
    /**
     * Main-looper handler used by replacePlayer and by the dialog methods; replacePlayer creates
     * it if onCreate has not.
     */
    private Handler handler;
    /**
     * Time of the last back key that showed the exit toast, used for the 2 s double-press check.
     */
    private long backPressedTime = 0;
    private NotificationDialog dialog;
    private BackDialog backDialog;
    /**
     * Users whose mirror session setMaxPlayer closed; resetPlayer asks them to mirror again and
     * then clears the list.
     */
    private List<ConnectedUser> quitClientList = new ArrayList<>();

    /**
     * Volatile so the polling loops in getInstance, running on other threads, see the write in
     * onPostResume and the clear in onDestroy.
     */
    private static volatile FourPlayerActivity inst;

    public FourPlayerActivity() {
    }

    /**
     * Returns the resumed activity, starting one when none exists. It returns null when context is
     * null, when an old instance is still backing out, or when the start does not reach
     * onPostResume in time. Example: from a worker thread with no instance, it starts the activity
     * and polls every 10 ms until inst is set.
     */
    public static synchronized FourPlayerActivity getInstance(Context context) {

        // Counts the 100 ms polls spent waiting for the old instance.
        int waitCount = 0;
        try {

            // Blocks a caller off the UI thread while a previous instance is still tearing down,
            // polling every 100 ms. Once 20 polls (about 2 s) have passed, it asks the UI thread to
            // finish the old instance on each further poll; its onDestroy then clears inst and ends
            // the wait. The UI thread, which that finish needs, does not wait and gets null.
            while (inst != null && inst.isBacking && Looper.getMainLooper() != Looper.myLooper()) {
                LogUtils.d(TAG, "wait finishing");
                SystemClock.sleep(100);
                // From the 20th poll on, each poll posts finishActivity again; once the first call
                // has begun finishing, isFinishing makes the later calls do nothing.
                if(waitCount >= 20){//2s
                    final FourPlayerActivity old = inst;
                    old.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            old.finishActivity();
                        }
                    });
                }
                waitCount++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If the wait was skipped on the UI thread or interrupted by an exception and the old
        // instance is still backing out, callers get null instead of a half-destroyed activity.
        if (inst != null && inst.isBacking) {
            return null;
        }
        // Only reached when no instance exists, or when the current one is not backing out, in
        // which case it is returned as is.
        if (inst == null) {
            if (context == null) {
                return null;
            }
            // A fixed action is broadcast before every launch.
            sendFinishAnnotation(context);
            //打开Activity的时候根据不同设备选择启动窗口的位置
            Bundle bundle = ManufacturerTools.getFourPlayerBundle(context);
            Intent intent = new Intent(context, FourPlayerActivity.class);
            // The context may not be an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK to
            // start an activity from a non-Activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // onCreate checks this flag and resets it; a launch that did not come through here
            // finishes at once.
            MyApplication.getInstance().setSelfStart(true);
            if (bundle != null) {
                context.startActivity(intent, bundle);
            } else {
                context.startActivity(intent);
            }
            // start activity 如果不在主线程内调用，等待返回之前inst实际为空
            if (Looper.getMainLooper() != Looper.myLooper()) {

                // Waits up to 5 s for onPostResume of the started activity; a start that is
                // blocked or never resumes leaves inst null, which callers take as no screen.
                for (int i = 0; inst == null && i < 500; i++) {
                    SystemClock.sleep(10);
                }
            }
        }
        return inst;
    }

    /**
     * Sent from a context without a target package, so any receiver registered for this action
     * gets it.
     */
    private static void sendFinishAnnotation(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.horion.writer.action.FINISH_ANNOTATION_ACTIVITY");
        context.sendBroadcast(intent);
    }

    /**
     * Gives clientId a window. A client that already has one keeps it. While a client is locked,
     * other rules apply. Otherwise the first free window in display order is used, and when all
     * windows allowed by the display mode are busy, the front window is replaced. Example: display
     * mode 2 with one client in window 0 gives the new client window 1.
     */
    public synchronized OnePlayerManager newPlayerView(long clientId) {
        // Clients that arrive while the screen is closing get no window.
        if (isBacking||isBackPressed) {
            return null;
        }
        // already has a player, nothing to do
        OnePlayerManager playerManager = getPlayer(clientId);
        if (playerManager != null) {
            return playerManager;
        }

        /**
         * 判断有登录列表中是否有正在准备退出的设备
         */
        for (ConnectedUser user : quitClientList) {
            if (user.getClient() == clientId) {
                break;
            }
        }
        // The lock rules below decide whether this client may enter at all, before any free window
        // is searched.
        ConnectedUserManager connectedUserManager = ConnectedUserManager.getInstance(getApplicationContext());
        /**
         * 如果有设备被锁,则只允许锁的设备进第一窗口，并更新前端锁图标
         */
        if (connectedUserManager.getLockClient() >= 0) {
            if (connectedUserManager.getLockClient() != clientId) {//不是锁定的设备 只允许是版主
                // A non-locked client may enter only if it is a speaker. It then takes the locked
                // client's window, and the lock change is announced. If the locked client has no
                // window, the lock change is announced and the client falls through to normal
                // assignment.
                ConnectedUser normalClient = connectedUserManager.getUserByClient(clientId);
                if (normalClient != null && normalClient.isSpeaker()) {//是版主设备要替换掉被锁的设备
                    OnePlayerManager exchangeManager = getPlayer(connectedUserManager.getLockClient());
                    if (exchangeManager != null) {
                        OnePlayerManager played = replacePlayer(connectedUserManager.getLockClient(), exchangeManager, clientId);
                        if (played != null) {
                            connectedUserManager.notifyLockChange(connectedUserManager.getLockClient());
                            return played;
                        }
                    } else {
                        connectedUserManager.notifyLockChange(connectedUserManager.getLockClient());
                    }
                } else {
                    // A non-speaker gets no window while another device holds the lock.
                    return null;
                }
            } else {//是锁定设备
                //当前连接设备信息
                ConnectedUser user = connectedUserManager.getUserByClient(playerManagers[FIRST_PLAYER].getClientId());
                if (user != null) {
                    if (user.isSpeaker()) {
                        return null;
                    }
                }
            }

        }
        // A copy sorted by window id, so the free-window search below goes in display order, not
        // array order.
        List<OnePlayerManager> list = new ArrayList<>(Arrays.asList(playerManagers));

        // 使用Comparator进行比较
        Collections.sort(list, (player1, player2) -> {
            if (player1.getWindowId() < player2.getWindowId()) {
                return -1;
            } else if (player1.getWindowId() == player2.getWindowId()) {
                return 0;
            } else {
                return 1;
            }
        });

        // 优先选择未使用的窗口
        if (getAttachedPlayers().size() < preferenceUtils.getDisplayMode()) {
            for (int i = FIRST_PLAYER; i < preferenceUtils.getDisplayMode(); i++) {
                if (isBacking) {
                    return null;
                }
                final OnePlayerManager manager = list.get(i);
                if (manager.isClientAttached()) {
                    continue;
                }
                // The client is registered on the calling thread so that getPlayer finds it at
                // once; its name and the layout change follow later on the UI thread.
                manager.registerManager(clientId);

                runOnUiThread(() -> {
                    try {
                        if (manager != null) {
                            manager.setClientName(connectedUserManager.getConnectedName(clientId));
                        }
                        refreshPlayerLayout();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                return manager;
            }
        }

        // All allowed windows are busy, so the lowest-id attached window gives way to the new
        // client.
        OnePlayerManager firstManager = getAttachedPlayers().get(FIRST_PLAYER); // 取第一个窗口
        playerManager = replacePlayer(firstManager.getClientId(), firstManager, clientId);
        return playerManager;
    }


    /**
     * Unregisters `player` on the main thread and waits up to 1 s for that. It
     * then moves that window to the end of the order and registers clientId in the first free slot
     * in array order. The previous client's session is closed with closePreId.
     */
    private OnePlayerManager replacePlayer(long exchangeClientId, OnePlayerManager player, long clientId) {
        if (isBacking||isBackPressed) {
            return null;
        }
        ConnectedUserManager instance = ConnectedUserManager.getInstance(this);
        final OnePlayerManager manager = player;
        final Object lock = new Object();
        final boolean[] done = new boolean[1];
        // The flags are checked again because they can change between posting and running; an
        // early return leaves done false, and the caller waits out the full second.
        Runnable task = () -> {
            if (inst == null || isBacking||isBackPressed) {
                return;
            }
            // Checked before unregistering, because the freed window may carry the sound that must
            // move to the front remaining window.
            boolean needRefreshOutput = inst.outputSoundWindow == manager.getWindowId();
            manager.setPlayerControlListener(null);
            manager.unregisterManager();

            if (needRefreshOutput) {
                List<OnePlayerManager> players = inst.getAttachedPlayers();
                if (players.size() > 0) {
                    int outputSoundWindow = players.get(0).getWindowId();
                    inst.refreshOutputSound(outputSoundWindow);
                }
            }

            // Releases the caller waiting below.
            synchronized (lock) {
                done[0] = true;
                lock.notifyAll();
            }
        };

        // Only needed when onCreate has not created the handler yet.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(task);
        //等待刷新ui
        synchronized (lock) {
            try {
                if (!done[0]) {
                    // The wait is skipped when the task has already run and notified. A timed
                    // wait guards against missing the notify.
                    lock.wait(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Drops the task if it did not start within the wait, so it cannot unregister the slot
        // after the slot has been given to the new client.
        handler.removeCallbacks(task);

        // 交换窗口顺序
        moveWindowToEnd(manager);
        for (int i = FIRST_PLAYER; i < preferenceUtils.getDisplayMode(); i++) {
            if (isBacking) {
                return null;
            }
            if (!playerManagers[i].isClientAttached()) {
                int index = i;
                playerManagers[index].registerManager(clientId);
                runOnUiThread(() -> {
                    playerManagers[index].setClientName(instance.getConnectedName(clientId));
                    refreshPlayerLayout();
                });
                // Ends the replaced client's session on the slot it used to occupy.
                player.closePreId(exchangeClientId);
                return playerManagers[index];
            }
        }
        // Null when no slot within the display mode is free.
        return null;
    }

    /**
     * Returns the client's existing window if it has one, otherwise assigns one through
     * newPlayerView.
     */
    public synchronized OnePlayerManager newMediaPlayer(long clientId, int shareType) {
        if (isBacking||isBackPressed) {
            return null;
        }
        OnePlayerManager playerManager = getPlayer(clientId);
        if (playerManager != null) {
            return playerManager;
        }
        playerManager = newPlayerView(clientId);
        return playerManager;
    }

    private void showNotSupportedToast() {
        ToastUtils.showShortToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.toast_the_system_does_not_support));
    }

    /**
     * Does nothing when there is no screen, or when the client has no window or the screen is
     * backing out, because getPlayer returns null in those cases.
     */
    public synchronized static void stop(long clientId) {
        if (inst == null)
            return;

        OnePlayerManager playerManager = getPlayer(clientId);
        if (playerManager != null) {
            stop(playerManager);
        }
    }

    /**
     * All teardown runs on the UI thread because it changes views and slot state that the layout
     * code reads.
     */
    private synchronized static void stop(OnePlayerManager playerManager) {
        if (inst != null) {
            final OnePlayerManager manager = playerManager;
            inst.runOnUiThread(() -> {
                boolean needRefreshOutput = inst.outputSoundWindow == manager.getWindowId();
                manager.setPlayerControlListener(null);
                manager.unregisterManager();
                // The stopped window is moved last before the layout pass, so the remaining
                // clients keep their relative order.
                inst.moveWindowToEnd(manager);
                // Posted as a separate message, so the layout pass runs after this runnable and
                // after any messages already queued.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (inst != null) {
                        inst.refreshPlayerLayout();
                    }
                });

                // Example: three windows with sound on window 1, and window 1 stops. The remaining
                // windows now have ids 0 and 1, and the sound moves to window 0.
                if (needRefreshOutput) {
                    List<OnePlayerManager> players = inst.getAttachedPlayers();
                    if (players.size() > 0) {
                        int outputSoundWindow = players.get(0).getWindowId();
                        inst.refreshOutputSound(outputSoundWindow);
                    }
                }
            });
        }
    }

    /**
     * Builds the four slots with hidden views, reads the layout preference, sends sound to window
     * 0, and watches the cast switch setting; inst is not set here but in onPostResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_four_player);
        // Rejects launches that did not go through getInstance.
        if (!MyApplication.getInstance().isSelfStart()) {
            LogUtils.d(TAG, "not local start :");
            this.finish();
            return;
        }else {
            MyApplication.getInstance().setSelfStart(false);
        }

        MyApplication.getInstance().addActivity(this);
        playerManagers = new OnePlayerManager[PLAYVIEW_IDS.length];
        // Each slot is bound to its layout and stays hidden until refreshPlayerLayout shows it.
        for (int i = FIRST_PLAYER; i < playerManagers.length; i++) {
            playerManagers[i] = new OnePlayerManager(i);
            View layout = findViewById(PLAYVIEW_IDS[i]);
            playerManagers[i].attachUI(layout);
            playerManagers[i].initManagers(this);
            layout.setVisibility(View.GONE);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        preferenceUtils = PreferenceUtils.getInstance(getApplicationContext());
        preferenceUtils.addPreferenceChangeListener(preferenceCallback);
        isSpecialMirror = preferenceUtils.getMirrorSplitType();

        handler = new Handler(Looper.getMainLooper());
        refreshOutputSound(0);
        // The observer backs the screen out when this system setting becomes 0.
        getContentResolver().registerContentObserver(Settings.System.getUriFor("switch_screencast"), false, mObserver);
        dialog = new NotificationDialog(this);
        dialog.setContent(getString(R.string.str_poor_network));

    }

    /**
     * inst is published only after the activity is resumed, so getInstance waiters never get a
     * half-started screen. isBacking is cleared so the instance can take clients again.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        inst = this;
        isBacking = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnPause = false;
        isBackPressed = false;

        // If the last layout pass found no client, laying out again now leads to a back press.
        if (isWaitForClean) {
            refreshPlayerLayout();
        }
        LogUtils.d(TAG, "is Resume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Paired with clearSingleAllowUser in onStop.
        ConnectedUserManager.getInstance(this).cancelClearSingleAllowUser();
    }

    /**
     * Leaving the foreground closes the whole screen: a finish is scheduled, every slot is
     * unregistered, and the network dialog is dismissed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LogUtils.d(TAG, "onStop");
        isOnPause = false;
        backActivity();
        cleanAllPlayer();
        ConnectedUserManager.getInstance(this).clearSingleAllowUser();
        dismissNetworkDialog();
        dialog.dismiss();

    }

    /**
     * The finished broadcast is always sent, but the slot cleanup runs only when this is the
     * published instance, so a late destroy of an old activity cannot clear a newer one's state.
     */
    @Override
    protected void onDestroy() {

        Intent intent = new Intent();
        intent.setAction("com.synenia.castscreen.screenshare.activity_finished");
        sendBroadcast(intent);

        if (inst == this) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            for (OnePlayerManager manager : playerManagers) {
                manager.destroy();
            }
            preferenceUtils.removePreferenceChangeListener(preferenceCallback);
            inst = null;
            if (backHandler != null) {
                backHandler.removeMessages(MSG_FINISH);
            }
            quitClientList.clear();
        }
        // The observer and the activity list entry are released whether or not this was the
        // published instance.
        getContentResolver().unregisterContentObserver(mObserver);
        MyApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /**
     * A first back press shows a toast; a second one within 2 s goes to the default handling.
     * Example: a press at 0 s shows the toast, a press at 1.5 s exits, and a press at 2.5 s
     * instead would show the toast again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (System.currentTimeMillis() - backPressedTime >= 2000) {
                ToastUtils.showShortToast(this,getString(R.string.str_exit_again));
                backPressedTime = System.currentTimeMillis();
                return true;
            }else{
                backPressedTime = System.currentTimeMillis();
                super.onKeyDown(keyCode, event);
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Bars are hidden again each time the window regains focus.
            DeviceUtils.hideNavigationBarStatusBar(getWindow().getDecorView());
        }
    }

    /**
     * Runs only once per back-out because of isBacking. It closes the attached players, passing 0
     * as the client to keep, then finishes after 500 ms through BackHandler.
     */
    public void backActivity() {
        /**
         * 延时finish Activity
         * */
        LogUtils.d(TAG,"back activity " + isBacking);
        if(!isBacking){
            isBacking = true;
            closeOtherPlayers(0);
            backHandler = new BackHandler(this);
            backHandler.sendEmptyMessageDelayed(MSG_FINISH,500);
        }
    }
    /**
     * Guarded by isFinishing, so repeated calls from getInstance's polling and from BackHandler
     * clean up only once.
     */
    public void finishActivity(){
        LogUtils.d(TAG,"isFinishing:" + isFinishing());
        if(!isFinishing()){
            cleanAllPlayer();
            finish();
        }
    }

    /**
     * Frames are dropped when there is no screen, when the client has no window, or while backing
     * out.
     */
    public static void sendMirrorVideoFrame(long client, ByteBuffer env_frames, long timeUs, int flag) {
        if (inst == null)
            return;

        OnePlayerManager playerManager = getPlayer(client);
        if (playerManager != null) {
            playerManager.sendH264Frame(env_frames, timeUs, flag);
        }
    }

    public static void sendMirrorAudioFrame(long client, ByteBuffer env_frames, int frameSize) {
        if (inst == null)
            return;

        OnePlayerManager playerManager = getPlayer(client);
        if (playerManager != null) {
            playerManager.sendAudioFrame(env_frames, frameSize);
        }
    }

    /**
     * Only the window that plays sound, or any caller when no client is shown, may set the music
     * volume. Example: with a maximum of 15, a percent of 0.5 sets the volume to 7.
     */
    public void setVolume(long clientId, float percent) {
        try {
            OnePlayerManager player = getPlayer(clientId);
            if (player != null) {
                if (!player.isNeedOutputSound()) {
                    return;
                }
            } else {
                if (getAttachedPlayers().size() != 0) {
                    return;
                }
            }

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (streamMaxVolume * percent), AudioManager.FLAG_SHOW_UI);
            onVolumeChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same gating as the percent version, but it steps the music volume by one.
     */
    public void setVolume(long clientId, boolean up) {
        try {
            OnePlayerManager player = getPlayer(clientId);
            if (player != null) {
                if (!player.isNeedOutputSound()) {
                    return;
                }
            } else {
                if (getAttachedPlayers().size() != 0) {
                    return;
                }
            }
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (up) {
                currentVolume += 1;
            } else {
                currentVolume -= 1;
            }

            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
            onVolumeChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when more than one slot has a client.
     */
    public boolean isSplitScreen() {
        int count = 0;
        for (OnePlayerManager playerManager : playerManagers) {
            if (playerManager.isClientAttached()) {
                count++;
            }
        }
        if (count > 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Lets every attached client's share manager react to the new volume.
     */
    private void onVolumeChanged() {
        List<OnePlayerManager> playerManagers = getAttachedPlayers();

        for (OnePlayerManager player : playerManagers) {
            BaseShareManager manager = player.getCurrentShareManager();
            if (manager != null) {
                manager.onVolumeChanged();
            }
        }
    }

    /**
     * Exactly the slots whose window id matches get sound; an id that matches no window mutes them
     * all.
     */
    public void refreshOutputSound(int outputSoundWindow) {
        this.outputSoundWindow = outputSoundWindow;
        for (OnePlayerManager playerManager : playerManagers) {
            playerManager.setOutputSound(playerManager.getWindowId() == outputSoundWindow);
        }
    }

    /**
     * Returns null for ids of 0 or below, while backing out, or when no slot holds the client.
     */
    public static OnePlayerManager getPlayer(long clientId) {
        if (inst == null) {
            return null;
        }
        if (clientId <= 0) {
            return null;
        }
        if (inst.isBacking) {
            return null;
        }
        for (OnePlayerManager playerManager : inst.playerManagers) {
            if (playerManager.isClient(clientId)) {
                return playerManager;
            }
        }
        return null;
    }

    /**
     * Closes every attached player except the one for clientId.
     */
    public void closeOtherPlayers(long clientId) {
        for (OnePlayerManager playerManager : getAttachedPlayers()) {
            if (!playerManager.isClient(clientId)) {
                playerManager.closePlayer();
            }
        }
    }


    /*
     * 将当前窗口顺序交换，当前窗口被交换到最后一个窗口
     */
    private void moveWindowToEnd(OnePlayerManager manager) {
        for (OnePlayerManager playerManager : playerManagers) {
            if (!(playerManager.getWindowId() > manager.getWindowId()))
                continue;
            int windowId = playerManager.getWindowId();
            playerManager.setWindowId(windowId - 1);
        }
        manager.setWindowId(FOURTH_PLAYER);
    }

    /**
     * An insertion sort by window id. Players with equal ids stay in array order, because a later
     * one is inserted only before a strictly larger id.
     */
    private List<OnePlayerManager> getAttachedPlayers() {
        List<OnePlayerManager> attachedPlayers = new ArrayList<>();
        for (OnePlayerManager playerManager : playerManagers) {
            if (playerManager.isClientAttached()) {
                if (!attachedPlayers.isEmpty()) {
                    int i = 0;
                    while (i < attachedPlayers.size()) {
                        if (playerManager.getWindowId() < attachedPlayers.get(i).getWindowId()) {
                            attachedPlayers.add(i, playerManager);
                            break;
                        }
                        i++;
                    }
                    if (!attachedPlayers.contains(playerManager)) {
                        attachedPlayers.add(playerManager);
                    }
                } else {
                    attachedPlayers.add(playerManager);
                }
            }
        }
        return attachedPlayers;
    }

    /*
        1.一个窗口：全屏
        2.两个窗口：左右
        3.三个窗口：上2下1 , 左1右上2下3
        4.四个窗口：四宫格 , 左1右3
     */
    public void refreshPlayerLayout() {
        DisplayMetrics ui = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(ui);

        int screenWidth = ui.widthPixels;
        int screenHeight = ui.heightPixels;

        List<OnePlayerManager> activePlayers = getAttachedPlayers();
        //这三步放的位置不要变
        isWaitForClean = activePlayers.size() == 0;
        // The resolution update runs on a worker thread, away from the UI thread.
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                AirPlayReceiver airplay = AirplayBuilder.build(getApplicationContext());
                //这个语句不要放在线程之外
                int connectedCount = ConnectedUserManager.getInstance(getApplicationContext()).getShowingSize();
                if (airplay != null) {
                    airplay.setUpdateResolution(connectedCount);
                }
            }
        });

        // Example on 1920x1080 with three clients: 1440x1080 on the left, and two 480x540 windows
        // on the right, top and bottom.
        if (isSpecialMirror) {
            switch (activePlayers.size()) {
                case 0:
                    // With no clients left, the screen backs out unless it is already destroyed.
                    if (!isOnPause && !isDestroyed()) {
                        isBackPressed = true;
                        onBackPressed();
                    }
                    break;
                case 1:
                    activePlayers.get(0).changeLayoutParams(screenWidth, screenHeight, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.CENTER_VERTICAL, true);
                    break;
                case 2:
                    activePlayers.get(0).changeLayoutParams(screenWidth * 3 / 4, screenHeight, RelativeLayout.ALIGN_PARENT_START, RelativeLayout.CENTER_VERTICAL);
                    activePlayers.get(1).changeLayoutParams(screenWidth / 4, screenHeight, RelativeLayout.ALIGN_PARENT_END, RelativeLayout.CENTER_VERTICAL);
                    break;
                case 3:
                    activePlayers.get(0).changeLayoutParams(screenWidth * 3 / 4, screenHeight, RelativeLayout.ALIGN_PARENT_START, RelativeLayout.CENTER_VERTICAL);
                    activePlayers.get(1).changeLayoutParams(screenWidth / 4, screenHeight / 2, RelativeLayout.ALIGN_PARENT_END, RelativeLayout.ALIGN_PARENT_TOP);
                    activePlayers.get(2).changeLayoutParams(screenWidth / 4, screenHeight / 2, RelativeLayout.ALIGN_PARENT_END, RelativeLayout.ALIGN_PARENT_BOTTOM);
                    break;
                case 4:
                    activePlayers.get(0).changeLayoutParams(screenWidth * 3 / 4, screenHeight, RelativeLayout.ALIGN_PARENT_START, RelativeLayout.ALIGN_PARENT_TOP);
                    activePlayers.get(1).changeLayoutParams(screenWidth / 4, screenHeight / 3, RelativeLayout.ALIGN_PARENT_END, RelativeLayout.ALIGN_PARENT_TOP);
                    activePlayers.get(2).changeLayoutParams(screenWidth / 4, screenHeight / 3, RelativeLayout.ALIGN_PARENT_END, RelativeLayout.CENTER_VERTICAL);
                    activePlayers.get(3).changeLayoutParams(screenWidth / 4, screenHeight / 3, RelativeLayout.ALIGN_PARENT_END, RelativeLayout.ALIGN_PARENT_BOTTOM);
                    break;
            }
        } else {
            switch (activePlayers.size()) {
                case 0:
                    if (!isOnPause && !isDestroyed()) {
                        isBackPressed = true;
                        onBackPressed();
                    }
                    break;
                case 1:
                    activePlayers.get(0).changeLayoutParams(screenWidth, screenHeight, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.CENTER_VERTICAL, true);
                    break;
                case 2:
                    activePlayers.get(0).changeLayoutParams(screenWidth / 2, screenHeight, RelativeLayout.ALIGN_PARENT_START, RelativeLayout.CENTER_VERTICAL);
                    activePlayers.get(1).changeLayoutParams(screenWidth / 2, screenHeight, RelativeLayout.ALIGN_PARENT_END, RelativeLayout.CENTER_VERTICAL);
                    break;
                case 3:
                    activePlayers.get(0).changeLayoutParams(screenWidth / 2, screenHeight / 2, RelativeLayout.ALIGN_PARENT_START, RelativeLayout.ALIGN_PARENT_TOP);
                    activePlayers.get(1).changeLayoutParams(screenWidth / 2, screenHeight / 2, RelativeLayout.ALIGN_PARENT_END, RelativeLayout.ALIGN_PARENT_TOP);
                    // With the third mode, the third window spans the whole bottom half, 1920x540;
                    // otherwise it fills only the bottom-left quarter.
                    if (preferenceUtils.getThirdMode()) {
                        activePlayers.get(2).changeLayoutParams(screenWidth, screenHeight / 2, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_BOTTOM);
                    } else {
                        activePlayers.get(2).changeLayoutParams(screenWidth / 2, screenHeight / 2, RelativeLayout.ALIGN_PARENT_START, RelativeLayout.ALIGN_PARENT_BOTTOM);
                    }
                    break;
                case 4:
                    activePlayers.get(0).changeLayoutParams(screenWidth / 2, screenHeight / 2, RelativeLayout.ALIGN_PARENT_START, RelativeLayout.ALIGN_PARENT_TOP);
                    activePlayers.get(1).changeLayoutParams(screenWidth / 2, screenHeight / 2, RelativeLayout.ALIGN_PARENT_END, RelativeLayout.ALIGN_PARENT_TOP);
                    activePlayers.get(2).changeLayoutParams(screenWidth / 2, screenHeight / 2, RelativeLayout.ALIGN_PARENT_START, RelativeLayout.ALIGN_PARENT_BOTTOM);
                    activePlayers.get(3).changeLayoutParams(screenWidth / 2, screenHeight / 2, RelativeLayout.ALIGN_PARENT_END, RelativeLayout.ALIGN_PARENT_BOTTOM);
                    break;
            }
        }
        // The current sound window is kept if it is nonzero and still attached; otherwise the
        // front window gets the sound. Window 0, when attached, is always the front.
        int newOutputSoundWindow = 0;
        boolean find = false;
        for (OnePlayerManager playerManager : playerManagers) {
            if (playerManager.isClientAttached()) {
                if (outputSoundWindow != 0 && outputSoundWindow == playerManager.getWindowId()) {
                    find = true;
                    newOutputSoundWindow = outputSoundWindow;
                }

                // Attached windows are shown and get a layout listener; empty ones are hidden.
                playerManager.addGlobalLayoutListener();
                playerManager.getRootView().setVisibility(View.VISIBLE);

            } else {
                playerManager.getRootView().setVisibility(View.GONE);
            }
        }
        if (activePlayers.size() > 0 && !find) {
            newOutputSoundWindow = activePlayers.get(0).getWindowId();
        }
        inst.refreshOutputSound(newOutputSoundWindow);
    }

    /**
     * Dragging from one window to another swaps their places. Both ends are indexes into the
     * display-order list.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownWindow = getCurrentTouchPlayer(getAttachedPlayers().size(), event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                List<OnePlayerManager> playerManagerAry = getAttachedPlayers();
                int upWindowId = getCurrentTouchPlayer(playerManagerAry.size(), event.getX(), event.getY());
                // The swap is skipped when either end falls outside any window or beyond the
                // attached count.
                if (touchDownWindow < 0 || upWindowId < 0)
                    break;
                if (touchDownWindow >= playerManagerAry.size() || upWindowId >= playerManagerAry.size())
                    break;
                if (touchDownWindow != upWindowId) {
                    doViewSwitch(playerManagerAry.get(touchDownWindow), playerManagerAry.get(upWindowId));
                    // The up event is consumed, so the views do not also see it as a tap.
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Maps a point to an index in display order, using the same split as refreshPlayerLayout. One
     * client, or a point that no branch covers, gives -1. Example: in the normal mode on 1920x1080
     * with four clients, the point (1500, 800) gives 3.
     */
    private int getCurrentTouchPlayer(int playerSize, float x, float y) {
        int touchDownWindow = -1;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float width = displayMetrics.widthPixels;
        float height = displayMetrics.heightPixels;

        if (isSpecialMirror) {
            if (playerSize == 2) {
                if (x < width * 3 / 4f)
                    touchDownWindow = 0;
                else
                    touchDownWindow = 1;
            } else if (playerSize == 3) {
                if (x < width * 3 / 4f)
                    touchDownWindow = 0;
                else {
                    if (y < height / 2)
                        touchDownWindow = 1;
                    else
                        touchDownWindow = 2;
                }
            } else if (playerSize == 4) {
                if (x < width * 3 / 4f)
                    touchDownWindow = 0;
                else {
                    // The right column is cut into thirds: above h/3 is 1, below 2h/3 is 2, and
                    // the rest is 3.
                    float offset = (y - height / 3);
                    if (y < height / 3)
                        touchDownWindow = 1;
                    else if (offset > 0 && y < height * 2 / 3)
                        touchDownWindow = 2;
                    else
                        touchDownWindow = 3;
                }
            }
        } else {
            if (playerSize == 2) {
                if (x < width / 2)
                    touchDownWindow = 0;
                else
                    touchDownWindow = 1;
            } else if (playerSize == 3) {
                if (x < width / 2 && y < height / 2)
                    touchDownWindow = 0;
                else if (x > (width / 2) && y < height / 2)
                    touchDownWindow = 1;
                else if (preferenceUtils.getThirdMode() || (x < width / 2 && y > height / 2))
                    touchDownWindow = 2;
            } else if (playerSize == 4) {
                if (x < width / 2 && y < height / 2)
                    touchDownWindow = 0;
                else if (x > width / 2 && y < height / 2)
                    touchDownWindow = 1;
                else if (x < width / 2 && y > height / 2)
                    touchDownWindow = 2;
                else
                    touchDownWindow = 3;
            }
        }
        return touchDownWindow;
    }

    /**
     * The sound stays with its window id, so after the swap it follows the screen position, not
     * the client.
     */
    private void doViewSwitch(OnePlayerManager window1, OnePlayerManager window2) {
        int temp = window1.getWindowId();
        window1.setWindowId(window2.getWindowId());
        window2.setWindowId(temp);

        refreshPlayerLayout();
    }

    /**
     * Registered in onCreate and removed in onDestroy; a change of split type lays the windows out
     * again at once.
     */
    private IPreferenceCallback preferenceCallback = new IPreferenceCallback() {
        @Override
        public void onMirrorSplitTypeChange() {
            isSpecialMirror = preferenceUtils.getMirrorSplitType();
            refreshPlayerLayout();
        }
    };

    /**
     * Closes every player except clientId's. Mirror clients that are not in wireless talk are
     * remembered in quitClientList so resetPlayer can bring them back.
     */
    public void setMaxPlayer(long clientId) {
        quitClientList.clear();
        for (OnePlayerManager playerManager : getAttachedPlayers()) {
            if (!playerManager.isClient(clientId)) {
                ConnectedUser user = ConnectedUserManager.getInstance(getApplicationContext()).getUserByClient(playerManager.getClientId());
                if (user != null && playerManager.getCurrentShareManager() instanceof MirrorShareManager) {
                    if (!user.isWirlessTalk()) {
                        quitClientList.add(user);
                    }
                }
                playerManager.closePlayer();
            }
        }
    }

    /**
     * For each remembered desktop, TypeC, Android or iOS client that has no window now, asks the
     * receiver to start mirroring again. Clients are skipped when no receiver exists.
     */
    public void resetPlayer(long newMirrorClient) {
        if (quitClientList != null && quitClientList.size() > 0) {
            for (ConnectedUser user : quitClientList) {
                if (user.getClientMode() == ClientMode.Windows || user.getClientMode() == ClientMode.Mac
                        || user.getClientMode() == ClientMode.TypeC || Constant.isAndroidOrIos(user.getClientMode())) {
                    AndroidReceiver receiver = AndroidReceiver.getInstance(null);
                    if (receiver == null)
                        continue;
                    //退出录屏/投屏前在四个窗口的其中一个，退出后并没有显示此设备
                    if (getPlayer(user.getClient()) != null)
                        continue;
                    receiver.getTcpModule().requestMirror(user.getClient(), 0, 0, 0, 0);
                }
            }
            quitClientList.clear();
        }
    }

    /**
     * Unregisters every slot on the UI thread; nothing happens when no instance is published.
     */
    private void cleanAllPlayer() {
        if (inst != null) {
            inst.runOnUiThread(() -> {
                for (OnePlayerManager manager : playerManagers) {
                    manager.setPlayerControlListener(null);
                    manager.unregisterManager();
                }
            });
        }
    }

    /**
     * Reuses a client's existing slot for a new share type. If the client has no slot, or is no
     * longer a known user, it is treated as a new client.
     */
    public OnePlayerManager reRitialPlayer(long clientId, int shareType) {
        if (isBacking) {
            return null;
        }
        OnePlayerManager playerManager = getPlayer(clientId);
        if (playerManager == null) {
            return newPlayerView(clientId);
        } else {
            ConnectedUser user = ConnectedUserManager.getInstance(getApplicationContext()).getUserByClient(clientId);
            if (user == null) {
                return newPlayerView(clientId);
            }

            final Object key = new Object();
            final boolean[] done = new boolean[1];
            final OnePlayerManager mManager = playerManager;
            runOnUiThread(() -> {
                mManager.setPlayerControlListener(null);
                // Registration and listener removal run on the UI thread, and this thread waits
                // for them.
                mManager.registManager(clientId);
                synchronized (key) {
                    done[0] = true;
                    key.notifyAll();
                }
            });
            synchronized (key) {
                try {
                    // The wait ends once the UI task has run; on the UI thread the task runs
                    // inline before this point.
                    while (!done[0]) {
                        key.wait();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The share manager is chosen only after the UI-thread registration has finished.
            mManager.setCurrentShareManager(shareType);
            if (mManager.getCurrentShareManager() != null) {
                mManager.getCurrentShareManager().createView();
            }
            playerManager = mManager;
        }
        return playerManager;
    }

    /**
     * The task is brought to the front before finishing.
     */
    @Override
    public void finish() {
        ActivityManager manger = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        manger.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
        super.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sizes depend on the screen size, so any configuration change lays the windows out again.
        refreshPlayerLayout();
    }

    /**
     * The handler is built with no arguments while the activity is being constructed, so it uses
     * that thread's looper. A missing setting reads as 1, which counts as enabled.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            int enabled = Settings.System.getInt(getContentResolver(), "switch_screencast", 1);
            if (enabled == 0) {
                backActivity();
            }
        }
    };

    /**
     * Posted to the main-looper handler set in onCreate; -1 is passed straight to the dialog.
     */
    public void showNetworkDialog() {

        handler.post(() -> {
            if (dialog != null) {
                dialog.show(-1);
            }
        });
    }

    public void dismissNetworkDialog() {
        handler.post(() -> {
            if (dialog != null) {
                dialog.dismissDialog();
            }
        });
    }

    /**
     * 弱引用管理返回，避免内存泄露
     */
    private static class BackHandler extends Handler {
        private final WeakReference<FourPlayerActivity> weakReference;
        /**
         * The no-argument Handler constructor binds to the looper of the thread that calls
         * backActivity.
         */
        BackHandler(FourPlayerActivity activity) {
            super();
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FourPlayerActivity activity = weakReference.get();
            // Acts only on MSG_FINISH and only while the activity is still reachable.
            if(activity != null && msg.what == activity.MSG_FINISH){
                activity.finishActivity();
            }
            super.handleMessage(msg);
        }
    }
}
