/*
 * Builds a single Picasso instance on the first request, backed by an OkHttpDownloader whose disk
 * cache may grow to Integer.MAX_VALUE bytes, and returns that same instance on later calls.
 */
package com.renlario.download;

import android.content.Context;

import com.squareup.picasso.Picasso;

public class PicassoHolder {
    private static Picasso instance;

    private PicassoHolder(Context context) {
        OkHttpDownloader downloader = new OkHttpDownloader(context, Integer.MAX_VALUE);
        Picasso.Builder builder = new Picasso.Builder(context);
        builder.downloader(downloader);
        instance = builder.build();
    }

    public static Picasso getInstance(Context context){
        if(instance == null)
            new PicassoHolder(context);

        return instance;
    }
}
