/*
 * Serves shared files, installed-app icons, a one-shot screenshot and an HTML download page
 * through an embedded HTTP server. create must run first: it stores the context, registers this
 * object as the GET interceptor for four URI prefixes, and fills the asset index and app list on
 * pool threads. Every GET then passes through onRequestGet, which picks a branch by URI and reads
 * from shareIndex (caller-added files), htmlIndex (packaged assets) or appIndex (apps). destroy
 * unregisters the prefixes and stops the server.
 */
package com.synenia.castscreen.screenshare.fileshare;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.synenia.castscreen.screenshare.fileshare.apk.AppIndex;
import com.synenia.castscreen.screenshare.fileshare.apk.AppInfo;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;
import com.synenia.castscreen.screenshare.utils.JsonHelper;
import com.synenia.castscreen.screenshare.utils.ThreadPoolManager;
import com.synenia.castscreen.screenshare.utils.httpd.HttpServer;
import com.synenia.castscreen.screenshare.utils.httpd.IHttpGetInterceptor;
import com.synenia.castscreen.screenshare.utils.httpd.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * desc: 文件分享服务
 */
public class FileShareServer implements IHttpGetInterceptor {

    private static final String URI_PREFIX = "/fileshare";
    private static final String URI_DOWNLOAD = "/download";
    private static final String URI_APP = "/app";
    private static final String URI_SCREENSHOT = "/screenshot";
    private static final String URI_INDEX = "/index";

    private Context context;
    private PackageManager packageManager;

    private HttpServer httpServer;

    /**
     * Files added through addFile, listed as JSON at /fileshare and fetched by their position in
     * the list.
     */
    private final FileShareIndex shareIndex = new FileShareIndex();
    /**
     * Asset files for the download page: path is the asset path and name is the file name a client
     * asks for.
     */
    private final FileShareIndex htmlIndex = new FileShareIndex();
    private final AppIndex appIndex = new AppIndex();

    /**
     * Set by addScreenshot and cleared once it has been served.
     */
    private Bitmap screenBitmap;

    public void create(HttpServer httpServer, Context context) {
        this.context = context;
        ritial(httpServer);
    }

    /**
     * Passing null for each prefix removes the handlers before the server stops. This needs create
     * to have run, because httpServer is set there.
     */
    public void destroy() {
        httpServer.addGetInterceptor(URI_PREFIX, null);
        httpServer.addGetInterceptor(URI_APP, null);
        httpServer.addGetInterceptor(URI_SCREENSHOT, null);
        httpServer.addGetInterceptor(URI_DOWNLOAD, null);
        httpServer.stop();
    }

    /**
     * The interceptors are registered before the background loading starts, so early requests can
     * arrive while htmlIndex or appIndex are still filling and find no entry.
     */
    private void ritial(HttpServer httpServer) {
        this.httpServer = httpServer;

        httpServer.addGetInterceptor(URI_PREFIX, this);
        httpServer.addGetInterceptor(URI_APP, this);
        httpServer.addGetInterceptor(URI_SCREENSHOT, this);
        httpServer.addGetInterceptor(URI_DOWNLOAD, this);

        // Each loader catches its own exceptions, so a failure in one does not stop the other.
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try{
                    addAssetRes();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try{
                    addApps();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }


    private void addApps(){
        DeviceUtils.getAppInfos(context, this);
    }

    public void setPackageManager(PackageManager packageManager){
        this.packageManager = packageManager;
    }

    public String getIndexUrl(Context context) {
        return "http://" +
                DeviceUtils.getLocalIpString(context)
                + ':' + httpServer.getPort() + URI_PREFIX;
    }

    public String getAppUrl(Context context) {
        return "http://" +
                        DeviceUtils.getLocalIpString(context)
                        + ':' + httpServer.getPort() + URI_APP;
    }

    public String getScreenshotUrl(Context context) {
        return "http://" +
                DeviceUtils.getLocalIpString(context)
                + ':' + httpServer.getPort() + URI_SCREENSHOT;
    }

    public String getDownloadUrl(Context context){
        String ip = DeviceUtils.getLocalIpString(context);
        if(ip.equals("0.0.0.0")){
            return null;
        }
        return "http://" +
                ip
                + ':' + httpServer.getPort() + URI_DOWNLOAD;
    }

    public FileShareServer addFile(String path, String name) {
        shareIndex.addFile(path, name);
        return this;
    }

    public void addAssetRes(){
        htmlIndex.addFile("download/drawableFile/Android.png","Android.png");
        htmlIndex.addFile("download/drawableFile/Mac.png","Mac.png");
        htmlIndex.addFile("download/drawableFile/Windows.png","Windows.png");
        htmlIndex.addFile("download/drawableFile/Ios.png","Ios.png");
        htmlIndex.addFile("download/drawableFile/favicon.png","favicon.png");

        htmlIndex.addFile("download/downloadFile/KShareMobile.apk","KShareMobile.apk");
        htmlIndex.addFile("download/downloadFile/KShareWin.zip","KShareWin.zip");
        htmlIndex.addFile("download/downloadFile/KShareMac.zip","KShareMac.zip");
    }

    public void addScreenshot(Bitmap bitmap){
        screenBitmap = bitmap;
    }

    /**
     * Returns -1 when no file has been added. getLastFileName needs at least one file, because
     * getFile(-1) yields null.
     */
    public int getLastFileIndex() {
        return shareIndex.getFileList().size() - 1;
    }
    public String getLastFileName(){
        return shareIndex.getFile(getLastFileIndex()).getName();
    }
    public int getFileIndexVersion() {
        return shareIndex.getVersion();
    }

    public void addApp(AppInfo info){
        appIndex.addApp(info);
    }

    public AppIndex getAppIndex(){
        return appIndex;
    }

    @Override
    public NanoHTTPD.Response onRequestGet(String uri, Properties header, Properties parms) {
        DeviceUtils.getLocalIpString(context);
        // A header map with no "host" entry gets a 404 text reply. A null map skips this check.
        if (header != null && header.getProperty("host") == null) {
            return new NanoHTTPD.Response("404 Not Found", "text/plain", " PAGE NOT FOUND");
        }

        // Branch order matters: the index listing matches exact URIs first. Next comes any URI
        // containing "/app", then exact "/screenshot", then any URI containing "/download".
        // Everything else is read as a numeric file id after "/fileshare".
        if (uri.equalsIgnoreCase(URI_PREFIX) || uri.equalsIgnoreCase(URI_PREFIX + "/") || uri.equalsIgnoreCase(URI_PREFIX + URI_INDEX)) {
            String json = JsonHelper.toJson(shareIndex);
            return new NanoHTTPD.Response("200 OK", "text/json", json);
        }
        if(uri.contains(URI_APP)){
            // For "/app/3" the text after "/app" is "/3"; the slash is stripped and index becomes
            // 3. A bare "/app" or non-numeric text throws, is caught, and leaves index -1.
            String app = uri.substring(URI_APP.length());
            int index = -1;
            try{
                if(app.charAt(0) == '/'){
                    app = app.substring(1);
                }
                index = Integer.parseInt(app);
            }catch (Exception e){
                e.printStackTrace();
            }

            AppInfo info = appIndex.getApp(index);
            // The icon is read through the PackageManager passed to setPackageManager, so that
            // must be set before icon requests arrive.
            Bitmap appIcon = DeviceUtils.getAppIcon(packageManager, info.getPackageName());
            // If there is no icon, the response is null.
            if(appIcon != null) {
                // 把bitmap转换成输出流。
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                appIcon.compress(Bitmap.CompressFormat.PNG,100,baos);
                return new NanoHTTPD.Response("200 OK", "application/octet-stream", new ByteArrayInputStream(baos.toByteArray()));
            }
            return null;
        }
        if(uri.equalsIgnoreCase(URI_SCREENSHOT)){
            if(screenBitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The bitmap is encoded to PNG before it is recycled and cleared, so each
                // screenshot is served once. Later requests get null until addScreenshot supplies
                // a new one.
                screenBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                if(screenBitmap != null && !screenBitmap.isRecycled()){
                    try {
                        screenBitmap.recycle();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                screenBitmap = null;
                return new NanoHTTPD.Response("200 OK", "application/octet-stream", new ByteArrayInputStream(baos.toByteArray()));
            }
            return null;
        }
        if(uri.contains(URI_DOWNLOAD)){
            // "/download" or "/download/" serves the page itself from the assets.
            if(uri.endsWith(URI_DOWNLOAD) || uri.endsWith(URI_DOWNLOAD + "/")){
                return loadHtml("download/index.html");
            }else {

                // The name is the last path segment: "/download/KShareWin.zip" gives
                // "KShareWin.zip", which is found in htmlIndex and opened from the asset
                // "download/downloadFile/KShareWin.zip".
                int dot = uri.lastIndexOf("/");
                String fileName = "";
                if(dot >= 0){
                    fileName = uri.substring(dot + 1);
                }else{
                    return ErrorHtml();
                }
                // Only png images and apk, zip, exe or pkg packages are served. Packages go out as
                // octet-stream with the file name and request headers passed to the response;
                // images go out as text/plain without them.
                if(fileName.endsWith("png") || uri.endsWith("apk") || uri.endsWith("zip") || uri.endsWith("exe") || uri.endsWith("pkg")) {
                    try {
                        if(uri.endsWith("apk") || uri.endsWith("zip") || uri.endsWith("exe") || uri.endsWith("pkg")) {
                            FileInfo file = htmlIndex.getFile(fileName);
                            if (file != null) {
                                return new NanoHTTPD.Response("200 OK", "application/octet-stream",
                                        context.getAssets().open(file.getPath()), file.getName(), header);
                            }
                        }else{
                            FileInfo file = htmlIndex.getFile(fileName);
                            if(file != null) {
                                return new NanoHTTPD.Response("200 OK", "text/plain",
                                        context.getAssets().open(file.getPath()));
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            // Unknown names, other extensions and any asset error all fall through to the error
            // page.
            return ErrorHtml();
        }

        // For "/fileshare/2" the text after the prefix is "/2", which gives id 2. Unparsable text
        // leaves id -1, which getFile rejects, so the reply is null.
        String idText = uri.substring(URI_PREFIX.length());
        int id = -1;
        try{
            if(idText.charAt(0) == '/'){
                idText = idText.substring(1);
            }
            id = Integer.parseInt(idText);
        }catch (Exception e){
            e.printStackTrace();
        }
        FileInfo file = shareIndex.getFile(id);
        if (file != null) {
            // The MIME type comes from the file's extension through FileType.
            return new NanoHTTPD.Response(file.getMIME(), file.getFile(), header);
        }
        return null;
    }

    /**
     * If the asset cannot be opened, the error page is returned instead. The result is null only
     * when that fallback fails too.
     */
    private NanoHTTPD.Response loadHtml(String path){
        try{
            // 通过资源管理器获取Assets目录下的文件资源，返回的时候通过InputStream流接收起来返回
            InputStream open = context.getAssets().open(path);
            return new NanoHTTPD.Response("200 OK", "text/html", open);
        }catch (Exception e){
            try{
                e.printStackTrace();
                return ErrorHtml();
            }catch (Exception ee){
                ee.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Serves the packaged error page with status "200 OK", or returns null if that asset cannot be
     * opened.
     */
    private NanoHTTPD.Response ErrorHtml(){
        try{
            // 通过资源管理器获取Assets目录下的文件资源，返回的时候通过InputStream流接收起来返回
            InputStream open = context.getAssets().open("download/error.html");
            return new NanoHTTPD.Response("200 OK", "text/html", open);
        }catch (Exception e){
            try{
                e.printStackTrace();
            }catch (Exception ee){
                ee.printStackTrace();
            }
        }
        return null;
    }
}
