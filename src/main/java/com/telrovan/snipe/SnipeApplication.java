/*
 * Runs once when the process starts, before any activity: it opens the preferences and the cookie
 * store, builds display options that cache images in memory and on disk, and hands them to the
 * shared image loader as its defaults.
 */
package com.telrovan.snipe;

import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.telrovan.snipe.util.HttpUtil;
import com.telrovan.snipe.util.SharedPrefUtil;

/**
 * Opens the preferences and the cookie store and sets up the image loader, once per process.
 */
public class SnipeApplication extends Application {

    private static DisplayImageOptions sDisplayOptions;

    @Override
    public void onCreate() {
        super.onCreate();
        // SharedPrefUtil's methods read a static field that stays null until this call, so it
        // comes first.
        SharedPrefUtil.init(this);
        HttpUtil.initializeCookieStore(this);
        sDisplayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(sDisplayOptions)
                .build());
    }

    public static DisplayImageOptions getDisplayOptions() {
        return sDisplayOptions;
    }
}
