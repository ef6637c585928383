package com.obravio.vridge.Connections;

/**
 * Packet types with the int that stands for each on the wire.
 */
public enum PacketType {
    Ping(0),
    Pong(1),
    FrameData(2),
    HeadRotation(3),
    KeyFrameRequest(4),
    CCPhoneRegistration2(10),
    CCPhoneRegistrationAccepted(11),
    CCPhoneRegistrationDiscarded(12),
    CCPrepareForStreaming(13),
    CCPrepareForStreamingReconnect(14),
    CCStreamInProgress(15),
    CCSetMTU(16),
    CCResetTracking(17);

    private final int value;

    PacketType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The constant for a wire value, or null for a value that has none.
     */
    public static PacketType GetValue(int value) {
        for (PacketType type : values()) {
            if (type.value == value)
                return type;
        }
        return null;
    }
}
