/*
 * Drives the real ConnectingActivity against a FakePc on loopback, with a fresh pair for each
 * test. The tests send control packets from the PC side and follow the launcher through
 * waitForState, which pumps the main looper while the client works in real time on its own
 * threads. tearDown pauses the launcher and closes the control channel and discovery before the
 * fake PC, so the next test starts with no channel open.
 */
package com.obravio.vridge;

import android.content.Intent;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.obravio.vridge.Connections.Packet;
import com.obravio.vridge.Connections.PacketType;
import com.obravio.vridge.Connections.UdpConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher against a PC played on loopback: discovery, registration, refusal and the manual
 * address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-xhdpi", shadows = RealTimeSleep.class)
public class ConnectingTest {
    ActivityController<ConnectingActivity> launcher;
    FakePc pc;

    @Before
    public void setUp() throws IOException {
        // The video sizes offered in the registration come from this decoder.
        Phone.addDecoder();
        pc = new FakePc();
        launcher = Robolectric.buildActivity(ConnectingActivity.class).setup();
    }

    @After
    public void tearDown() throws IOException {
        // Pausing runs onPause, which tells the control client the screen has left, before its
        // channels are closed.
        launcher.pause();
        Vridge.VridgeControl.CloseControlChannel();
        Vridge.VridgeControl.StopDiscovery();
        pc.close();
    }

    @Test
    public void registersWithTheDiscoveredPcAndOpensTheStream() throws Exception {
        waitForState(R.string.connection_trying);
        Packet registration = pc.announceAndAccept();

        // All ints are little-endian. The content holds a first int, the name's byte length and
        // its UTF-8 bytes, a width and height for 30 fps, a width and height for 60 fps, and a
        // last int.
        ByteBuffer content = ByteBuffer.wrap(registration.Content).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(540, content.getInt());
        byte[] name = new byte[content.getInt()];
        content.get(name);
        assertEquals("robolectric v1.0", new String(name, StandardCharsets.UTF_8));
        // The largest size under the 1600x800 screen that the decoder plays at 30 and at 60 fps.
        assertEquals(1408, content.getInt());
        assertEquals(792, content.getInt());
        assertEquals(1408, content.getInt());
        assertEquals(792, content.getInt());
        assertTrue(content.getInt() > 0);

        // The state sequence is confirmplease after registering, ready once the PC accepts, and
        // streaming after CCPrepareForStreaming.
        waitForState(R.string.connection_confirmplease);
        pc.send(new Packet(PacketType.CCPhoneRegistrationAccepted));
        waitForState(R.string.connection_ready);
        pc.send(new Packet(PacketType.CCPrepareForStreaming));
        waitForState(R.string.connection_streaming);

        // Under Robolectric, startActivity only records the intent, so it can be read back here.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StreamingCardboardActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(FakePc.ADDRESS, Vridge.VridgeControl.getFoundServerIp());
    }

    @Test
    public void aRefusedPhoneSearchesAgainAfterThreeSeconds() throws Exception {
        pc.announceAndAccept();
        waitForState(R.string.connection_confirmplease);
        pc.send(new Packet(PacketType.CCPhoneRegistrationDiscarded));
        waitForState(R.string.connection_refused);

        // idleFor moves the main looper's clock on by three seconds and runs whatever was posted
        // for that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForState(R.string.connection_trying);
    }

    @Test
    public void thePcSetsTheDatagramSizeWithinUdpLimits() throws Exception {
        pc.announceAndAccept();
        try {
            // Each CCSetMTU carries a little-endian int. B0 04 00 00 is 1200; 70 11 01 00 is
            // 70000, more than a UDP datagram holds, and 1200 is what remains.
            pc.send(new Packet(PacketType.CCSetMTU, new byte[]{(byte) 0xB0, 0x04, 0, 0}));
            pc.send(new Packet(PacketType.CCSetMTU, new byte[]{0x70, 0x11, 0x01, 0}));
            pc.send(new Packet(PacketType.CCPhoneRegistrationAccepted));
            waitForState(R.string.connection_ready);
            assertEquals(1200, UdpConnection.TotalSize);
        } finally {
            // TotalSize is static and outlives this test, so it is put back to 1472.
            UdpConnection.TotalSize = 1472;
        }
    }

    /** A typed address registers anew; a discovered channel still awaiting confirmation is closed. */
    @Test
    public void theTypedAddressTakesOverFromADiscoveredChannel() throws Exception {
        pc.announceAndAccept();
        // Kept so this channel's end can be checked after the typed address takes over.
        Socket discovered = pc.control;
        ((TextView) launcher.get().findViewById(R.id.txt_address)).setText(FakePc.ADDRESS.getHostAddress());
        launcher.get().findViewById(R.id.btn_connect).performClick();

        assertEquals(PacketType.CCPhoneRegistration2, pc.acceptManual().Type);
        discovered.setSoTimeout(5000);
        // A read of -1 means the phone closed this connection; the timeout makes a connection left
        // open fail the test instead of hanging it.
        assertEquals(-1, discovered.getInputStream().read());
    }

    /** A 2560x1440 screen, a decoder that plays at most 1280x720 at 30 fps, and an accented name. */
    @Test
    @Config(qualifiers = "w1280dp-h720dp-xhdpi")
    public void theRegistrationCountsTheNameInBytesAndOffersOnlySizesTheDecoderPlays() throws Exception {
        String model = Build.MODEL;
        // Build.MODEL is static final, so it is set by reflection. Each é takes two UTF-8 bytes,
        // so "Téléphone v1.0" is 14 characters but must arrive with a length of 16.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "Téléphone");
        // Clearing this makes the capabilities be read again from the new decoder list; clearing
        // it again afterwards keeps later tests from inheriting them.
        ReflectionHelpers.setStaticField(VideoDecoderThread.class, "decodingCapabilities", null);
        ShadowMediaCodecList.reset();
        // AVC level 3.1 stops at 1280x720 at 30 fps. The 2560x1440 screen is therefore offered
        // 1280x720, and the 60 fps width is 0.
        Phone.addDecoder(MediaCodecInfo.CodecProfileLevel.AVCLevel31);
        try {
            ((TextView) launcher.get().findViewById(R.id.txt_address)).setText(FakePc.ADDRESS.getHostAddress());
            launcher.get().findViewById(R.id.btn_connect).performClick();

            ByteBuffer content = ByteBuffer.wrap(pc.acceptManual().Content).order(ByteOrder.LITTLE_ENDIAN);
            content.getInt();
            byte[] name = new byte[content.getInt()];
            content.get(name);
            assertEquals("Téléphone v1.0", new String(name, StandardCharsets.UTF_8));
            assertEquals(1280, content.getInt());
            assertEquals(720, content.getInt());
            assertEquals(0, content.getInt());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
            ReflectionHelpers.setStaticField(VideoDecoderThread.class, "decodingCapabilities", null);
        }
    }

    @Test
    public void anEmptyAddressOnlyShowsAToast() {
        launcher.get().findViewById(R.id.btn_connect).performClick();

        assertEquals("Enter a valid PC address.", ShadowToast.getTextOfLatestToast());
        assertNull(Vridge.VridgeControl.getFoundServerIp());
    }

    void waitForState(int text) throws InterruptedException {
        String expected = RuntimeEnvironment.getApplication().getString(text);
        TextView state = (TextView) launcher.get().findViewById(R.id.txt_state);
        // Up to 100 rounds of 50 ms, about five seconds. Each sleep lets the client's threads
        // work, and each idle runs the state updates they posted to the main looper.
        for (int i = 0; i < 100 && !expected.contentEquals(state.getText()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails with the last shown text when the expected state never comes.
        assertEquals(expected, state.getText().toString());
    }
}
