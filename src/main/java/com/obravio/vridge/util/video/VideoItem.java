package com.obravio.vridge.util.video;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.obravio.vridge.util.HttpUtil;
import com.obravio.vridge.util.VideoListListener;
import com.obravio.vridge.util.VideoStorage;
import com.obravio.vridge.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A diagnostic video on the samples server, downloaded into VideoStorage on first open.
 */
public class VideoItem {
    private final String url;
    private final String name;

    public VideoItem(String url, String name) {
        this.url = url;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isDownloaded() {
        return VideoStorage.getFile(name).exists();
    }

    /**
     * Plays a downloaded video in the phone's player; downloads any other off the UI thread, then
     * refreshes the list on it.
     */
    public void open(final Activity activity, final VideoListListener listener) {
        if (isDownloaded()) {
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", VideoStorage.getFile(name));
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A partial download stays under another name, so it never counts as downloaded.
                File part = VideoStorage.getFile(name + ".part");
                try {
                    try (OutputStream out = new FileOutputStream(part)) {
                        HttpUtil.download(url, out);
                    }
                    part.renameTo(VideoStorage.getFile(name));
                } catch (IOException e) {
                    Logger.e("VideoItem", "Can't download " + url + ": " + e.getMessage());
                    part.delete();
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.refreshVideos();
                    }
                });
            }
        }).start();
    }
}
