package stubs.share;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

/**
 * Stands in for the device side of Retrofit's platform detection (retrofit2.Platform.Android): on a device Retrofit
 * sees the Dalvik VM and hands each Call's callback to the main thread, where the app's callbacks expect to run (they
 * touch views). On the JVM that hosts the app it would call back on OkHttp's threads; this gives it the device's
 * main-thread callback executor.
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowRetrofitPlatform {

    @Implementation
    protected Executor defaultCallbackExecutor() {
        Handler main = new Handler(Looper.getMainLooper());
        return main::post;
    }
}
