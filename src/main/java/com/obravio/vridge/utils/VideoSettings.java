/*
 * Holds the two video sizes and a maximum bitrate and serializes them into a fixed binary block.
 */
package com.obravio.vridge.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VideoSettings {
    public int Width30, Height30;
    public int Width60, Height60;
    public int MaximumBitrate;

    public VideoSettings()
    {
        Width30 = 640;
        Height30 = 480;
        Width60 = 0;
        Height60 = 0;
    }

    /**
     * Produces 20 bytes: Width30, Height30, Width60, Height60 and MaximumBitrate, each a 4-byte
     * little-endian int in that order; defaults give 640, 480, 0, 0, 0.
     */
    public byte[] GetBytes() {
        byte[] data = ByteBuffer.allocate(4 * 5).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(Width30)
                .putInt(Height30)
                .putInt(Width60)
                .putInt(Height60)
                .putInt(MaximumBitrate)
                .array();
        return data;
    }
}
