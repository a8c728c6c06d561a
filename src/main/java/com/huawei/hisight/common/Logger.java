/*
 * Static logging front end over android.util.Log: each level method writes to the system log and,
 * once setRecordEnabled(true) has been called, also passes a copy to LogRecorder with a one-letter
 * level. Performance logging is decided once at class load from a system property read by
 * reflection, and goes through debug when on.
 */
package com.huawei.hisight.common;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Logger {
    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    private static final boolean performanceEnabled = getBooleanProperty("debug.hisight.performance", false);

    private static boolean debugEnabled = false;

    private static boolean recordEnabled = false;

    /**
     * Static initialisers run in source order, so this explicit null runs after
     * performanceEnabled's lookup and clears the cached Method; the next getBooleanProperty call
     * looks it up again.
     */
    private static Method getBooleanMethod = null;

    public static void error(String tag, String msg) {
        error(tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable t) {
        // String concatenation turns a null tag into "null" for the system log; the recorded copy
        // keeps the raw tag.
        Log.e("" + tag, msg, t);
        if (t != null) {
            // Only the recorded copy gets the throwable message, joined without a separator: "read
            // failed" and "EOF" become "read failedEOF".
            msg += t.getMessage();
        }

        if (recordEnabled) {
            LogRecorder.record("E", tag, msg);
        }
    }

    public static boolean getBooleanProperty(String key, boolean def) {
        try {
            if (getBooleanMethod == null) {
                // Looked up by reflection because SystemProperties is not part of the public SDK.
                Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                Method method = systemProperties.getMethod("getBoolean", String.class, boolean.class);
                getBooleanMethod = method;
            }
            return (Boolean) getBooleanMethod.invoke(null, key, def);
        } catch (IllegalArgumentException ex) {
            error("", "ERROR : getProperty IllegalArgumentException : " + ex.toString());
        } catch (InvocationTargetException ex) {
            error("", "ERROR : getProperty InvocationTargetException : " + ex.toString());
        } catch (ClassNotFoundException ex) {
            error("", "ERROR : getProperty ClassNotFoundException : " + ex.toString());
        } catch (NoSuchMethodException ex) {
            error("", "ERROR : getProperty NoSuchMethodException : " + ex.toString());
        } catch (IllegalAccessException ex) {
            error("", "ERROR : getProperty IllegalAccessException : " + ex.toString());
        } catch (SecurityException ex) {
            error("", "ERROR : getProperty SecurityException : " + ex.toString());
        } catch (ExceptionInInitializerError ex) {
            error("", "ERROR : getProperty ExceptionInInitializerError : " + ex.toString());
        }
        // Each listed failure is logged and falls back to def; other exceptions are not caught
        // here.
        return def;
    }

    /**
     * Set record enabled.
     *
     * @param flag record flag
     * @return always true.
     */
    public static boolean setRecordEnabled(boolean flag) {
        recordEnabled = flag;

        // Logged after the flag changes, so enabling records this line and disabling does not.
        Logger.info("HiSight-HwLog", "record log, flag is " + flag);
        return true;
    }

    public static void warn(String tag, String msg) {
        warn(tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable t) {
        Log.w("" + tag, msg, t);
        if (t != null) {
            msg += t.getMessage();
        }

        if (recordEnabled) {
            LogRecorder.record("W", tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        info(tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable t) {
        Log.i("" + tag, msg, t);
        if (t != null) {
            msg += t.getMessage();
        }

        if (recordEnabled) {
            LogRecorder.record("I", tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        debug(tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable t) {
        Log.d("" + tag, msg, t);
        if (t != null) {
            msg += t.getMessage();
        }

        if (recordEnabled) {
            LogRecorder.record("D", tag, msg);
        }
    }

    public static void logPerformance(String tag, String str) {
        // Fixed at class load; changing the property later has no effect in this process.
        if (performanceEnabled) {
            debug(tag, str);
        }
    }

}
