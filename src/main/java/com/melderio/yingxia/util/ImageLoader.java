/*
 * Decodes image files into bitmaps on a fixed thread pool and keeps them in one process-wide LRU
 * cache whose size is counted in kilobytes. Callers share the single instance. load returns a
 * cached bitmap at once; on a miss it queues a decode, and the result goes to the caller's
 * LoadCallback through a Handler before it is added to the cache.
 */
package com.melderio.yingxia.util;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads bitmaps on a thread pool and keeps them in an in-memory LRU cache.
 */
public class ImageLoader {
    /**
     * One thread per processor plus two, e.g. 6 threads on a 4-core device.
     */
    private static final int THREAD_COUNT = Runtime.getRuntime().availableProcessors() + 2;
    private static ImageLoader INSTANCE = new ImageLoader();

    private ExecutorService executor;
    private LruCache<String, Bitmap> memoryCache;

    private ImageLoader() {
        // The budget and sizeOf both count kilobytes, so they compare directly. With a 256 MB heap
        // the cache holds 262144 / 8 = 32768 KB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return bitmapSize(key, value);
            }

            protected int bitmapSize(String key, Bitmap bitmap) {
                // Row bytes times height is the pixel buffer size. For a 1000x1000 ARGB_8888 image
                // that is 4000 * 1000 / 1024 = 3906 KB.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };

        executor = Executors.newFixedThreadPool(THREAD_COUNT);
    }

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public Bitmap load(final String path, final LoadCallback callback) {
        return load(path, false, callback);
    }

    public Bitmap load(final String path, final Point desiredSize, final LoadCallback callback) {
        return load(path, desiredSize, false, callback);
    }

    public Bitmap load(final String path, final boolean fromCacheOnly, final LoadCallback callback) {
        return load(path, null,fromCacheOnly, callback);
    }

    public Bitmap load(final String path, final Point desiredSize, final boolean fromCacheOnly, final LoadCallback callback) {
        // The requested size is part of the key, so "/a.jpg#200x200" and a plain "/a.jpg" are
        // cached separately.
        final String key = desiredSize == null ? path : path + "#" + desiredSize.x + "x" + desiredSize.y;
        Bitmap bitmap = getCache(key);
        // The Handler is made on the calling thread, so load must run on a thread with a Looper.
        // The callback runs on that thread and gets the original path, not the cache key.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                callback.onLoaded((Bitmap) msg.obj, path);
            }
        };

        // On a cache hit nothing is queued and the callback is not called. With fromCacheOnly, a
        // miss returns null and also calls nothing.
        if (bitmap == null && !fromCacheOnly) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    int desiredWidth = 0;
                    int desiredHeight = 0;
                    if (desiredSize != null){
                        desiredWidth = desiredSize.x;
                        desiredHeight = desiredSize.y;
                    }
                    Bitmap bitmap = BitmapUtils.decodeSampled(path, desiredWidth, desiredHeight);
                    Message msg = handler.obtainMessage();
                    msg.obj = bitmap;
                    handler.sendMessage(msg);

                    // Runs after the message is sent. putCache ignores a null decode result and
                    // keeps any entry already stored under the key.
                    putCache(key, bitmap);
                }
            });
        }
        return bitmap;
    }

    private void putCache(String path, Bitmap bitmap) {
        if (getCache(path) == null && bitmap != null) {
            memoryCache.put(path, bitmap);
        }
    }

    private Bitmap getCache(String path) {
        return memoryCache.get(path);
    }

    public interface LoadCallback {
        void onLoaded(Bitmap bitmap, String path);
    }
}
