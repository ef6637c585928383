package com.obravio.vridge.Connections;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Utils {

    /**
     * The first four bytes as a little-endian int, like every int on the wire.
     */
    public static int GetIntFromBytes(byte[] bytes) {
        return ByteBuffer.wrap(bytes, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }
}
