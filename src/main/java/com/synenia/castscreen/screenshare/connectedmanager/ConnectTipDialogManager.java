/*
 * Shows one confirmation dialog at a time for clients asking to connect, and routes the outcome to
 * the receiver that serves each client. openDialog marks the client's user as waiting and posts a
 * shared ShowRunnable to the main looper. That runnable creates the dialog on first use and either
 * shows it or, if it is already up, switches it to the newer client. On dismissal, an unanswered
 * request becomes CANCEL and the result goes to the AirPlay or Android receiver on the thread
 * pool. closeDialog dismisses the dialog only for the client it currently shows.
 */
package com.synenia.castscreen.screenshare.connectedmanager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.synenia.castscreen.screenshare.airplay.AirPlayReceiver;
import com.synenia.castscreen.screenshare.airplay.xindawn.XinDawnReceiver;
import com.synenia.castscreen.screenshare.androidreceiver.AndroidReceiver;
import com.synenia.castscreen.screenshare.connectedmanager.enums.AgreeResult;
import com.synenia.castscreen.screenshare.utils.ThreadPoolManager;
import com.synenia.castscreen.screenshare.view.commonview.ConnectTipDialogView;

import java.util.Objects;

public class ConnectTipDialogManager {
    private volatile ConnectTipDialogView connectTipDialogView;
    private Context context;
    private AirPlayReceiver airPlayReceiver;
    private AndroidReceiver androidReceiver;
    private ConnectedUserManager connectedUserManager;

    private ShowRunnable showRunnable;
    private ConnectTipDialogManager(Context context){
        this.context = context;
        mainHandler = new Handler(Looper.getMainLooper());
        androidReceiver = AndroidReceiver.getInstance(context);
        connectedUserManager = ConnectedUserManager.getInstance(context);
        airPlayReceiver = XinDawnReceiver.getInstance(context);
    }
    /**
     * Double-checked locking: volatile keeps other threads from seeing a half-built instance, and
     * the stored context is the application context, not the caller's.
     */
    private volatile static ConnectTipDialogManager instance;
    public static ConnectTipDialogManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ConnectTipDialogManager.class) {
                if (instance == null) {
                    instance = new ConnectTipDialogManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }
    private Handler mainHandler;

    private void initDialog(){
        // Called only from ShowRunnable.run, so the view is built on the main looper the first
        // time a dialog is needed.
        if(connectTipDialogView==null){
            connectTipDialogView = new ConnectTipDialogView(context);
            connectTipDialogView.setOnDismissListener(dismissListener);
        }

    }
    private final DialogInterface.OnDismissListener dismissListener=(DialogInterface dialog) -> {
        final ShowRunnable pendingRunnable = showRunnable;
        final ConnectTipDialogView dismissedView = connectTipDialogView;
        if(pendingRunnable!=null && dismissedView!=null){
            // Clears the pending request only when it is for the client just dismissed, so a
            // runnable still queued does not reopen that dialog while another client's request is
            // kept.
            synchronized (pendingRunnable) {
                if (Objects.equals(pendingRunnable.mirrorDataInfo, dismissedView.getMirrorDataInfo())) {
                    pendingRunnable.setMirrorDataInfo(null);
                }
            }
        }
        if(connectTipDialogView!=null) {
            final MirrorDataInfo mirrorDataInfo = connectTipDialogView.getMirrorDataInfo();
            if (mirrorDataInfo != null) {
                ConnectedUser connectedUser = connectedUserManager.getUserByClient(mirrorDataInfo.getClient());
                if (connectedUser != null) {
                    if (connectedUser.getAgreeResult() == AgreeResult.WAIT_RESULT) {// dismissed without an answer
                        connectedUser.setAgreeResult(AgreeResult.CANCEL);
                    }

                    // Each callback captures the local mirrorDataInfo, so clearing the view's data
                    // afterwards does not affect it. Client modes not listed get no callback.
                    switch (connectedUser.getClientMode()) {
                        case AirPlay:
                            ThreadPoolManager.getInstance().execute(()->{
                                if(airPlayReceiver!=null) {
                                    airPlayReceiver.dealDialogResult(mirrorDataInfo);
                                }
                            });
                            break;
                        case Mac:
                        case IOS:
                        case Android_Phone:
                        case TypeC:
                        case Windows:
                            ThreadPoolManager.getInstance().execute(()->{
                                if(androidReceiver!=null) {
                                    androidReceiver.dealDialogResult(mirrorDataInfo);
                                }
                            });
                            break;
                        default:
                            break;
                    }
                }
            }
            // Done after the dispatch, so the view carries no client until the next ShowRunnable
            // sets one.
            connectTipDialogView.clearMirrorDataInfo();
        }
    };
    private class ShowRunnable implements Runnable {
        /**
         * Client to show when the runnable runs. The dismiss listener sets it to null when that
         * client's dialog was closed, and run then does nothing.
         */
        private MirrorDataInfo mirrorDataInfo;

        public ShowRunnable(MirrorDataInfo mData) {
            this.mirrorDataInfo = mData;
        }
        public synchronized void setMirrorDataInfo(MirrorDataInfo mData) {
            this.mirrorDataInfo = mData;
        }

        @Override
        public synchronized void run() {
            if (mirrorDataInfo != null) {
                if(connectTipDialogView==null){
                    initDialog();
                }
                // An open dialog is switched to the new client instead of a second one being
                // opened.
                if(connectTipDialogView.isShowing()){
                    connectTipDialogView.refreshClient(mirrorDataInfo);
                }else {
                    connectTipDialogView.setMirrorDataInfo(mirrorDataInfo);
                    connectTipDialogView.show();
                }

            }
        }
    }

    /**
     * A request for a client with no connected user is dropped and nothing is posted.
     */
    public synchronized void openDialog(MirrorDataInfo mirrorDataInfo) {
        ConnectedUser connectedUser = ConnectedUserManager.getInstance(context).getUserByClient(mirrorDataInfo.getClient());
        if(connectedUser!=null){
            connectedUser.setAgreeResult(AgreeResult.WAIT_RESULT);
        }

        if (connectedUser != null) {
            // A single runnable is reused, so only the latest request is kept. Removing its
            // earlier post and reposting means a burst of calls shows only the last client.
            if (showRunnable == null) {
                showRunnable = new ShowRunnable(mirrorDataInfo);
            } else {
                showRunnable.setMirrorDataInfo(mirrorDataInfo);
            }
            mainHandler.removeCallbacks(showRunnable);
            mainHandler.post(showRunnable);
        }
    }

    /**
     * Dismisses only when the open dialog belongs to the given client.
     */
    public void closeDialog(long client) {
        synchronized (ConnectTipDialogView.class) {
            if(connectTipDialogView!=null) {
                if(connectTipDialogView.isShowing()){
                    MirrorDataInfo mData = connectTipDialogView.getMirrorDataInfo();
                    if(mData!=null &&  mData.getClient() == client) {
                        connectTipDialogView.dismiss();
                    }
                }
            }
        }
    }
}
