package com.obravio.vridge;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.vrtoolkit.cardboard.CardboardView;
import com.obravio.vridge.Connections.IVridgeConnectionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app the way Android runs it, with Robolectric as the phone: the manifest's launcher
 * with its Application, the main looper idled for app.seconds (default 60), the activities it
 * starts run too, and what the screen shows printed whenever it changes. The phone it plays has
 * an H.264 decoder, a rotation-vector sensor that turns slowly, and a 1600x800 landscape screen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w800dp-h400dp-xhdpi", shadows = RealTimeSleep.class)
public class StartApp {
    private String shown = "";

    @Test
    public void run() throws Exception {
        addPhoneHardware();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // app.activity starts another screen, as adb's am start would.
        if (System.getProperty("app.activity") != null)
            launch = new Intent().setClassName(RuntimeEnvironment.getApplication(), System.getProperty("app.activity"));
        // Each state text that the launcher shows, also those that come and go within one step.
        Vridge.VridgeControl.AddConnectionListener(new IVridgeConnectionListener() {
            @Override
            public void NewConnectionState(String cs) {
                System.out.println("STATE " + cs);
            }
        });
        Activity activity = start(launch);
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.seconds", 60);
        float angle = 0;

        while (System.currentTimeMillis() < end) {
            // Robolectric's clock follows the real one; the screen is read after each task.
            long before = System.nanoTime();
            Thread.sleep(20);
            SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + (System.nanoTime() - before) / 1000000);
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                printScreen(activity);
            }

            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                activity = start(next);
                System.out.println("== " + activity.getClass().getSimpleName());
            }

            // The head turns slowly around the vertical axis.
            angle += 0.002f;
            SensorManager sensors = (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
                    .setValues(new float[]{0, (float) Math.sin(angle), 0, (float) Math.cos(angle)})
                    .setTimestamp(System.nanoTime()).build());

            // The GL thread's part: each pass draws one frame.
            View cardboard = activity.findViewById(R.id.cardboard_view);
            if (cardboard instanceof CardboardView && !activity.isFinishing()) {
                // The SurfaceTexture's part: the decoder's newest frame is there to draw.
                if (activity instanceof StreamingCardboardActivity)
                    ((StreamingCardboardActivity) activity).renderer.onFrameAvailable(null);
                ((CardboardView) cardboard).onDrawFrame(null);
            }
            printScreen(activity);
        }
    }

    private void printScreen(Activity activity) {
        String now = screenText(activity.getWindow().getDecorView(), new ArrayList<String>()).toString();
        if (!now.equals(shown))
            System.out.println("SCREEN " + now);
        shown = now;
    }

    private Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        View cardboard = activity.findViewById(R.id.cardboard_view);
        if (cardboard instanceof CardboardView) {
            // The GL thread's part: the surface is created at the screen's size.
            ((CardboardView) cardboard).onSurfaceCreated(null, null);
            ((CardboardView) cardboard).onSurfaceChanged(null, 1600, 800);
            // A tap on the top-left corner shows the diagnostics.
            activity.findViewById(R.id.overlay).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        }
        return activity;
    }

    private static List<String> screenText(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                screenText(((ViewGroup) view).getChildAt(i), texts);
        return texts;
    }

    private static void addPhoneHardware() throws IOException {
        Phone.addDecoder();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Activity.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));

        // app.wifi: the phone's Wi-Fi address in a /24 network, from which it broadcasts.
        if (System.getProperty("app.wifi") != null) {
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.ipAddress = ByteBuffer.wrap(InetAddress.getByName(System.getProperty("app.wifi")).getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
            dhcp.netmask = 0x00FFFFFF;
            shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Activity.WIFI_SERVICE)).setDhcpInfo(dhcp);
        }
    }
}
