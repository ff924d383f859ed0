package com.selbero.azimov.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from urls into bitmaps and image views. Files and decoded bitmaps are kept in the FileCache
 * (its disk folder and its memory cache).
 */
public class ImageUtil {

    private static final String TAG = ImageUtil.class.getSimpleName();

    /**
     * View tag key holding the url of the image shown (or being loaded) in an image view
     */
    public static final int TAG_IMAGE_URL = R.id.tag_image_url;

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final int FADE_DURATION = 300;

    /**
     * Density the map markers are drawn for
     */
    private static final int MARKER_DENSITY = DisplayMetrics.DENSITY_HIGH;

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    /**
     * Listeners of the loads in progress, by url
     */
    private static final Map<String, List<FileCache.ListenerBitmap>> LOADING = new HashMap<String, List<FileCache.ListenerBitmap>>();

    // MEMORY CACHE (shared with FileCache) ===============================================

    private static Bitmap memoryGet(String key) {
        return FileCache.getMemoryBitmap(Controller.getContext(), key);
    }

    private static void memoryPut(String key, Bitmap bitmap) {
        FileCache.addMemoryBitmap(Controller.getContext(), key, bitmap);
    }

    // BITMAPS FROM URLS ==================================================================

    /**
     * @param url      the image url
     * @param listener told when the file is downloaded if it is not cached yet; may be null
     * @return the bitmap if its file is cached, else null (the file is then downloaded)
     */
    public static Bitmap getBitmapFromUrl(String url, FileCache.Listener listener) {
        return getBitmapFromUrl(Controller.getContext(), url, listener);
    }

    public static Bitmap getBitmapFromUrl(Context context, String url, FileCache.Listener listener) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Bitmap bitmap = memoryGet(url);
        if (bitmap == null) {
            File file = FileCache.getInstance().getFile(url, listener);
            if (file != null) {
                bitmap = decodeFile(file, 0);
                if (bitmap != null) {
                    memoryPut(url, bitmap);
                }
            }
        }
        return bitmap;
    }

    /**
     * Same as getBitmapFromUrl, with the bitmap scaled for use as a map marker
     */
    public static Bitmap loadBitmapMapMarkerFromUrl(Context context, String url, FileCache.Listener listener) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String key = "marker:" + url;
        Bitmap bitmap = memoryGet(key);
        if (bitmap == null) {
            File file = FileCache.getInstance().getFile(url, listener);
            if (file != null) {
                bitmap = decodeBitmap(context, file, MARKER_DENSITY, 0);
                if (bitmap != null) {
                    memoryPut(key, bitmap);
                }
            }
        }
        return bitmap;
    }

    /**
     * Loads the bitmap in the background (or at once if in memory) and hands it to the listener
     */
    public static void loadBitmapFromUrl(Context context, String url, boolean checkIfSame, int maxSize,
                                         FileCache.ListenerBitmap listener) {
        LoadBitmapFromUrl.with(context, url, listener).checkIfSame(checkIfSame).maxSize(maxSize).run();
    }

    /**
     * Loads the bitmap of the url, from the memory cache, the file cache or the network.
     * Must not be called on the main thread when the image is not in memory.
     */
    static Bitmap loadBitmap(String url, int maxSize) {
        String key = memoryKey(url, maxSize);
        Bitmap bitmap = memoryGet(key);
        if (bitmap != null) {
            return bitmap;
        }

        File file = FileCache.getInstance().getFileCached(url);
        if (file == null) {
            file = download(url);
        }
        if (file != null) {
            bitmap = decodeFile(file, maxSize);
            if (bitmap != null) {
                memoryPut(key, bitmap);
            }
        }
        return bitmap;
    }

    private static String memoryKey(String url, int maxSize) {
        return maxSize > 0 ? url + "#" + maxSize : url;
    }

    private static File download(String url) {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "download(" + url + "): HTTP " + connection.getResponseCode());
                return null;
            }
            in = connection.getInputStream();
            return FileCache.getInstance().addFileToCache(url, in);
        } catch (IOException e) {
            Log.w(TAG, "download(" + url + ")", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // DECODING ===========================================================================

    /**
     * Decodes the file, sub-sampled so that no side is much larger than maxSize (0 for full size)
     */
    private static Bitmap decodeFile(File file, int maxSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (maxSize > 0) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                int sampleSize = 1;
                while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSize) {
                    sampleSize *= 2;
                }
                options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
            }
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "decodeFile(" + file + ")", e);
            return null;
        }
    }

    /**
     * Decodes a file drawn for the given density and scales it to applyDensity
     * (or to the screen density when applyDensity is 0)
     */
    public static Bitmap decodeBitmap(Context context, File file, int density, int applyDensity) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = true;
        options.inDensity = density;
        options.inTargetDensity = applyDensity > 0 ? applyDensity : context.getResources().getDisplayMetrics().densityDpi;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    public static Drawable bitmapToDrawable(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Blurs a bitmap (box blur, three passes). The result is kept in memory under the url and radius.
     *
     * @param url    the url of the bitmap, used as cache key
     * @param radius blur radius in pixels
     * @return the blurred copy, or null if it could not be made
     */
    public static Bitmap fastBlur(Context context, Bitmap source, String url, int radius) {
        if (source == null) {
            return null;
        }
        String key = "blur" + radius + ":" + url;
        Bitmap cached = url != null ? memoryGet(key) : null;
        if (cached != null) {
            return cached;
        }
        if (radius < 1) {
            return source;
        }

        Bitmap bitmap;
        try {
            bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "fastBlur", e);
            return null;
        }
        if (bitmap == null) {
            return null;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, temp, w, h, radius, true);
            boxBlur(temp, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);

        if (url != null) {
            memoryPut(key, bitmap);
        }
        return bitmap;
    }

    /**
     * One horizontal or vertical pass of a running-sum box blur from 'in' to 'out'
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * w : line;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clampIndex(i, length) * step];
                a += (p >>> 24);
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int pOut = in[start + clampIndex(i - radius, length) * step];
                int pIn = in[start + clampIndex(i + radius + 1, length) * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clampIndex(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    // SCREEN =============================================================================

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * The picture url to download for a screen of the given width. The servers deliver one size
     * per url, so the url is used as is.
     */
    public static String getOptimizedBitmapUrl(String url, int screenWidth) {
        return url;
    }

    // VIEWS ==============================================================================

    /**
     * @return a runnable (for the UI thread) showing the bitmap in the image view and hiding the progress view
     */
    public static Runnable makeBitmapDisplayer(final ImageView imageView, final Bitmap bitmap, final View progressView) {
        return new Runnable() {
            @Override
            public void run() {
                if (imageView != null && bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);
                }
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
            }
        };
    }

    public static void populateImageView(Context context, ImageView imageView, String url, Drawable placeholder) {
        PopulateImageView.with(context, imageView, url).placeholder(placeholder).run();
    }

    public static void populateImageView(Context context, ImageView imageView, String url, Drawable placeholder, boolean fade) {
        PopulateImageView.with(context, imageView, url).placeholder(placeholder).fade(fade).run();
    }

    /**
     * Builder loading the image of an url into an image view:
     * PopulateImageView.with(context, imageView, url).placeholder(drawable).run()
     */
    public static class PopulateImageView {

        private final Context mContext;
        private final ImageView mImageView;
        private final String mUrl;
        private Drawable mPlaceholder;
        private boolean mFade;
        private boolean mCheckIfSame;
        private OnFinishListener mOnNewThreadListener;
        private OnFinishListener mOnImagePopulatedListener;

        private PopulateImageView(Context context, ImageView imageView, String url) {
            mContext = context;
            mImageView = imageView;
            mUrl = url;
        }

        public static PopulateImageView with(Context context, ImageView imageView, String url) {
            return new PopulateImageView(context, imageView, url);
        }

        public PopulateImageView placeholder(Drawable placeholder) {
            mPlaceholder = placeholder;
            return this;
        }

        public PopulateImageView placeholder(ViewUtil.PLACEHOLDER_TYPE placeholderType) {
            mPlaceholder = ViewUtil.getPlaceholderDrawable(mContext, placeholderType);
            return this;
        }

        /**
         * @param fade fade the image in when it had to be loaded
         */
        public PopulateImageView fade(boolean fade) {
            mFade = fade;
            return this;
        }

        /**
         * @param checkIfSame do nothing if the view already shows the image of this url
         */
        public PopulateImageView checkIfSame(boolean checkIfSame) {
            mCheckIfSame = checkIfSame;
            return this;
        }

        /**
         * @param listener called (UI thread) once the image, which had to be loaded in the background, is shown
         */
        public PopulateImageView onNewThreadListener(OnFinishListener listener) {
            mOnNewThreadListener = listener;
            return this;
        }

        /**
         * @param listener called (UI thread) once the view is populated, with true if the image was set
         */
        public PopulateImageView onImagePopulatedListener(OnFinishListener listener) {
            mOnImagePopulatedListener = listener;
            return this;
        }

        public void run() {
            if (mImageView == null) {
                return;
            }
            if (mCheckIfSame && mUrl != null && mUrl.equals(mImageView.getTag(TAG_IMAGE_URL))
                    && mImageView.getDrawable() != null && mImageView.getDrawable() != mPlaceholder) {
                return;
            }

            Util.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mImageView.setTag(TAG_IMAGE_URL, mUrl);

                    Bitmap inMemory = TextUtils.isEmpty(mUrl) ? null : memoryGet(mUrl);
                    if (inMemory != null || TextUtils.isEmpty(mUrl)) {
                        show(inMemory, false);
                        return;
                    }

                    mImageView.setImageDrawable(mPlaceholder);
                    LoadBitmapFromUrl.with(mContext, mUrl, new FileCache.ListenerBitmap() {
                        @Override
                        public void resourceLoaded(final String uri, final Bitmap bitmap, boolean newThread) {
                            Util.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // the view may have been recycled for another url meanwhile
                                    if (mUrl.equals(mImageView.getTag(TAG_IMAGE_URL))) {
                                        show(bitmap, true);
                                    }
                                }
                            });
                        }
                    }).run();
                }
            });
        }

        private void show(Bitmap bitmap, boolean loaded) {
            if (bitmap != null) {
                if (mFade && loaded) {
                    Drawable from = mPlaceholder != null ? mPlaceholder : new ColorDrawable(0);
                    TransitionDrawable transition = new TransitionDrawable(
                            new Drawable[]{from, new BitmapDrawable(mContext.getResources(), bitmap)});
                    transition.setCrossFadeEnabled(true);
                    mImageView.setImageDrawable(transition);
                    transition.startTransition(FADE_DURATION);
                } else {
                    mImageView.setImageBitmap(bitmap);
                }
            } else {
                mImageView.setImageDrawable(mPlaceholder);
            }

            if (loaded && mOnNewThreadListener != null) {
                mOnNewThreadListener.onFinish(bitmap != null);
            }
            if (mOnImagePopulatedListener != null) {
                mOnImagePopulatedListener.onFinish(bitmap != null);
            }
        }
    }

    /**
     * Builder loading the bitmap of an url and handing it to a listener:
     * LoadBitmapFromUrl.with(context, url, listener).run(). The listener is called at once (newThread false)
     * when the bitmap is in memory, otherwise from a background thread (newThread true).
     */
    public static class LoadBitmapFromUrl {

        private final Context mContext;
        private final String mUrl;
        private final FileCache.ListenerBitmap mListener;
        private boolean mCheckIfSame = true;
        private int mMaxSize;

        private LoadBitmapFromUrl(Context context, String url, FileCache.ListenerBitmap listener) {
            mContext = context;
            mUrl = url;
            mListener = listener;
        }

        public static LoadBitmapFromUrl with(Context context, String url, FileCache.ListenerBitmap listener) {
            return new LoadBitmapFromUrl(context, url, listener);
        }

        /**
         * @param checkIfSame when a load of the same url is in progress, wait for it instead of loading again
         */
        public LoadBitmapFromUrl checkIfSame(boolean checkIfSame) {
            mCheckIfSame = checkIfSame;
            return this;
        }

        /**
         * @param maxSize largest side wanted in pixels, 0 for full size
         */
        public LoadBitmapFromUrl maxSize(int maxSize) {
            mMaxSize = maxSize;
            return this;
        }

        public void run() {
            if (TextUtils.isEmpty(mUrl)) {
                if (mListener != null) {
                    mListener.resourceLoaded(mUrl, null, false);
                }
                return;
            }

            Bitmap inMemory = memoryGet(memoryKey(mUrl, mMaxSize));
            if (inMemory != null) {
                if (mListener != null) {
                    mListener.resourceLoaded(mUrl, inMemory, false);
                }
                return;
            }

            final String loadKey = memoryKey(mUrl, mMaxSize);
            if (mCheckIfSame) {
                synchronized (LOADING) {
                    List<FileCache.ListenerBitmap> waiting = LOADING.get(loadKey);
                    if (waiting != null) {
                        waiting.add(mListener);
                        return;
                    }
                    waiting = new ArrayList<FileCache.ListenerBitmap>();
                    waiting.add(mListener);
                    LOADING.put(loadKey, waiting);
                }
            }

            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    try {
                        bitmap = loadBitmap(mUrl, mMaxSize);
                    } catch (Throwable t) {
                        Log.e(TAG, "LoadBitmapFromUrl(" + mUrl + ")", t);
                    }

                    List<FileCache.ListenerBitmap> listeners;
                    if (mCheckIfSame) {
                        synchronized (LOADING) {
                            listeners = LOADING.remove(loadKey);
                        }
                    } else {
                        listeners = new ArrayList<FileCache.ListenerBitmap>();
                        listeners.add(mListener);
                    }
                    if (listeners != null) {
                        for (FileCache.ListenerBitmap listener : listeners) {
                            if (listener != null) {
                                listener.resourceLoaded(mUrl, bitmap, true);
                            }
                        }
                    }
                }
            });
        }
    }
}
