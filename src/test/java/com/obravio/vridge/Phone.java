package com.obravio.vridge;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * What a phone has that Robolectric does not: an H.264 decoder, listed with its capabilities, that
 * passes each unit through as its output frame.
 */
public class Phone {
    public static void addDecoder() {
        addDecoder(MediaCodecInfo.CodecProfileLevel.AVCLevel42);
    }

    /** A decoder of the given AVC level, which bounds the sizes and frame rates it plays. */
    public static void addDecoder(int avcLevel) {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = avcLevel;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                (in, out) -> out.put(in)));
    }
}
