// A plain stand-in for the Cardboard SDK's CardboardView, which no registry serves: a GLSurfaceView
// that drives a StereoRenderer with the head tracker's pose and draws a left and a right eye on the
// two halves of the surface.
package com.google.vrtoolkit.cardboard;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.google.vrtoolkit.cardboard.sensors.HeadTracker;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CardboardView extends GLSurfaceView implements GLSurfaceView.Renderer {

    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);

        void onDrawEye(Eye eye);

        void onFinishFrame(Viewport viewport);

        void onSurfaceChanged(int width, int height);

        void onSurfaceCreated(EGLConfig config);

        void onRendererShutdown();
    }

    private StereoRenderer renderer;
    private final HeadTracker headTracker;
    private final HeadTransform headTransform = new HeadTransform();
    private final Eye leftEye = new Eye(Eye.Type.LEFT);
    private final Eye rightEye = new Eye(Eye.Type.RIGHT);
    private final Viewport viewport = new Viewport();
    private int width, height;

    private boolean vrMode = true;
    private boolean settingsButtonEnabled = true;
    private boolean lowLatencyMode;
    private boolean electronicDisplayStabilization;

    public CardboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headTracker = HeadTracker.createFromContext(context);
    }

    public void setRenderer(StereoRenderer renderer) {
        this.renderer = renderer;
        setEGLContextClientVersion(2);
        super.setRenderer(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        headTracker.startTracking();
    }

    @Override
    public void onPause() {
        headTracker.stopTracking();
        super.onPause();
    }

    @Override
    protected void onDetachedFromWindow() {
        renderer.onRendererShutdown();
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        renderer.onSurfaceCreated(config);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        renderer.onSurfaceChanged(width / 2, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        headTracker.getLastHeadView(headTransform.headView, 0);
        renderer.onNewFrame(headTransform);
        drawEye(leftEye, 0);
        drawEye(rightEye, width / 2);
        viewport.setViewport(0, 0, width, height);
        renderer.onFinishFrame(viewport);
    }

    private void drawEye(Eye eye, int x) {
        eye.getViewport().setViewport(x, 0, width / 2, height);
        GLES20.glViewport(x, 0, width / 2, height);
        eye.setHeadView(headTransform.headView, x == 0 ? 1 : -1);
        renderer.onDrawEye(eye);
    }

    /**
     * Always true, unlike the SDK, where setVRModeEnabled can turn VR mode off.
     */
    public boolean getVRMode() {
        return vrMode;
    }

    /**
     * Only stores the flag; unlike the SDK, this stub shows no settings button.
     */
    public void setSettingsButtonEnabled(boolean enabled) {
        settingsButtonEnabled = enabled;
    }

    public boolean getChromaticAberrationCorrectionEnabled() {
        return false;
    }

    /**
     * Fixed false: each eye goes unwarped into its half of the surface, unlike the SDK, which
     * corrects lens distortion by default.
     */
    public boolean getDistortionCorrectionEnabled() {
        return false;
    }

    public void setLowLatencyModeEnabled(boolean enabled) {
        lowLatencyMode = enabled;
    }

    public boolean getLowLatencyModeEnabled() {
        return lowLatencyMode;
    }

    public void setElectronicDisplayStabilizationEnabled(boolean enabled) {
        electronicDisplayStabilization = enabled;
    }

    public boolean getElectronicDisplayStabilizationEnabled() {
        return electronicDisplayStabilization;
    }
}
