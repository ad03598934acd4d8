/*
 * Builds the shared client lazily, on the first call that needs it, using the application's cache
 * directory, so GameApplication must exist first. Image loads and prefetches are both enqueued
 * asynchronously. Image decoding happens on OkHttp's thread, and only the setImageBitmap call is
 * posted to the main thread.
 */
package com.obravan.sdk.common.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.obravan.app.GameApplication;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One OkHttp client with a disk cache: files fetched ahead go into the cache, and remote images
 * read it when asked to.
 */
public class OkHttpUtils {

    private static final String TAG = "ENJOY_GAME";

    private static OkHttpClient sClient;

    /**
     * Synchronized so two threads asking at once build a single client with a single cache on the
     * directory.
     */
    public static synchronized OkHttpClient getClient() {
        if (sClient == null) {
            File cacheDir = new File(GameApplication.getInstance().getCacheDir(), "okhttp");
            // A 20 MB cache (20 × 1024 × 1024 = 20,971,520 bytes), 10 seconds to connect and 20
            // seconds per read.
            sClient = new OkHttpClient.Builder()
                    .cache(new Cache(cacheDir, 20L * 1024 * 1024))
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();
        }
        return sClient;
    }

    /**
     * Fetches the url and sets the bitmap on the view on the main thread. With useCache, a cached
     * copy is taken however old it is.
     */
    public static void getRemoteBitmapAsync(Context context, final ImageView imageView, final String url, boolean useCache) {
        Request.Builder builder = new Request.Builder().url(url);
        if (useCache) {
            // Without useCache, the normal HTTP cache rules decide whether a cached copy is used.
            builder.cacheControl(new CacheControl.Builder().maxStale(Integer.MAX_VALUE, TimeUnit.SECONDS).build());
        }
        getClient().newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "OkHttpUtils getRemoteBitmap Fail => " + url + " : " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx response or data that isn't an image both give null and end here
                    // without touching the view.
                    final Bitmap bitmap = response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
                    if (bitmap == null) {
                        Log.w(TAG, "OkHttpUtils getRemoteBitmap no image => " + url + " : " + response.code());
                        return;
                    }
                    // Views must be changed on the main thread, and OkHttp callbacks run
                    // elsewhere.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } finally {
                    // Closed on every path, including the no-image return.
                    response.close();
                }
            }
        });
    }

    /**
     * Fetches each url into the disk cache.
     */
    public static void preFetchFiles(List<String> urls) {
        // A null list throws; an empty one does nothing.
        for (final String url : urls) {
            getClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.w(TAG, "OkHttpUtils preFetch Fail => " + url + " : " + e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // Reading the whole body is what writes it into the cache; the bytes
                        // themselves are dropped.
                        response.body().bytes();
                    } finally {
                        response.close();
                    }
                }
            });
        }
    }
}
