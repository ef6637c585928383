/*
 * Stripped-down streaming screen that uses the same layout and DistortionRenderer but no overlay,
 * stored settings or server connection, starting the connection manager's debug discovery instead.
 */
package com.obravio.vridge;

import android.os.Bundle;

import com.google.vrtoolkit.cardboard.CardboardActivity;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.obravio.vridge.CardboardProcessing.DistortionRenderer;
import com.obravio.vridge.Connections.ConnectionManager;
import com.obravio.vridge.utils.Logger;

public class StreamingCardboardActivityDebug extends CardboardActivity
{
    DistortionRenderer renderer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_streaming_cardboard);

        CardboardView cardboardView = (CardboardView) findViewById(R.id.cardboard_view);
        renderer = new DistortionRenderer();
        cardboardView.setRenderer(renderer);
        setCardboardView(cardboardView);

        ConnectionManager.getInstance();
        // The manager's static context is set before discovery begins.
        ConnectionManager.context = getApplicationContext();
        ConnectionManager.getInstance().BeginDebugDiscovery();

        CardboardView view = getCardboardView();

        // These logs run before the two setters below, so they show the values as they were before
        // being changed.
        Logger.d("CBActivity", "VR mode? " + view.getVRMode());
        Logger.d("CBActivity", "Chromatic? " + view.getChromaticAberrationCorrectionEnabled());
        Logger.d("CBActivity", "Distortion correction? " + view.getDistortionCorrectionEnabled());
        Logger.d("CBActivity", "Electronic stabilization? " + view.getElectronicDisplayStabilizationEnabled());
        Logger.d("CBActivity", "Low latency? " + view.getLowLatencyModeEnabled());

        view.setLowLatencyModeEnabled(true);
        view.setElectronicDisplayStabilizationEnabled(true);
    }
}
