/*
 * Shows photos shared by a connected client, as a swipeable ViewPager or as one-off images, and
 * keeps the client's selected photo in step with the screen. createView builds the pager on the UI
 * thread, and requestPhotoList later fetches the file index and installs MyAdapter. Each page
 * loads its image with Glide from url + "/" + position. A user swipe sends the new position to the
 * client, while remote calls to showPhoto(int) move the pager without echoing it back. rotatePhoto
 * reloads the current page rotated into imageShow, which the adapter updates whenever the primary
 * page changes.
 */
package com.synenia.castscreen.screenshare.player.photo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.synenia.castplay.dlna.jni.PlatinumJniProxy;
import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.androidreceiver.AndroidReceiver;
import com.synenia.castscreen.screenshare.androidreceiver.socket.MessageType;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;
import com.synenia.castscreen.screenshare.fileshare.FileShareClient;
import com.synenia.castscreen.screenshare.fileshare.FileShareIndex;
import com.synenia.castscreen.screenshare.player.BaseShareManager;
import com.synenia.castscreen.screenshare.player.ClientMode;
import com.synenia.castscreen.screenshare.utils.ThreadPoolManager;
import com.synenia.castscreen.screenshare.utils.TypeUtil;

import java.security.MessageDigest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhotoShareManager extends BaseShareManager {
    /**
     * File index from the last successful requestPhotoList; MyAdapter reads its list size, so the
     * adapter is only set once this is non-null.
     */
    private FileShareIndex fileShareIndex;
    private ViewPager mViewPager;
    /**
     * False only while showPhoto(int) moves the pager, so a page change caused by the client is
     * not sent back to it.
     */
    private boolean isScrollItem = true;
    /**
     * Base address for images; page N loads from url + "/" + N.
     */
    private String url;
    /**
     * The ImageView of the currently shown page, set by MyAdapter.setPrimaryItem and used as the
     * target of rotatePhoto.
     */
    ImageView imageShow;

    public PhotoShareManager(FrameLayout rootView, Context context, long client) {
        super(rootView, context, client);
    }

    public PhotoShareManager(FrameLayout rootView, Context context, long client, boolean isHCast) {
        super(rootView, context, client, isHCast);
    }

    @Override
    public void createView() {
        try {
            // Returns early if the pager already exists. The cast below needs context to be an
            // Activity, because the views must be created on its UI thread.
            if (mViewPager != null || context == null) {
                return;
            }

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The pager fills the root view and is centered in it.
                    mViewPager = new ViewPager(context);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                    mViewPager.setLayoutParams(lp);

                    mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {
                            // This runs on the UI thread, but the socket send is handed to the
                            // thread pool so the UI thread is not held up.
                            if (isScrollItem){
                                ThreadPoolManager.getInstance().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Packs the position into a four-byte payload for
                                        // MSG_SWITCH_PLAYFILE.
                                        byte[] result = new byte[4];
                                        TypeUtil.intToByteArray(position, result, 0);

                                        // If no receiver is available, the switch is dropped and
                                        // nothing is sent.
                                        AndroidReceiver receiver = AndroidReceiver.getInstance(null);
                                        if (receiver != null)
                                            receiver.getTcpModule().sendData(client, MessageType.MSG_SWITCH_PLAYFILE, result, 0, result.length);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    });

                    if (rootView!=null&&rootView.getContext()!=null) {
                        rootView.addView(mViewPager);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void release() {
        // The pager and index are cleared together, so a later createView and requestPhotoList
        // start from scratch.
        if (mViewPager != null) {
            rootView.removeView(mViewPager);
            fileShareIndex = null;
            mViewPager = null;
        }
        Glide.get(context).clearMemory();

        // Only DLNA sessions deregister the client and report a STOPPED state through the native
        // proxy.
        if(mClientMode == ClientMode.Dlna){
            ConnectedUserManager.getInstance(context).removeConnected(client);
            PlatinumJniProxy.responseGenaEventProxy(258, "STOPPED", null);
        }
    }

    @Override
    public void stop() {

    }

    @Override
    public void requestPhotoList(String url, int position) {
        this.url = url;

        // The index is fetched only once. Later calls just replace url, and their position is
        // ignored until fileShareIndex is cleared by release. A failed request leaves the index
        // null, so the next call retries.
        if (fileShareIndex == null)
            FileShareClient.getInstance().getFileIndex(url).enqueue(new Callback<FileShareIndex>() {
                @Override
                public void onResponse(Call<FileShareIndex> call, Response<FileShareIndex> response) {
                    if (response.isSuccessful()) {
                        fileShareIndex = response.body();

                        // If the response arrives before createView has run its UI task, no
                        // adapter is installed.
                        if (mViewPager != null) {
                            mViewPager.setAdapter(new MyAdapter());
                            mViewPager.setCurrentItem(position);
                        }
                    }
                }

                @Override
                public void onFailure(Call<FileShareIndex> call, Throwable t) {

                }
            });
    }

    @Override
    public void showPhoto(int position) {
        if (context != null && fileShareIndex != null && fileShareIndex.getFile(position) != null) {
            ((Activity) context).runOnUiThread(() -> {
                    // ViewPager calls onPageSelected synchronously inside setCurrentItem, so
                    // clearing the flag around the call suppresses the send-back. Nothing happens
                    // if the position is not in the index.
                    isScrollItem = false;
                    mViewPager.setCurrentItem(position);
                    isScrollItem = true;
            });
        }
    }

    @Override
    public void showPhoto(String filePath) {
        if (context == null)
            return;

        ((Activity) context).runOnUiThread(() -> {
                // Each call adds a new ImageView on top of the root view, separate from the pager.
                ImageView view = new ImageView(context);
                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                Glide.with(context)
                        .load(filePath)
                        .apply(getOptions())
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // The placeholder uses CENTER_INSIDE so it keeps its own size, and
                                // the loaded photo switches to FIT_CENTER. Returning false lets
                                // Glide still set the drawable on the view.
                                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                return false;
                            }
                        })
                        .into(view);

                rootView.addView(view);
        });
    }

    @Override
    public void rotatePhoto(int rotateAngle) {
        if (context == null)
            return;

        ((Activity) context).runOnUiThread(() -> {
                // Needs a page to have become primary first; otherwise the rotation is ignored.
                if (imageShow == null || mViewPager == null)
                    return;
                imageShow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // Reloads the current page's image from the network, since the options disable
                // both caches, and applies the rotation to the bitmap before it is shown.
                Glide.with(context)
                        .load(url + "/" + mViewPager.getCurrentItem())
                        .apply(getOptions())
                        .apply(RequestOptions.bitmapTransform(new RotateTransformation(rotateAngle)))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                imageShow.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                return false;
                            }
                        }).into(imageShow);
        });
    }

    class MyAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Throws if fileShareIndex is null, so the adapter must only be set after the index is
            // loaded.
            return fileShareIndex.getFileList().size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the ImageView itself as the page key, so an identity check
            // matches the view to its page.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Every page is a new ImageView and holds no reused state; it shows the placeholder
            // until Glide finishes loading.
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            Glide.with(context)
                    .load(url + "/" + position)
                    .apply(getOptions())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            return false;
                        }
                    })
                    .into(imageView);

            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.setPrimaryItem(container, position, object);
            // Keeps the view of the visible page so rotatePhoto knows which ImageView to redraw.
            imageShow = (ImageView) object;
        }
    }

    /**
     * Rotates the whole bitmap by a fixed angle in degrees.
     */
    public static class RotateTransformation extends BitmapTransformation {
        private float rotateRotationAngle = 0f;

        public RotateTransformation(float rotateRotationAngle) {
            this.rotateRotationAngle = rotateRotationAngle;
        }

        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {

            Matrix matrix = new Matrix();


            matrix.postRotate(rotateRotationAngle);

            // createBitmap enlarges the output to the rotated bounds, so a 400x300 bitmap rotated
            // by 90 becomes 300x400. outWidth and outHeight are not used, and the last argument
            // turns on smooth filtering.
            return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, true);
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {

        }
    }

    /**
     * Options shared by every load: rotate_pro as the placeholder, image_load_failed as the error
     * image, no memory or disk caching so each load fetches fresh data, and fit-center scaling.
     */
    private RequestOptions getOptions() {
        return new RequestOptions().placeholder(R.drawable.rotate_pro)
                .error(R.drawable.image_load_failed)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .fitCenter();
    }
}
