/*
 * Wraps a native media-renderer library behind static Java methods. initMediaRenderProxy stores
 * the handle returned by native init, and the other public methods forward to private natives that
 * start or stop the renderer, answer events and switch native logging. Null strings are replaced
 * with empty ones before crossing into native code.
 */
package com.synenia.castplay.dlna.jni;

public class PlatinumJniProxy {


    /**
     * Holds the handle from native init; it stays zero until initMediaRenderProxy runs.
     */
    private static long upnpPointer = 0;

    static {
        // Runs once when the class is first initialised; a missing library makes that
        // initialisation fail with UnsatisfiedLinkError.
        System.loadLibrary("platinum-jni");
    }

    private native static long init();

    /**
     * start dlna render service.
     * @param uuid  設備ID
     * @param friendlyName  設備名稱
     * **/
    private native static int startMediaRender(String uuid, String friendlyName);

    /**
     * stop dlna render service.
     * **/
    private native static int stopMediaRender();

    /**
     * response gena event.
     * **/
    private native static boolean responseGenaEvent(int service, String action, String des);

    /**
     * enable or disable log print.
     *      啟用或關閉log打印
     * **/
    private native static boolean enableLogPrint(boolean enable);

    public static native void destroy();


    public static void initMediaRenderProxy(){
        upnpPointer = init();
    }

    public static int startMediaRenderProxy(String uuid, String friendlyName){
        // Null uuid or name becomes an empty string, so the native side always receives a non-null
        // string.
        if (null == uuid){
            uuid = "";
        }

        if (null == friendlyName){
            friendlyName = "";
        }
        return startMediaRender(uuid, friendlyName);
    }

    public static int stopMediaRenderProxy(){
        return stopMediaRender();
    }

    public static boolean enableLog(boolean enable){
        return enableLogPrint(enable);
    }

    public static boolean responseGenaEventProxy(int service, String action, String des){
        // Action and description get the same null-to-empty treatment, while the service number is
        // passed unchanged.
        if (null == action){
            action = "";
        }

        if (null == des){
            des = "";
        }

       return responseGenaEvent(service, action, des);
    }

}
