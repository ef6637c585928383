/*
 * Builds the phone registration packet by laying out, in little-endian order, the protocol
 * version, the byte length of the UTF-8 name, the name bytes and then the decoding settings bytes.
 * The constructor fixes the name length, and ToPacket serializes the current field values into a
 * new Packet each time it is called.
 */
package com.obravio.vridge.Connections.PacketPayloads;

import com.obravio.vridge.Connections.Packet;
import com.obravio.vridge.Connections.PacketType;
import com.obravio.vridge.utils.VideoSettings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class PhoneRegInfo {

    public int ProtocolVersion;
    public int PhoneNameLength;
    public String PhoneName;
    public VideoSettings DecodingSettings;

    public PhoneRegInfo(int pv, String phonename, VideoSettings settings)
    {
        ProtocolVersion = pv;
        // In bytes, as the name is sent in UTF-8.
        PhoneNameLength = phonename.getBytes(Charset.forName("UTF-8")).length;
        PhoneName = phonename;

        DecodingSettings = settings;
    }

    public Packet ToPacket()
    {
        Packet p = new Packet(PacketType.CCPhoneRegistration2);
        byte[] name = PhoneName.getBytes(Charset.forName("UTF-8"));

        byte[] settingsb = DecodingSettings.GetBytes();

        // Bytes 0–3 take ProtocolVersion and bytes 4–7 take PhoneNameLength; the remaining bytes
        // stay zero until the copies below fill them. For example, the 5-byte name "Pixel" with 10
        // settings bytes gives 23 bytes: the name at 8–12 and the settings at 13–22.
        byte[] content  = ByteBuffer.allocate(8 + name.length + settingsb.length).order(ByteOrder.LITTLE_ENDIAN).putInt(ProtocolVersion).putInt(4, PhoneNameLength).array();

        System.arraycopy(name,     0, content, 8                              , name.length);
        System.arraycopy(settingsb,0, content, 8 + name.length                , settingsb.length);

        p.Content = content;
        p.ContentSize = p.Content.length;

        return p;
    }

}
