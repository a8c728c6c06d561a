/*
 * Shows cast video on a SurfaceView and forwards the user's key and touch input to the
 * PlayerClient singleton. The view registers itself as its own SurfaceHolder callback. When the
 * surface is created, it becomes focusable and copies the remote-control setting from
 * PlayerClient; each later size change is sent to the player as sink parameters. Input handlers
 * forward events only while that setting is true, so input that arrives before surfaceCreated sees
 * the default false and is not forwarded. A system-property flag, read once through reflection,
 * turns on extra timing logs.
 */
package com.huawei.castpluskit;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HiSightSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * The property is read once, when the class loads, so changing it later has no effect in the
     * running process.
     */
    private static final boolean IS_DEBUG_HISIGH_PERFORMANCE = getBoolean("debug.hisight.performance", false);
    private static final String TAG = "HiSightSurfaceView";
    private static Method sMethod = null;
    /**
     * This starts false and is assigned only in surfaceCreated, so input is not forwarded until a
     * surface exists.
     */
    private boolean mIsSupportRemoteCtrl;
    SurfaceHolder mSurfaceHolder;

    /**
     * Both constructors register this view for its own surface callbacks, and those callbacks
     * drive surfaceCreated and surfaceChanged below.
     */
    public HiSightSurfaceView(Context context) {
        super(context);
        this.mSurfaceHolder = getHolder();
        this.mSurfaceHolder.addCallback(this);
    }

    public HiSightSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mSurfaceHolder = getHolder();
        this.mSurfaceHolder.addCallback(this);
    }

    // Reads a system property through the hidden android.os.SystemProperties class.
    public static boolean getBoolean(String key, boolean def) {
        StringBuilder stringBuilder;
        try {
            // The reflective lookup runs on the first call; later calls reuse the cached sMethod
            // and only invoke it.
            if (sMethod == null) {
                sMethod = Class.forName("android.os.SystemProperties").getMethod("getBoolean", new Class[]{String.class, Boolean.TYPE});
            }
            // The target method is static, so the receiver is null; the default is boxed on the
            // way in and the Boolean result is unboxed on the way out.
            return ((Boolean) sMethod.invoke(null, new Object[]{key, Boolean.valueOf(def)})).booleanValue();
        } catch (IllegalArgumentException iae) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("ERROR : getProperty IllegalArgumentException : ");
            stringBuilder.append(iae.toString());
            Log.e(TAG, stringBuilder.toString());
            return def;
        } catch (InvocationTargetException ite) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("ERROR : getProperty InvocationTargetException : ");
            stringBuilder.append(ite.toString());
            Log.e(TAG, stringBuilder.toString());
            return def;
        } catch (ClassNotFoundException ce) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("ERROR : getProperty ClassNotFoundException : ");
            stringBuilder.append(ce.toString());
            Log.e(TAG, stringBuilder.toString());
            return def;
        } catch (NoSuchMethodException nme) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("ERROR : getProperty NoSuchMethodException : ");
            stringBuilder.append(nme.toString());
            Log.e(TAG, stringBuilder.toString());
            return def;
        } catch (IllegalAccessException iae2) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("ERROR : getProperty IllegalAccessException : ");
            stringBuilder.append(iae2.toString());
            Log.e(TAG, stringBuilder.toString());
            return def;
        } catch (SecurityException e) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("ERROR : getProperty SecurityException : ");
            stringBuilder.append(e.toString());
            Log.e(TAG, stringBuilder.toString());
            return def;
        } catch (ExceptionInInitializerError eie) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("ERROR : getProperty ExceptionInInitializerError : ");
            stringBuilder.append(eie.toString());
            Log.e(TAG, stringBuilder.toString());
            return def;
        }
    }

    // Media play/pause, next and previous keys are reported as handled.
    private boolean handleKeyFramework(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS;
    }

    /**
     * When remote control is off, this returns false so the key goes through normal dispatch.
     * Otherwise the event is sent to the player first. Then true is returned only for the three
     * media keys, which consumes them locally, and any other key, although already sent, returns
     * false and keeps propagating.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (IS_DEBUG_HISIGH_PERFORMANCE && event != null) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("onKeyDown, timeStap: ");
            stringBuilder.append(event.getEventTime());
            stringBuilder.append(" keyCode: ");
            stringBuilder.append(keyCode);
            Log.d(TAG, stringBuilder.toString());
        }
        if (!this.mIsSupportRemoteCtrl) {
            return false;
        }
        PlayerClient.getInstance().sendKeyEvent(event);
        return handleKeyFramework(keyCode);
    }

    /**
     * This mirrors onKeyDown, so the player receives both the press and the release of each key.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (IS_DEBUG_HISIGH_PERFORMANCE && event != null) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("onKeyUp, timeStap: ");
            stringBuilder.append(event.getEventTime());
            stringBuilder.append(" keyCode: ");
            stringBuilder.append(keyCode);
            Log.d(TAG, stringBuilder.toString());
        }
        if (!this.mIsSupportRemoteCtrl) {
            return false;
        }
        PlayerClient.getInstance().sendKeyEvent(event);
        return handleKeyFramework(keyCode);
    }

    /**
     * While remote control is on, every touch is forwarded and consumed by returning true; when it
     * is off, false lets normal touch handling proceed.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (IS_DEBUG_HISIGH_PERFORMANCE && motionEvent != null) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Cast plus DFX ");
            stringBuilder.append("inputEvent:onInputEvent:");
            stringBuilder.append(MotionEvent.actionToString(motionEvent.getAction()));
            stringBuilder.append(":");
            stringBuilder.append(System.currentTimeMillis());
            Log.d(TAG, stringBuilder.toString());
            stringBuilder = new StringBuilder();
            stringBuilder.append("onTouchEvent, timeStap: ");
            stringBuilder.append(motionEvent.getEventTime());
            stringBuilder.append(" action: ");
            stringBuilder.append(motionEvent.getAction());
            stringBuilder.append(" X: ");
            stringBuilder.append(motionEvent.getX());
            stringBuilder.append(" Y: ");
            stringBuilder.append(motionEvent.getY());
            Log.d(TAG, stringBuilder.toString());
        }
        if (!this.mIsSupportRemoteCtrl) {
            return false;
        }
        // A new copy without historical samples is sent, so the player gets only the current
        // pointer positions and never holds the event object that the framework dispatched.
        PlayerClient.getInstance().sendMotionEvent(MotionEvent.obtainNoHistory(motionEvent));
        return true;
    }

    /**
     * Each surface resize passes the new width and height to the player, together with two zeros
     * as given. A false return is only logged and does not change the view.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("surfaceChanged() called ");
        stringBuilder.append(width);
        stringBuilder.append(" ");
        stringBuilder.append(height);
        Log.d(TAG, stringBuilder.toString());
        if (!PlayerClient.getInstance().setSinkPlayerParameters(width, height, 0, 0)) {
            Log.e(TAG, "set surface size failed");
        }
    }

    /**
     * Focus is requested so that key events can reach this view. The remote-control setting is
     * fetched here each time a surface is created, so a change in PlayerClient is seen only on the
     * next creation.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        setFocusable(true);
        setFocusableInTouchMode(true);
        this.mIsSupportRemoteCtrl = PlayerClient.getInstance().getIsSupportRemoteCtrl();
    }

    /**
     * Nothing is released here, so mIsSupportRemoteCtrl keeps its last value until the next
     * surfaceCreated.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
