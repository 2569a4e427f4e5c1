/*
 * Wraps Universal Image Loader: getImageLoader sets up the shared singleton on first use, and
 * loadImage displays a URL through it.
 */
package com.lordeLio.tumblrdownloader.Util;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageUtil {

    public static ImageLoader getImageLoader(Context context) {
        ImageLoader loader = ImageLoader.getInstance();
        // Set up once per process with the application context, so the loader doesn't hold on to
        // whichever activity called first.
        if (!loader.isInited())
            loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        return loader;
    }

    /**
     * Shows the picture at url in the view; cache keeps it in memory and on disk.
     */
    public static void loadImage(Activity act, ImageView view, String url, boolean cache) {
        // Memory and disk caching both follow the one flag.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(cache).cacheOnDisk(cache).build();
        getImageLoader(act).displayImage(url, view, options);
    }
}
