package com.obravio.vridge.CardboardProcessing;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

/**
 * An external OES texture and the SurfaceTexture over it; the decoder draws into its Surface.
 * Must be created on the GL thread.
 */
public class RenderSurface {
    public int texture;
    public SurfaceTexture surfaceTexture;
    private final Surface surface;

    public RenderSurface() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        texture = textures[0];

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        surfaceTexture = new SurfaceTexture(texture);
        surface = new Surface(surfaceTexture);
    }

    public Surface getSurface() {
        return surface;
    }
}
