/*
 * Full-screen Cardboard activity that shows the stream through a DistortionRenderer shared with a
 * touch overlay. onCreate wires the renderer to both views, applies the stored scale and IPD,
 * registers itself with the control client, and connects to the found server on a background
 * thread, finishing at once if no server is known. A once-a-second thread refreshes the
 * diagnostics text while it is shown, and a tap in the top-left corner toggles it. The activity
 * finishes whenever it pauses, back ends the whole process, and destruction closes the renderer
 * and resets the connection off the UI thread.
 */
package com.obravio.vridge;

import android.accounts.NetworkErrorException;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.vrtoolkit.cardboard.CardboardActivity;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.obravio.vridge.CardboardProcessing.DistortionRenderer;
import com.obravio.vridge.Connections.ConnectionManager;
import com.obravio.vridge.activities.CardboardOverlayView;
import com.obravio.vridge.utils.Diagnostics;
import com.obravio.vridge.utils.Logger;
import com.obravio.vridge.utils.SettingsHelper;

public class StreamingCardboardActivity extends CardboardActivity
{
    private final static String TAG = "CBA";
    DistortionRenderer renderer;

    /**
     * Static handle used by tryFinishingLastActiveInstance; set in each onCreate.
     */
    private static StreamingCardboardActivity lastActiveInstance;
    private CardboardOverlayView overlayView;

    /**
     * Raised in onResume and lowered in onPause and onBackPressed.
     */
    public static boolean IsActivityInForeground = false;

    private TextView txtDebugInfo;
    private boolean backPressed = false;

    private Thread debugUpdater;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Logger.d(TAG, "Creating streaming surfaces");

        lastActiveInstance = this;

        setContentView(R.layout.activity_streaming_cardboard);

        overlayView = (CardboardOverlayView) findViewById(R.id.overlay);

        txtDebugInfo = (TextView) findViewById(R.id.txt_debug);

        CardboardView cardboardView = (CardboardView) findViewById(R.id.cardboard_view);

        // Called only for its side effect; the returned instance is not kept.
        ConnectionManager.getInstance();
        ConnectionManager.context = getApplicationContext();
        Vridge.VridgeControl.setCurrentlyStreamingActivity(this);

        renderer = new DistortionRenderer();

        cardboardView.setRenderer(renderer);

        overlayView.setRenderer(renderer);

        // If reading a setting throws IllegalArgumentException, the renderer keeps its own value
        // for it. The two settings are read independently, so one failing does not skip the other.
        try {
            float scale = SettingsHelper.GetFloat(SettingsHelper.Key_View_Scale);
            renderer.setScale(scale);
        }
        catch(IllegalArgumentException e){}

        try {
            int ipd = SettingsHelper.GetInt(SettingsHelper.Key_View_IPD);
            renderer.setIpd(ipd);
        }catch(IllegalArgumentException ignored){}

        setCardboardView(cardboardView);

        // Connect runs off the UI thread. With no server address found, the activity finishes
        // instead of connecting.
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run() {
                try {

                    if(Vridge.VridgeControl.getFoundServerIp() == null)
                    {
                        StreamingCardboardActivity.this.finish();
                    }
                    else
                    {
                        ConnectionManager.getInstance().Connect(Vridge.VridgeControl.getFoundServerIp());
                    }
                } catch (NetworkErrorException e) {
                    Vridge.VridgeControl.OnDataConnectionCrash();
                    Logger.e(TAG, "Connection crash: " + e.getMessage());
                }
            }
        });

        t.start();

        CardboardView view = getCardboardView();
        view.setSettingsButtonEnabled(false);
        view.setLowLatencyModeEnabled(true);
        view.setElectronicDisplayStabilizationEnabled(true);

        StartDebugUpdater();

        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean result = false;

                // Only a press inside the 100 x 100 pixel square at the top-left corner toggles
                // diagnostics; any other event returns false and is left unconsumed.
                if(event.getX() < 100 && event.getY() < 100 && event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    toggleDiagnostics();
                    result = true;
                }

                return result;
            }
        });

        findViewById(R.id.ll_debug).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean result = false;

                // The panel is touchable only while shown, so any press on it hides the
                // diagnostics again.
                if( event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    toggleDiagnostics();
                    result = true;
                }

                return result;
            }
        });
    }

    /**
     * Flips the global flag and shows either the debug panel or the short label, never both.
     */
    private void toggleDiagnostics() {
        Diagnostics.IsDebugVisible = !Diagnostics.IsDebugVisible;

        if(Diagnostics.IsDebugVisible)
        {
            findViewById(R.id.ll_debug).setVisibility(View.VISIBLE);
            findViewById(R.id.label_diagnostic_info).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.ll_debug).setVisibility(View.GONE);
            findViewById(R.id.label_diagnostic_info).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the counters, then starts a thread that, once a second and only while diagnostics are
     * visible, posts the text update to the UI thread, since the TextView may only be changed
     * there. onDestroy interrupts it.
     */
    private void StartDebugUpdater()
    {
        Diagnostics.reset();

        debugUpdater = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (!Thread.interrupted())
                try
                {
                    Thread.sleep(1000);

                    // Hidden diagnostics skip the update but keep the loop alive, so showing them
                    // again brings fresh text within a second.
                    if( ! Diagnostics.IsDebugVisible)
                        continue;

                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            txtDebugInfo.setText(Diagnostics.getDiagnosticString());
                        }
                    });
                }
                catch (InterruptedException e) {
                    // An interrupt in the sleep clears the flag, so the loop ends here.
                    return;
                }
            }
        });

        debugUpdater.start();
    }

    /**
     * Finishes the last created activity only while it is in the foreground and not already
     * finishing; otherwise does nothing.
     */
    public static void tryFinishingLastActiveInstance()
    {
        if(lastActiveInstance != null && IsActivityInForeground && !lastActiveInstance.isFinishing())
            lastActiveInstance.finish();
    }

    /**
     * Callable from any thread, since the overlay call is posted to the UI thread. Does nothing
     * before onCreate has found the overlay.
     */
    public void showToast(final String msg, final int durationMs)
    {
        if(overlayView != null)
        {
            this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    overlayView.showToast(msg, durationMs);
                }
            });
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        IsActivityInForeground = false;
        backPressed = true;


        // Closes this task's activities; the thread below then resets the connection and kills the
        // process, so nothing of the app keeps running after back.
        finishAffinity();

        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run() {

                ConnectionManager.reset();
                int pid = android.os.Process.myPid();
                android.os.Process.killProcess(pid);
                System.exit(0);

            }
        });

        t.start();

        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cleared so the global flag does not stay set once this screen is gone.
        Diagnostics.IsDebugVisible = false;

        renderer.close();

        if(debugUpdater != null)
            debugUpdater.interrupt();

        // The reset runs on its own thread, so onDestroy does not wait for it.
        Thread disconnector = new Thread(new Runnable()
        {
            public void run()
            {
                ConnectionManager.reset();
            }
        });

        disconnector.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        IsActivityInForeground = true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        IsActivityInForeground = false;
        // Leaving the foreground ends the activity rather than keeping it paused, so coming back
        // needs a new instance.
        if(!isFinishing())
            finish();
    }
}
