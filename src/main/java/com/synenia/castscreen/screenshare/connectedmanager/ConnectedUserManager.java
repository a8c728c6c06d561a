/*
 * Keeps one shared registry of connected screen-cast clients, keyed by remote IP string, and turns
 * client events into the flags that the floating view and the TCP peers see. Callers mutate users
 * through methods that find a user by client id, change its flags, then call refreshConnectedList,
 * which rebuilds the visible list under a static lock, updates the floating view and pushes the
 * list to the current speaker. An iOS app connection and an AirPlay mirror from the same host are
 * paired by host part, so name, visibility, share state and lock move between the two. Approval of
 * incoming users uses a host allow-list and a single-allow host cleared after a delay.
 */
package com.synenia.castscreen.screenshare.connectedmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.FourPlayerActivity;
import com.synenia.castscreen.screenshare.airplay.AirPlayReceiver;
import com.synenia.castscreen.screenshare.airplay.AirplayBuilder;
import com.synenia.castscreen.screenshare.androidreceiver.AndroidReceiver;
import com.synenia.castscreen.screenshare.androidreceiver.socket.MessageType;
import com.synenia.castscreen.screenshare.connectedmanager.enums.AgreeResult;
import com.synenia.castscreen.screenshare.player.ClientMode;
import com.synenia.castscreen.screenshare.utils.Constant;
import com.synenia.castscreen.screenshare.utils.LogUtils;
import com.synenia.castscreen.screenshare.utils.ToastUtils;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ConnectedUserManager {
    private static final String TAG = "ConnectedUserManager";
    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-built manager
     * to another thread.
     */
    private static volatile ConnectedUserManager instance;
    /**
     * Static reentrant lock held only while mConnectedList is rebuilt; it is reentrant because the
     * rebuild calls back into this singleton.
     */
    private static final Lock LOCK = new ReentrantLock();
    //key为String--必须为ip,value为ConnectedUser
    private Map<String, ConnectedUser> mConnectedMap = new ConcurrentHashMap<>();
    /**
     * Filtered snapshot of mConnectedMap, rebuilt by refreshConnectedList; it holds only named
     * users and skips AirPlay entries that are hidden or not sharing.
     */
    private List<ConnectedUser> mConnectedList = new ArrayList<>();
    private Context context;
    private ConnectedViewManager connectedViewManager;
    private AndroidReceiver androidReceiver;
    /**
     * Host parts (remote IP without its last ':' suffix) approved permanently; entries are only
     * appended, so the same host can appear more than once.
     */
    private List<String> alwaysAllowUsers = new ArrayList<>();
    /**
     * Host part of the one user allowed for a single session; the handler resets it to an empty
     * string some time after clearSingleAllowUser.
     */
    private String singleAllowUserIp;
    /**
     * The Handler binds to the Looper of the thread that constructs the manager, so the first
     * getInstance call must come from a thread with a Looper.
     */
    private WeakHandler mHandler = new WeakHandler(this);

    /**
     * Stores the application context so the singleton does not hold an Activity, while the two
     * collaborators receive the context exactly as passed.
     */
    private ConnectedUserManager(Context ctx) {
        this.context = ctx.getApplicationContext();
        connectedViewManager = ConnectedViewManager.getInstance(ctx);
        androidReceiver = AndroidReceiver.getInstance(ctx);
    }

    /**
     * Only the first caller's context is used; later calls return the existing instance whatever
     * context they pass.
     */
    public static ConnectedUserManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ConnectedUserManager.class) {
                if (instance == null) {
                    instance = new ConnectedUserManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * The new user starts with the flag passed as false and, if its host is on the always-allow
     * list, with an ALWAYS_AGREE result.
     */
    public void addConnected(String ip, long client, ClientMode clientMode) {
        LogUtils.i(TAG, "addConnected:ip = " + ip + ", client = " + client + ", clientMode = " + clientMode);
        ConnectedUser connectedUser = new ConnectedUser(ip, client, clientMode, false);
        if (isAlwaysAllowUser(ip)) {
            connectedUser.setAgreeResult(AgreeResult.ALWAYS_AGREE);
        }
        // An AirPlay mirror arriving from a host that already has an iOS app connection is hidden
        // and its share state is credited to the iOS user instead, so the pair shows up as one
        // entry.
        if (clientMode == ClientMode.AirPlay) {
            ConnectedUser iOSConnectedUser = getUserByIpAndMode(ip, ClientMode.IOS);
            if (iOSConnectedUser != null) {
                connectedUser.setVisible(false);
                // If the iOS user was already sharing in wireless-talk mode, its own player is
                // closed before the AirPlay stream takes over.
                if (iOSConnectedUser.isShare() && iOSConnectedUser.isWirlessTalk()) {
                    androidReceiver.closePlayerByClientId(iOSConnectedUser.getClient());
                }
                iOSConnectedUser.setShare(true);
            }
        }
        // Put replaces any user already stored under the same IP string, so a reconnect from the
        // same address overwrites the old entry.
        mConnectedMap.put(ip, connectedUser);
        refreshConnectedList();
    }

    /**
     * Counts the filtered list, not the map, so unnamed users and hidden AirPlay entries do not
     * make this true.
     */
    public boolean isConnected() {
        return mConnectedList.size() > 0;
    }

    /**
     * After deduplicating the name, the player label is updated on the client that actually plays
     * video.
     */
    public void setConnectedName(long client, String name) {
        ConnectedUser connectedUser = getUserByClient(client);
        if (connectedUser != null) {
            connectedUser.name = checkNameRepeat(name);
            refreshConnectedList();
            // For an iOS user paired with an AirPlay mirror, the AirPlay client owns the player,
            // so it gets the iOS name; a lone AirPlay user's player is not renamed here.
            if (connectedUser.getClientMode() == ClientMode.IOS) {
                ConnectedUser airplayUser = getUserByIpAndMode(connectedUser.getIp(), ClientMode.AirPlay);
                if (airplayUser != null) {
                    androidReceiver.updatePlayerName(airplayUser.client, connectedUser.getName());
                } else {
                    androidReceiver.updatePlayerName(client, connectedUser.getName());
                }
            } else if (connectedUser.getClientMode() != ClientMode.AirPlay) {
                androidReceiver.updatePlayerName(client, connectedUser.getName());
            }
        }
    }

    /**
     * Appends "#1", "#2", … until a free name is found, e.g. "Pad" taken and "Pad#1" taken gives
     * "Pad#2". Since n users hold at most n names and the bare name is one of them, n tries always
     * reach a free suffix.
     */
    private String checkNameRepeat(String name) {
        String newName = name;
        if (isRepeat(name)) {
            int nameRepeatCount = 0;
            for (int i = 0; i < mConnectedMap.size(); i++) {
                newName = name + "#" + (++nameRepeatCount);
                if (!isRepeat(newName)) {
                    break;
                }
            }
        }
        return newName;
    }

    /**
     * Checks every stored user, including the one being renamed, so keeping an unchanged name
     * still produces a suffix.
     */
    private boolean isRepeat(String name) {
        for (Map.Entry<String, ConnectedUser> entry : mConnectedMap.entrySet()) {
            if (name.equals(entry.getValue().getName())) {
                return true;
            }
        }
        return false;
    }

    public void setSlide(long client, boolean slide) {

        ConnectedUser connectedUser = getUserByClient(client);

        if (connectedUser != null) {
            connectedUser.slide = slide;
            refreshConnectedList();
        }
    }

    /**
     * For an AirPlay user paired with an iOS user, the iOS name is returned so both show the same
     * label; an unknown client gives an empty string.
     */
    public String getConnectedName(long client) {
        ConnectedUser connectedUser = getUserByClient(client);
        if (connectedUser != null) {
            if (connectedUser.getClientMode() == ClientMode.AirPlay) {
                ConnectedUser iOSConnectedUser = getUserByIpAndMode(connectedUser.getIp(), ClientMode.IOS);
                if (iOSConnectedUser != null) {
                    return iOSConnectedUser.getName();
                }
            }
            return connectedUser.getName();
        }
        return "";
    }

    /**
     * 设置客户端模式
     */
    public void setConnectedMode(long client, ClientMode clientMode) {
        ConnectedUser connectedUser = getUserByClient(client);
        if (connectedUser != null) {
            connectedUser.clientMode = clientMode;
            // Only Android and iOS clients can be speaker, so switching to any other mode drops
            // the speaker flag.
            if (!Constant.isAndroidOrIos(clientMode)) {
                connectedUser.speaker = false;
            }
            // When a client becomes iOS and an AirPlay mirror from the same host is already
            // registered, the mirror is hidden, renamed with the iOS name, and any lock it held
            // moves to the iOS client.
            if (clientMode == ClientMode.IOS) {
                ConnectedUser airplayConnectedUser = getUserByIpAndMode(connectedUser.getIp(), ClientMode.AirPlay);
                if (airplayConnectedUser != null) {
                    airplayConnectedUser.setVisible(false);
                    connectedUser.setShare(true);
                    androidReceiver.updatePlayerName(airplayConnectedUser.client, connectedUser.getName());
                    if (airplayConnectedUser.isLock()) {
                        ConnectedUserManager.getInstance(context).setLockClient(connectedUser.client);
                    }
                }
            }
            refreshConnectedList();
        }
    }

    /**
     * 获取连接的客户端模式
     */
    public ClientMode getConnectedMode(long client) {
        ConnectedUser connectedUser = getUserByClient(client);
        if (connectedUser != null) {
            return connectedUser.getClientMode();
        }

        // Unknown clients report None rather than null.
        return ClientMode.None;
    }

    /**
     * 移除客户端
     */
    public void removeConnected(long client) {
        LogUtils.i(TAG, "removeConnected:client = " + client);
        ConnectedUser connectedUser = getUserByClient(client);

        if (connectedUser != null) {
            // Removed before the partner lookups, so the partner searches below cannot find the
            // user being removed.
            mConnectedMap.remove(connectedUser.getIp());
            ClientMode mode = connectedUser.getClientMode();
            switch (mode) {
                // Removing the iOS side makes its AirPlay mirror visible again under the AirPlay
                // user's own name and hands it the lock if the iOS user held it.
                case IOS:
                    ConnectedUser airplayUser = getUserByIpAndMode(connectedUser.getIp(), ClientMode.AirPlay);
                    if (airplayUser != null) {
                        airplayUser.setVisible(true);
                        androidReceiver.updatePlayerName(airplayUser.client, airplayUser.getName());
                        if (connectedUser.isLock()) {
                            ConnectedUserManager.getInstance(context).setLockClient(airplayUser.client);
                        }
                    }
                    break;
                // Removing the AirPlay side clears the iOS user's share flag and hands it the lock
                // if the AirPlay user held it.
                case AirPlay:
                    ConnectedUser iOSUser = getUserByIpAndMode(connectedUser.getIp(), ClientMode.IOS);
                    if (iOSUser != null) {
                        connectedUser.setVisible(true);
                        iOSUser.setShare(false);
                        if (connectedUser.isLock()) {
                            ConnectedUserManager.getInstance(context).setLockClient(iOSUser.client);
                        }
                    }
                    break;
            }
            refreshConnectedList();
        }
    }

    /**
     * 获取连接的用户
     */
    public ConnectedUser getUserByClient(long client) {
        // Linear scan over all users because the map is keyed by IP, not client id; returns the
        // first match or null.
        ConnectedUser connectedUser = null;
        Iterator<Map.Entry<String, ConnectedUser>> it = mConnectedMap.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, ConnectedUser> entry = it.next();
            connectedUser = entry.getValue();
            if (client == connectedUser.getClient()) {
                return connectedUser;
            }
        }
        return null;
    }

    public ConnectedUser getUserByIpAndMode(String ip, ClientMode mode) {
        if (TextUtils.isEmpty(ip) || mode == null) {
            return null;
        }
        int ipSindex = ip.lastIndexOf(':');
        String lastIp = ip.substring(0, ipSindex == -1 ? ip.length() : ipSindex);
        for (Map.Entry<String, ConnectedUser> entry : mConnectedMap.entrySet()) {
            ConnectedUser user = entry.getValue();
            String userIp = user.getIp();
            if (userIp.startsWith(lastIp)
                    && (userIp.length() == lastIp.length() || userIp.charAt(lastIp.length()) == ':')
                    && user.getClientMode() == mode) {
                return user;
            }
        }
        return null;
    }

    /**
     * Clears and refills the shared list in place, so holders of getConnectedList see the change
     * without fetching it again.
     */
    public void refreshConnectedList() {
        LOCK.lock();
        try {
            mConnectedList.clear();
            ConnectedUser connectedUser = null;
            Iterator<Map.Entry<String, ConnectedUser>> it = mConnectedMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ConnectedUser> entry = it.next();
                connectedUser = entry.getValue();
                // Keeps users with a non-empty name; AirPlay users also need to be sharing and
                // visible, which drops mirrors merged into an iOS user.
                if (connectedUser.getName() != null && connectedUser.getName().length() > 0
                        && (connectedUser.getClientMode() != ClientMode.AirPlay
                        || (connectedUser.getClientMode() == ClientMode.AirPlay && connectedUser.isShare() && connectedUser.isVisible()))) {
                    // airplay如果隐藏了不用显示
                    mConnectedList.add(connectedUser);
                }
            }

            // The floating view is only updated when TV mode is off and the floating-ball
            // preference is on.
            if (context != null && !PreferenceUtils.getInstance(context).getTvMode() && PreferenceUtils.getInstance(context).getBall()) {
                connectedViewManager.updateConnectView();
            }

            // Only the current speaker, if any, is sent the updated list over TCP; -1 means no
            // speaker.
            long clientId = ConnectedUserManager.getInstance(context).getSpeakClient();

            if (clientId != -1) {
                androidReceiver.sendTcpUpdateConnectedList(clientId, MessageType.MSG_UPDATE_CONNECTED_LIST);
            }
        } finally {
            LOCK.unlock();
        }

    }

    /**
     * 获取用户列表
     */
    public List<ConnectedUser> getConnectedList() {
        // Returns the live list, not a copy; it changes on every refresh.
        return mConnectedList;
    }

    /**
     * 改变当前主播
     */
    public void notifySpeakerChange(long mirrorClient) {
        // Makes mirrorClient the only speaker, and only if it is Android or iOS; passing -1 clears
        // the speaker on every user. Every user is told its new role, whether or not it changed.
        Iterator<Map.Entry<String, ConnectedUser>> it = mConnectedMap.entrySet().iterator();
        ConnectedUser connectedUser = null;
        while (it.hasNext()) {
            Map.Entry<String, ConnectedUser> entry = it.next();
            connectedUser = entry.getValue();
            connectedUser.setSpeaker(mirrorClient == connectedUser.getClient()
                    && Constant.isAndroidOrIos(connectedUser.getClientMode()));
            if (connectedUser.isSpeaker()) {
                androidReceiver.sendTheSpeaker(connectedUser.getClient());
            } else {
                androidReceiver.sendNoLongerSpeaker(connectedUser.getClient());
            }
        }

        // The photograph, talk and split-type changes are broadcast after the roles are set, so
        // peers read the new speaker.
        androidReceiver.sendWirelessPhotographChange();
        androidReceiver.sendWirelessTalkChange();
        androidReceiver.sendMirrorSplitTypeChange();

        refreshConnectedList();
    }

    /**
     * Only clears the lock on that client; negative ids are ignored and other users' locks stay
     * unchanged.
     */
    public void notifyLockChange(long client) {
        if (client >= 0) {
            ConnectedUser connectedUser = getUserByClient(client);
            if (connectedUser != null) {
                connectedUser.setLock(false);
                refreshConnectedList();
            }
        }
    }

    /**
     * Exclusive lock: exactly the matching client is locked and all others are unlocked, so -1
     * unlocks everyone.
     */
    public void setLockClient(long lockClient) {
        Iterator<Map.Entry<String, ConnectedUser>> it = mConnectedMap.entrySet().iterator();
        ConnectedUser connectedUser = null;
        while (it.hasNext()) {
            Map.Entry<String, ConnectedUser> entry = it.next();
            connectedUser = entry.getValue();
            connectedUser.setLock(lockClient == connectedUser.getClient());
        }

        refreshConnectedList();
    }

    /**
     * Counts users with the share flag in the whole map, hidden AirPlay entries included.
     */
    public int getShowingSize() {
        int count = 0;
        Iterator<Map.Entry<String, ConnectedUser>> it = mConnectedMap.entrySet().iterator();
        ConnectedUser connectedUser = null;

        while (it.hasNext()) {
            Map.Entry<String, ConnectedUser> entry = it.next();
            connectedUser = entry.getValue();
            if (connectedUser.isShare()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Same count but skipping clientId, e.g. to ask whether anyone else is still sharing.
     */
    public int getShowingSize(long clientId) {
        int count = 0;
        Iterator<Map.Entry<String, ConnectedUser>> it = mConnectedMap.entrySet().iterator();
        ConnectedUser connectedUser = null;
        while (it.hasNext()) {
            Map.Entry<String, ConnectedUser> entry = it.next();
            connectedUser = entry.getValue();
            if (connectedUser.getClient() != clientId && connectedUser.isShare()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Unknown clients give slide type 0.
     */
    public int getConnectedSlide(long client) {

        ConnectedUser connectedUser = getUserByClient(client);

        if (connectedUser != null) {
            return connectedUser.getSlideType();
        }

        return 0;
    }

    /**
     * Clears the checking flag on every user; getCheckSize then returns 0 until flags are set
     * again.
     */
    public void resetChecking() {
        Iterator<Map.Entry<String, ConnectedUser>> it = mConnectedMap.entrySet().iterator();
        ConnectedUser connectedUser = null;
        while (it.hasNext()) {
            Map.Entry<String, ConnectedUser> entry = it.next();
            connectedUser = entry.getValue();
            connectedUser.setChecking(false);
        }
    }

    /**
     * Adds one per user and takes it back when the user is not checking, so the result is the
     * number of users still checking.
     */
    public int getCheckSize() {
        int count = 0;
        Iterator<Map.Entry<String, ConnectedUser>> it = mConnectedMap.entrySet().iterator();
        ConnectedUser connectedUser = null;
        while (it.hasNext()) {
            count++;
            Map.Entry<String, ConnectedUser> entry = it.next();
            connectedUser = entry.getValue();
            if (!connectedUser.isChecking()) {
                count--;
            }
        }
        return count;
    }

    //获取主播客户端
    public long getSpeakClient() {
        // Returns the first user found with the speaker flag, or -1 when none is set.
        long clientId = -1;
        Iterator<Map.Entry<String, ConnectedUser>> it = mConnectedMap.entrySet().iterator();
        ConnectedUser connectedUser = null;
        while (it.hasNext()) {
            Map.Entry<String, ConnectedUser> entry = it.next();
            connectedUser = entry.getValue();
            if (connectedUser.isSpeaker()) {
                clientId = connectedUser.client;
                break;
            }
        }

        return clientId;
    }

    /**
     * Returns -1 when no user is locked.
     */
    public long getLockClient() {
        long clientId = -1;
        Iterator<Map.Entry<String, ConnectedUser>> it = mConnectedMap.entrySet().iterator();
        ConnectedUser connectedUser = null;
        while (it.hasNext()) {
            Map.Entry<String, ConnectedUser> entry = it.next();
            connectedUser = entry.getValue();
            if (connectedUser.isLock()) {
                // An iOS user's player is identified by an id derived from its IP rather than its
                // client id, matching the lookup in speakerSetClientLock.
                clientId = connectedUser.getClientMode() == ClientMode.IOS ? Constant.convertIpToClientId(connectedUser.getIp()) : connectedUser.client;
                break;
            }
        }

        return clientId;
    }

    public boolean isSlideClient(long client) {
        ConnectedUser connectedUser = getUserByClient(client);
        if (connectedUser != null) {
            return connectedUser.isSlide();
        }

        return false;
    }

    /**
     * Clears share on the first matching client; the list is refreshed even if no client matched.
     */
    public void stopMirror(long client) {
        Iterator<Map.Entry<String, ConnectedUser>> it = mConnectedMap.entrySet().iterator();
        ConnectedUser connectedUser = null;
        while (it.hasNext()) {
            Map.Entry<String, ConnectedUser> entry = it.next();
            connectedUser = entry.getValue();
            if (client == connectedUser.getClient()) {
                connectedUser.setShare(false);
                break;
            }
        }
        refreshConnectedList();
    }

    /**
     * Marks the client as sharing; if no Android or iOS speaker exists yet, the new sharer is
     * offered the speaker role through notifySpeakerChange, which also refreshes.
     */
    public void startMirror(long client) {
        boolean isChangeMirror = true;

        Iterator<Map.Entry<String, ConnectedUser>> it = mConnectedMap.entrySet().iterator();
        ConnectedUser connectedUser = null;

        while (it.hasNext()) {
            Map.Entry<String, ConnectedUser> entry = it.next();
            connectedUser = entry.getValue();
            // Any existing Android or iOS speaker keeps its role, so a second sharer does not take
            // over.
            if (connectedUser.isSpeaker() && Constant.isAndroidOrIos(connectedUser.getClientMode())) {
                isChangeMirror = false;
            }
            if (client == connectedUser.getClient()) {
                connectedUser.setShare(true);
            }
        }
        if (isChangeMirror) {
            notifySpeakerChange(client);
        } else {
            refreshConnectedList();
        }
    }

    public boolean isWireless(long client) {
        ConnectedUser connectedUser = getUserByClient(client);

        if (connectedUser != null) {
            return connectedUser.isWirlessTalk();
        }
        return false;
    }

    /**
     * Only the flag changes; no refresh or message follows.
     */
    public void setWirlessTalking(long client, boolean isWireless) {
        ConnectedUser connectedUser = getUserByClient(client);

        if (connectedUser != null) {
            connectedUser.setWirlessTalking(isWireless);
        }
    }

    /**
     * Counts every AirPlay-mode user, hidden mirrors included.
     */
    public int checkAirplaySize() {
        int count = 0;
        Iterator<Map.Entry<String, ConnectedUser>> it = mConnectedMap.entrySet().iterator();
        ConnectedUser connectedUser = null;

        while (it.hasNext()) {
            Map.Entry<String, ConnectedUser> entry = it.next();
            connectedUser = entry.getValue();
            if (connectedUser.getClientMode() == ClientMode.AirPlay) {
                count++;
            }
        }
        return count;
    }

    /**
     * True when no user is reverse mirroring, including when nobody is connected.
     */
    public boolean isOnlyReverseMirror() {
        Iterator<Map.Entry<String, ConnectedUser>> it = mConnectedMap.entrySet().iterator();
        ConnectedUser connectedUser = null;

        while (it.hasNext()) {
            Map.Entry<String, ConnectedUser> entry = it.next();
            connectedUser = entry.getValue();
            if (connectedUser.isReverseMirroring()) {
                return false;
            }
        }
        return true;
    }

    public boolean isReverseMirror(long client) {
        ConnectedUser connectedUser = getUserByClient(client);
        if (connectedUser != null) {
            return connectedUser.isReverseMirroring();
        }
        return false;
    }

    /**
     * Stores the TV-screen state as the reverse-mirroring flag without refreshing the list.
     */
    public void setTvScreenState(long client, boolean open) {
        ConnectedUser connectedUser = getUserByClient(client);
        if (connectedUser != null) {
            connectedUser.setReverseMirroring(open);
        }
    }

    // 点击Ball列表的投屏
    // click avatar
    public void speakerClickClientName(long client) {
        // Reacts to a tap on a user in the floating list according to the user's platform.
        ConnectedUser connectedUser = getUserByClient(client);
        if (connectedUser == null) {
            return;
        }
        // AirPlay users are handled by closing their AirPlay player.
        if (connectedUser.getClientMode() == ClientMode.AirPlay) {
            AirPlayReceiver airplayReceiver = AirplayBuilder.build(context);
            if (airplayReceiver != null) {
                airplayReceiver.closePlayerByClientId(connectedUser.getClient());
            }
        } else if (connectedUser.getClientMode() == ClientMode.Windows
                || connectedUser.getClientMode() == ClientMode.Mac
                || connectedUser.getClientMode() == ClientMode.TypeC
                || Constant.isAndroidOrIos(connectedUser.getClientMode())) {
            AndroidReceiver androidReceiver = AndroidReceiver.getInstance(null);
            if (androidReceiver != null) {
                // An iOS user that is sharing has its AirPlay mirror closed by IP; one that is not
                // sharing cannot be pulled, so a toast is shown instead.
                if (connectedUser.getClientMode() == ClientMode.IOS) {
                    if (connectedUser.isShare()) {
                        androidReceiver.closeAirPlay(connectedUser.getIp());
                    } else {
                        ToastUtils.showShortToast(context,
                                context.getResources().getString(
                                        R.string.toast_not_supported_pull_ios));
                    }
                } else {
                    // Other desktop or Android clients already on screen are interrupted;
                    // otherwise they are asked to start mirroring.
                    if (FourPlayerActivity.getPlayer(connectedUser.getClient()) != null) {
                        androidReceiver.sendInterruptInfo(connectedUser.getClient());
                    } else {
                        androidReceiver.sendRequestMirror(connectedUser.getClient());
                    }
                }
            }
        } else if (connectedUser.getClientMode() == ClientMode.Dlna) {
            ToastUtils.showShortToast(context, context.getString(R.string.str_dlna_user));
        }
    }

    /**
     * Unlocking clears every lock; locking makes this client the only locked one and then tries to
     * bring it to the screen.
     */
    public void speakerSetClientLock(long client, boolean state) {
        ConnectedUser connectedUser = getUserByClient(client);
        if (connectedUser == null) {
            return;
        }
        if (!state) {
            connectedUser.setLock(false);
            ConnectedUserManager.getInstance(context).
                    setLockClient(-1);
        } else {
            connectedUser.setLock(true);
            ConnectedUserManager.getInstance(context).
                    setLockClient(connectedUser.getClient());

            // If the multi-player screen is open and already shows this user, the other players
            // are closed and nothing else happens; otherwise that screen is closed before
            // requesting a mirror.
            FourPlayerActivity fourPlayerActivity = FourPlayerActivity.getInstance(null);
            if (fourPlayerActivity != null) {
                // iOS video plays under the id derived from the IP, so that id is used for both
                // the lookup and the close.
                if (FourPlayerActivity.getPlayer(connectedUser.getClientMode() != ClientMode.IOS
                        ? connectedUser.getClient() : Constant.convertIpToClientId(connectedUser.getIp())) != null) {
                    fourPlayerActivity.closeOtherPlayers(connectedUser.getClientMode() != ClientMode.IOS
                            ? connectedUser.getClient() : Constant.convertIpToClientId(connectedUser.getIp()));
                    return;
                } else {
                    fourPlayerActivity.backActivity();
                }
            }
            // AirPlay and other modes fall through without a mirror request.
            if (Constant.isAndroidOrIos(connectedUser.getClientMode())
                    || connectedUser.getClientMode() == ClientMode.Windows
                    || connectedUser.getClientMode() == ClientMode.Mac
                    || connectedUser.getClientMode() == ClientMode.TypeC) {
                androidReceiver.sendRequestMirror(connectedUser.getClient());
            }
        }
    }

    public void speakerSetClientSpeaker(long client, boolean state) {
        ConnectedUser connectedUser = getUserByClient(client);
        if (connectedUser == null) {
            return;
        }

        // Non-Android/iOS clients are ignored, since notifySpeakerChange would not grant them the
        // role anyway.
        if (!Constant.isAndroidOrIos(connectedUser.getClientMode())) {
            return;
        }

        // Turning the role off clears it for everyone through notifySpeakerChange(-1); turning it
        // on makes this client the sole speaker.
        if (!state) {
            connectedUser.setSpeaker(false);
            ConnectedUserManager.getInstance(context).notifySpeakerChange(-1);
        } else {
            connectedUser.setSpeaker(true);
            ConnectedUserManager.getInstance(context).notifySpeakerChange(connectedUser.getClient());
        }
    }

    public void addAlwaysAllowUser(String remoteIp) {
        int ipSindex = remoteIp.lastIndexOf(':');
        String lastIp = remoteIp.substring(0, ipSindex == -1 ? remoteIp.length() : ipSindex);

        alwaysAllowUsers.add(lastIp);
    }

    /**
     * Replaces any previous single-allow host; only one is kept at a time.
     */
    public void setSingleAllowUserIp(String remoteIp) {
        int ipSindex = remoteIp.lastIndexOf(':');
        String lastIp = remoteIp.substring(0, ipSindex == -1 ? remoteIp.length() : ipSindex);

        singleAllowUserIp = lastIp;
    }

    /**
     * The clear happens 5000 ms later on the handler's thread; cancelClearSingleAllowUser can
     * still stop it in that window.
     */
    public void clearSingleAllowUser() {
        mHandler.sendEmptyMessageDelayed(MSG_REMOVE_SINGLE_ALLOW_USER, 5000);
    }

    /**
     * Drops any pending delayed clear so the single-allow host stays in place.
     */
    public void cancelClearSingleAllowUser() {
        mHandler.removeMessages(MSG_REMOVE_SINGLE_ALLOW_USER);
    }

    /**
     * Compares host parts, so the port of remoteIp does not matter.
     */
    public boolean isSingleAllowUser(String remoteIp) {
        int ipSindex = remoteIp.lastIndexOf(':');
        String lastIp = remoteIp.substring(0, ipSindex == -1 ? remoteIp.length() : ipSindex);
        return lastIp.equals(singleAllowUserIp);
    }

    /**
     * Empty or null addresses are never allowed; others are reduced to the host part before the
     * list lookup.
     */
    public boolean isAlwaysAllowUser(String remoteIp) {
        if (TextUtils.isEmpty(remoteIp)) {
            return false;
        }
        int ipSindex = remoteIp.lastIndexOf(':');
        String lastIp = remoteIp.substring(0, ipSindex == -1 ? remoteIp.length() : ipSindex);
        return alwaysAllowUsers.contains(lastIp);
    }

    /**
     * What code for the delayed reset of the single-allow host.
     */
    private static final int MSG_REMOVE_SINGLE_ALLOW_USER = 1;

    /**
     * Static with a weak reference so pending messages do not keep the manager reachable through
     * the handler.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<ConnectedUserManager> reference;

        WeakHandler(ConnectedUserManager connectedUserManager) {
            reference = new WeakReference<>(connectedUserManager);
        }

        @Override
        public void handleMessage(Message msg) {
            if (reference != null) {
                ConnectedUserManager viewManager = reference.get();
                switch (msg.what) {
                    // Resets the single-allow host to an empty string.
                    case MSG_REMOVE_SINGLE_ALLOW_USER: {
                        viewManager.setSingleAllowUserIp("");
                    }
                }
            }
        }
    }
}
