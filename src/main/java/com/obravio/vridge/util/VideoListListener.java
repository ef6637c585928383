/*
 * Called on the UI thread after a video download ends, whether it worked or failed.
 */
package com.obravio.vridge.util;

public interface VideoListListener {
    void refreshVideos();
}
