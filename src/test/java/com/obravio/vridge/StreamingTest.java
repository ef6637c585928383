package com.obravio.vridge;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.google.vrtoolkit.cardboard.CardboardView;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.Series;
import com.obravio.common.util.stats.FrameTimings;
import com.obravio.vridge.Connections.Connection;
import com.obravio.vridge.Connections.ConnectionManager;
import com.obravio.vridge.Connections.Packet;
import com.obravio.vridge.Connections.PacketType;
import com.obravio.vridge.activities.GraphBenchmarkActivity;
import com.obravio.vridge.utils.Diagnostics;
import com.obravio.vridge.utils.SettingsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The streaming screen as the launcher opens it: registered with a PC played on loopback, its data
 * link, head tracking, decoding, drawing and overlay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-xhdpi", shadows = RealTimeSleep.class)
public class StreamingTest {
    FakePc pc;
    ActivityController<StreamingCardboardActivity> stream;

    @Before
    public void setUp() throws Exception {
        Phone.addDecoder();
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        pc = new FakePc();
        pc.openData();
        Vridge.VridgeControl.ManualConnect(FakePc.ADDRESS.getHostAddress());
        pc.acceptManual();
        pc.send(new Packet(PacketType.CCPhoneRegistrationAccepted));
        pc.send(new Packet(PacketType.CCPrepareForStreaming));
        Connection before = MotionTracker.GetInstance().connection;
        stream = Robolectric.buildActivity(StreamingCardboardActivity.class).setup();
        awaitNewLink(before);
    }

    @After
    public void tearDown() throws Exception {
        Vridge.VridgeControl.CloseControlChannel();
        ConnectionManager.reset();
        // The reader of each closed data link reports the close and resets the connection once
        // more; it does so before the next case connects.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getName().endsWith("UdpConnection$ReaderThread"))
                thread.join(10000);
        pc.close();
    }

    @Test
    public void decodesTheStreamAndDrawsItWithTimings() throws Exception {
        CardboardView view = (CardboardView) stream.get().findViewById(R.id.cardboard_view);
        view.onSurfaceCreated(null, null);
        // The GL surface is made again, as after a pause and resume; its own decoder draws into it.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 1600, 800);
        int rows = FrameTimings.getTimings().size();

        // The first frame carries SPS, PPS and a picture, in two datagrams; then a second picture.
        pc.receive(PacketType.HeadRotation);
        pc.sendData(0, FakePc.frame(1, 7, 8, 5), 1448, false);
        pc.sendData(1, FakePc.frame(2, 1), 1448, false);

        for (int i = 0; i < 200 && Diagnostics.counterDecodedFrames < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, Diagnostics.counterDecodedFrames);

        // The SurfaceTexture says a frame is there; the next frame draws it on both eyes.
        stream.get().renderer.onFrameAvailable(null);
        view.onDrawFrame(null);
        assertEquals(rows + 1, FrameTimings.getTimings().size());
        for (long time : FrameTimings.getTimings().get(rows))
            assertTrue(time >= 0);

        GraphView graph = (GraphView) Robolectric.buildActivity(GraphBenchmarkActivity.class).setup().get().findViewById(R.id.graph);
        assertEquals(4, graph.getSeries().size());
        Series<?> transfer = graph.getSeries().get(0);
        assertEquals(rows + 1, count(transfer));
    }

    @Test
    public void aStreamNotStartingWithSpsAsksForAKeyFrameUntilSpsComes() throws Exception {
        ConnectionManager manager = ConnectionManager.getInstance();
        pc.receive(PacketType.HeadRotation);
        pc.sendData(0, FakePc.frame(1, 1), 1448, false);
        pc.sendData(1, FakePc.frame(2, 1), 1448, false);
        pc.receive(PacketType.KeyFrameRequest);
        assertNull(manager.NALUnits.poll());

        pc.sendData(2, FakePc.frame(3, 7, 8, 5), 1448, false);
        byte[] unit = manager.NALUnits.poll(10, TimeUnit.SECONDS);
        assertEquals(0x67, unit[4]);
    }

    /** A lone start code fails its own parse; the next frame is still parsed. */
    @Test
    public void aMalformedFramePacketDoesNotHoldUpTheNext() throws Exception {
        ConnectionManager manager = ConnectionManager.getInstance();
        pc.receive(PacketType.HeadRotation);
        Packet startCodeAlone = new Packet(PacketType.FrameData, new byte[]{1, 0, 0, 0, 0, 0, 0, 1});
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> manager.ProcessPacket(startCodeAlone));

        pc.sendData(0, FakePc.frame(2, 7, 8, 5), 1448, false);
        assertNotNull(manager.NALUnits.poll(10, TimeUnit.SECONDS));
    }

    /** The head view kept under a packet's number stays the one sent in it after the head turns. */
    @Test
    public void aHeadViewIsLookedUpByItsPacketNumber() throws Exception {
        int number = headRotationNumber(pc.receive(PacketType.HeadRotation));
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors().getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
                .setValues(new float[]{0, 0.7071f, 0, 0.7071f}).setTimestamp(1).build());
        while (ByteBuffer.wrap(pc.receive(PacketType.HeadRotation).Content).order(ByteOrder.LITTLE_ENDIAN).getFloat(0) > 0.5f) ;

        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        assertArrayEquals(identity, MotionTracker.GetInstance().GetOrientation(number), 0.0001f);
    }

    @Test
    public void sendsHeadRotationsAndAsksForAKeyFrameAfterALostDatagram() throws Exception {
        int first = headRotationNumber(pc.receive(PacketType.HeadRotation));
        assertEquals(first + 1, headRotationNumber(pc.receive(PacketType.HeadRotation)));

        pc.sendData(0, FakePc.frame(1, 7, 8, 5), 1448, true);
        pc.sendData(1, new Packet(PacketType.Ping, new byte[1]), 1448, false);
        pc.sendData(2, new Packet(PacketType.Ping, new byte[1]), 1448, false);

        pc.receive(PacketType.KeyFrameRequest);
        assertEquals(1, Diagnostics.counterFramesLost);
    }

    @Test
    public void theOverlaySlidersChangeTheViewAndOnlySaveKeepsIt() throws Exception {
        PopupWindow popup = openSettingsPopup();
        drag((SeekBar) popup.getContentView().findViewById(R.id.sbScale), 15);
        assertEquals(1.5f, stream.get().renderer.getScale(), 0.001f);
        popup.getContentView().findViewById(R.id.btnCancel).performClick();
        assertEquals(1.0f, stream.get().renderer.getScale(), 0.001f);

        popup = openSettingsPopup();
        drag((SeekBar) popup.getContentView().findViewById(R.id.sbIpd), 55);
        drag((SeekBar) popup.getContentView().findViewById(R.id.sbScale), 12);
        popup.getContentView().findViewById(R.id.btnSave).performClick();
        assertEquals(10, SettingsHelper.GetInt(SettingsHelper.Key_View_IPD));

        Connection first = MotionTracker.GetInstance().connection;
        StreamingCardboardActivity next = Robolectric.buildActivity(StreamingCardboardActivity.class).setup().get();
        awaitNewLink(first);
        assertEquals(10, next.renderer.getIpd());
        assertEquals(1.2f, next.renderer.getScale(), 0.001f);
    }

    @Test
    public void theTopLeftCornerTogglesTheDiagnostics() throws Exception {
        View overlay = stream.get().findViewById(R.id.overlay);
        View debug = stream.get().findViewById(R.id.ll_debug);

        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0));
        assertEquals(View.GONE, debug.getVisibility());

        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, debug.getVisibility());
        assertEquals(View.GONE, stream.get().findViewById(R.id.label_diagnostic_info).getVisibility());

        debug.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
        assertEquals(View.GONE, debug.getVisibility());

        // Closing the screen ends the thread that refreshes the diagnostics.
        Thread updater = ReflectionHelpers.getField(stream.get(), "debugUpdater");
        ConnectionManager manager = ConnectionManager.getInstance();
        stream.pause().stop().destroy();
        updater.join(3000);
        assertFalse(updater.isAlive());
        // The screen's disconnecting thread also resets the connection before the case ends.
        awaitUntil(() -> ConnectionManager.getInstance() != manager);
    }

    /**
     * Waits until the newest screen's connect thread hands the head tracker a data link other than
     * the given one, so that the thread ends within the case that opened the screen.
     */
    static void awaitNewLink(Connection previous) throws InterruptedException {
        awaitUntil(() -> MotionTracker.GetInstance().connection != previous);
    }

    /** Polls the condition every 50 ms and fails if it does not hold within 10 s. */
    static void awaitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue(i < 200);
            Thread.sleep(50);
        }
    }

    /** The settings button is the overlay's third child, after the two eyes. */
    PopupWindow openSettingsPopup() {
        ((ViewGroup) stream.get().findViewById(R.id.overlay)).getChildAt(2).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** A user's drag: the bar moves, then its listener hears it from the user. */
    static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    static int headRotationNumber(Packet p) {
        assertEquals(68, p.ContentSize);
        float[] headView = new float[16];
        ByteBuffer b = ByteBuffer.wrap(p.Content).order(ByteOrder.LITTLE_ENDIAN);
        b.asFloatBuffer().get(headView);
        assertArrayEquals(new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, headView, 0.0001f);
        return b.getInt(64);
    }

    static int count(Series<?> series) {
        int n = 0;
        for (java.util.Iterator<?> it = series.getValues(series.getLowestValueX(), series.getHighestValueX()); it.hasNext(); it.next())
            n++;
        return n;
    }
}
