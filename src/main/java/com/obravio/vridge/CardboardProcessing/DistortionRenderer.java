/*
 * Renders decoded video for stereo Cardboard viewing. A VideoDecoderThread decodes into a
 * SurfaceTexture-backed RenderSurface, onFrameAvailable flags each new frame, and onNewFrame
 * latches that frame into the external texture before the eyes are drawn. Each eye draws the same
 * mesh, a flat quad or a 10 by 10 semisphere grid, rotated by the transposed head rotation and
 * shifted sideways by ipd. Each eye samples its own half of a side-by-side frame. The mesh is
 * rebuilt on the next onDrawEye after onSurfaceChanged or setScale sets rebuildMesh, and
 * onSurfaceCreated must run first because it creates the surface, program and attribute locations
 * the draw path reads.
 */
package com.obravio.vridge.CardboardProcessing;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;
import com.obravio.common.util.stats.FrameTimings;
import com.obravio.vridge.Connections.ConnectionManager;
import com.obravio.vridge.MotionTracker;
import com.obravio.vridge.VideoDecoderThread;
import com.obravio.vridge.utils.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Stereo renderer that draws the decoded video stream onto a plane or a semisphere for each eye.
 */
public class DistortionRenderer implements CardboardView.StereoRenderer,
        SurfaceTexture.OnFrameAvailableListener {

    /**
     * Clip range passed to eye.getPerspective; the mesh sits about 180 units away (planeDistance),
     * inside this 200 unit far plane.
     */
    private static final float Z_NEAR = 0.1f;
    private static final float Z_FAR = 200.0f;

    /**
     * The camera sits just in front of the origin on +Z and looks at it, so a mesh on -Z is
     * straight ahead.
     */
    private static final float CAMERA_Z = 0.01f;
    /**
     * Set on the thread that delivers SurfaceTexture callbacks and cleared on the GL thread; both
     * accesses lock this renderer.
     */
    private boolean frameAvailable;

    private boolean useTimewarp = false;
    boolean sphere = false;

    private int planePositionParam;
    private int planeModelViewProjectionParam;
    private int textureParamHandle;
    private int planeTexCoordParam;
    private int simpleRenderProgram;
    /**
     * Negative so the mesh lies in front of the camera along -Z; its absolute value is also the
     * semisphere radius.
     */
    private float planeDistance = -180f;

    private float aspectRatio = 0.808f;

    private ShortBuffer drawListBuffer;
    private FloatBuffer planeVerticesBuffer;
    private FloatBuffer planeTextureBuffer;

    /**
     * Multiplies only the flat plane's half-width; the semisphere branch of rebuildMesh ignores
     * it.
     */
    private float scale = 1.0f;

    /**
     * Sideways model offset applied at draw time, -ipd for the left eye and +ipd for the right.
     */
    private int ipd = 0;

    /**
     * Multiplies the 4-component texture coordinate by the SurfaceTexture transform, then halves x
     * and adds texShift, so the left eye reads u in 0..0.5 and the right eye 0.5..1 of a
     * side-by-side frame.
     */
    String vertexShaderCode =
            "uniform mat4 u_MVP;\n" +
                    "uniform mat4 u_TexTransform; \n" +
                    "uniform float texShift; \n" +
                    "attribute vec4 a_Position;\n" +
                    "attribute vec4 a_TexCoord; \n" +
                    "varying vec2 v_TexCoordinate; \n" +
                    "void main() {\n" +
                    " v_TexCoordinate = (u_TexTransform * a_TexCoord).xy; \n" +
                    "v_TexCoordinate.x = (v_TexCoordinate.x / 2.0) + texShift; \n" +
                    "gl_Position = u_MVP * a_Position;\n" +
                    " }";
    /**
     * The external sampler is required because decoded frames are bound as
     * GL_TEXTURE_EXTERNAL_OES.
     */
    String fragmentShaderCode = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 v_TexCoordinate; \n" +
            "uniform samplerExternalOES texture;\n" +
            "void main() {\n" +
            "vec4 color = texture2D(texture, v_TexCoordinate); \n" +

            "    gl_FragColor = color;\n" +
            "}";

    private float[] mHeadView;
    private float[] camera;

    private RenderSurface renderSurface;


    private int drawCount;

    /**
     * Reset to identity on every drawPlane call, so no rotation or offset carries over between
     * eyes.
     */
    private float[] mModelPlane;

    /**
     * Consumed by the next onDrawEye, so the mesh is built from the field of view of whichever eye
     * draws first and reused for the other.
     */
    private boolean rebuildMesh = false;
    float[] forward = new float[3];

    private int newestOrientation = 0;

    private VideoDecoderThread decoderThread;

    private float[] view;
    private float [] modelView;
    private float[] modelViewProjection;
    private float[] videoTextureTransform;


    public DistortionRenderer() {
        decoderThread = new VideoDecoderThread();

        mModelPlane = new float[16];
        mHeadView = new float[16];
        camera = new float[16];

        view = new float[16];
        modelViewProjection = new float[16];
        modelView = new float[16];
        videoTextureTransform = new float[16];


    }

    @Override
    public void onNewFrame(HeadTransform headTransform) {
        Matrix.setLookAtM(camera, 0, 0.0f, 0.0f, CAMERA_Z, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);

        headTransform.getHeadView(mHeadView, 0);

        // updateTexImage must run on the GL thread, so the listener only sets the flag and the
        // latch happens here; the transform is read right after because it belongs to the image
        // just latched.
        synchronized (this) {
            if (frameAvailable) {
                renderSurface.surfaceTexture.updateTexImage();
                renderSurface.surfaceTexture.getTransformMatrix(videoTextureTransform);
                FrameTimings.stamp(FrameTimings.class, null, FrameTimings.RENDERED);
                frameAvailable = false;
            }
        }

        // With timewarp the forward vector comes from the orientation MotionTracker returns for
        // the decoder's newest orientation index instead of the current head pose.
        int newest = decoderThread.NewestDecodedOrientation;

        if (useTimewarp) {
            float[] orient = MotionTracker.GetInstance().GetOrientation(newest);
            forward = MathUtils.GetForwardVector(orient);
        } else {
            forward = MathUtils.GetForwardVector(mHeadView);
        }
    }

    /**
     * Draws a frame for an eye, rebuilding the mesh first if it was invalidated.
     *
     * @param eye The eye to render.
     */
    @Override
    public void onDrawEye(Eye eye) {
        if (rebuildMesh) {
            rebuildMesh(eye);
            rebuildMesh = false;
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Combines this eye's view with the fixed camera; drawPlane multiplies the result by the
        // model matrix.
        Matrix.multiplyMM(view, 0, eye.getEyeView(), 0, camera, 0);

        drawPlane(eye);
    }

    /**
     * Draws the video mesh for the given eye, using the half of the video texture that belongs
     * to that eye.
     *
     * @param eye The eye to render.
     */
    private void drawPlane(Eye eye) {


        Matrix.setIdentityM(mModelPlane, 0);

        float[] head;
        if (useTimewarp) {
            int newest = decoderThread.NewestDecodedOrientation;
            head = MotionTracker.GetInstance().GetOrientation(newest);
        } else {
            head = eye.getEyeView();
        }

        eye.getEyeView();

        // When head is the current eye view, the transposed rotation cancels the view rotation and
        // keeps the mesh in front of the viewer; with timewarp it is placed by the orientation
        // fetched for the newest decoded frame.
        MathUtils.RotateToward(mModelPlane, head);
        // Applied after the rotation, so the offset runs along the mesh's own x axis.
        Matrix.translateM(mModelPlane, 0, eye.getType() == Eye.Type.LEFT ? -ipd : ipd, 0, 0);

        float[] perspective = eye.getPerspective(Z_NEAR, Z_FAR);

        Matrix.multiplyMM(modelView, 0, view, 0, mModelPlane, 0);
        Matrix.multiplyMM(modelViewProjection, 0, perspective, 0, modelView, 0);

        GLES20.glUseProgram(simpleRenderProgram);

        GLES20.glUniformMatrix4fv(planeModelViewProjectionParam, 1, false, modelViewProjection, 0);

        // Texture coordinates carry 4 components (s, t, 0, 1) so the 4x4 u_TexTransform can apply
        // its translation part.
        GLES20.glVertexAttribPointer(planeTexCoordParam, 4, GLES20.GL_FLOAT,
                false, 0, planeTextureBuffer);

        GLES20.glUniform1f(texShiftParam, eye.getType() == Eye.Type.LEFT ? 0.0f : 0.5f);
        GLES20.glVertexAttribPointer(planePositionParam, 3, GLES20.GL_FLOAT, false, 0,
                planeVerticesBuffer);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // Holds the image latched in onNewFrame; unit 0 is used and the sampler uniform keeps its
        // default value of 0.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, renderSurface.texture);

        GLES20.glUniformMatrix4fv(textureTransformHandle, 1, false, videoTextureTransform, 0);

        // drawCount is the index count from setupVertexBuffer: 6 for the plane, or 600 for the 10
        // by 10 grid.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawCount, GLES20.GL_UNSIGNED_SHORT,
                drawListBuffer);


    }

    private int texShiftParam;

    /**
     * Copies the mesh arrays into direct, native-order buffers that GL reads from client memory;
     * each is rewound to position 0 so the draw starts at the first element.
     */
    private void setupVertexBuffer(float[] pos, float[] tex, short[] drawOrder) {

        ByteBuffer bbPlaneVertices = ByteBuffer.allocateDirect(pos.length * 4);
        bbPlaneVertices.order(ByteOrder.nativeOrder());
        planeVerticesBuffer = bbPlaneVertices.asFloatBuffer();
        planeVerticesBuffer.put(pos);
        planeVerticesBuffer.position(0);

        ByteBuffer texturebb = ByteBuffer.allocateDirect(tex.length * 4);
        texturebb.order(ByteOrder.nativeOrder());
        planeTextureBuffer = texturebb.asFloatBuffer();
        planeTextureBuffer.put(tex);
        planeTextureBuffer.position(0);

        ByteBuffer dlb = ByteBuffer.allocateDirect(drawOrder.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawOrder);
        drawListBuffer.position(0);

        drawCount = drawOrder.length;
    }

    @Override
    public void onFinishFrame(Viewport viewport) {

    }

/**
 * Logs the new size and marks the mesh for rebuilding.
 *
 * @param width  The new width, in pixels.
 * @param height The new height, in pixels.
 */
@Override
public void onSurfaceChanged(int width, int height) {
    Logger.d("Distortion", "Surface changed: " + width + "   " + height);

    // The mesh depends on the eye's field of view, so it is rebuilt at the next eye draw, where an
    // Eye is available.
    rebuildMesh = true;
}

/**
 * Creates the render surface, starts the video decoder and sets up the shader program.
 *
 * @param config The EGL configuration used when creating the surface.
 */
@Override
public void onSurfaceCreated(EGLConfig config) {
    Logger.d("CBActivity", "Surface created");

    // After a pause and resume the GL context is new: the decoder of the old surface stops, the
    // old surface is released, and a new decoder draws into the new one.
    if (renderSurface != null) {
        close();
        renderSurface.getSurface().release();
        renderSurface.surfaceTexture.release();
        decoderThread = new VideoDecoderThread();
    }

    renderSurface = new RenderSurface();
    renderSurface.surfaceTexture.setOnFrameAvailableListener(this);

    // The decoder thread is started only if init succeeds.
    if (decoderThread.init(renderSurface.getSurface(), ConnectionManager.getInstance().NALUnits, ConnectionManager.getInstance().ReceivedOrientations))
        decoderThread.start();


    //SHADER INIT
    GLES20.glClearColor(0.1f, 0.7f, 0.1f, 0.5f);

    // loadGLShader throws on a compile failure, so a bad shader aborts surface creation before
    // linking.
    int vertexShader = loadGLShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
    int pixelShader = loadGLShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

    simpleRenderProgram = GLES20.glCreateProgram();
    GLES20.glAttachShader(simpleRenderProgram, vertexShader);
    GLES20.glAttachShader(simpleRenderProgram, pixelShader);
    GLES20.glLinkProgram(simpleRenderProgram);
    GLES20.glUseProgram(simpleRenderProgram);

    planePositionParam = GLES20.glGetAttribLocation(simpleRenderProgram, "a_Position");
    planeTexCoordParam = GLES20.glGetAttribLocation(simpleRenderProgram, "a_TexCoord");

    planeModelViewProjectionParam = GLES20.glGetUniformLocation(
            simpleRenderProgram, "u_MVP");
    textureTransformHandle = GLES20.glGetUniformLocation(simpleRenderProgram, "u_TexTransform");
    texShiftParam = GLES20.glGetUniformLocation(simpleRenderProgram, "texShift");
    textureParamHandle = GLES20.glGetUniformLocation(simpleRenderProgram, "texture");


    // Enabled once here; drawPlane only rebinds the pointers, because setupVertexBuffer may have
    // replaced the buffers.
    GLES20.glEnableVertexAttribArray(planePositionParam);
    GLES20.glEnableVertexAttribArray(planeTexCoordParam);

}

@Override
public void onRendererShutdown() {

    Logger.d("Distortion", "RendererShutdown");

}

/**
 * Builds vertices, indices and texture coordinates for a grid of m by n cells with (m+1) by (n+1)
 * vertices in row-major order, top row first.
 */
private void rebuildMesh(Eye eye) {

    float[] PlaneCoords;

    int m = 10;
    int n = 10;

    if (sphere) {

        // Fov values are in degrees; the horizontal span is twice the wider half-angle, and the
        // vertical span is twice the taller half-angle divided by aspectRatio.
        float span = Math.max(eye.getFov().getLeft(), eye.getFov().getRight()) * 2;
        float spanv = Math.max(eye.getFov().getBottom(), eye.getFov().getTop()) * 2 / aspectRatio;

        PlaneCoords = calculateSemispherePositions(span, spanv, m, n);

    } else {
        float w = Math.max(eye.getFov().getLeft(), eye.getFov().getRight());
        float h = Math.max(eye.getFov().getBottom(), eye.getFov().getTop());

        // Half-width is the tangent of the half-angle times the plane distance: for 40 degrees,
        // 180 * 0.839 ≈ 151, and with scale 1, h = 151 / 0.808 ≈ 187.
        w = (float) (Math.abs(planeDistance) * Math.tan(Math.toRadians(w))) * scale;
        h = w / aspectRatio;

        // The flat quad is one cell of 4 vertices, matching calculatePlanePositions.
        m = 1;
        n = 1;

        PlaneCoords = calculatePlanePositions(w, h, planeDistance);
    }

    // Two triangles per grid cell
    short[] drawList = new short[m * n * 2 * 3];

    int idx = 0;
    for (int i = 0; i < n; i++) {
        for (int j = 0; j < m; j++) {

            // For m = n = 1 the cell gives triangles 0,2,3 and 0,3,1, that is top-left,
            // bottom-left, bottom-right and top-left, bottom-right, top-right.
            drawList[idx++] = (short) ((m + 1) * i + j);
            drawList[idx++] = (short) ((i + 1) * (m + 1) + j);
            drawList[idx++] = (short) ((i + 1) * (m + 1) + j + 1);

            drawList[idx++] = (short) ((m + 1) * i + +j);
            drawList[idx++] = (short) ((i + 1) * (m + 1) + j + 1);
            drawList[idx++] = (short) ((m + 1) * i + j + 1);

        }
    }


    idx = 0;
    // Row 0 is the top vertex row, so it gets t = 1; s goes from 0 to 1 across the row and the
    // shader later halves it per eye.
    float[] textureCoords = new float[(m + 1) * (n + 1) * 4];
    for (int y = 0; y <= n; y++) {
        for (int x = 0; x <= m; x++) {
            textureCoords[idx++] = (float) x / m;
            textureCoords[idx++] = 1 - ((float) y / n);

            textureCoords[idx++] = 0.0f;
            textureCoords[idx++] = 1.0f;

        }
    }

    setupVertexBuffer(PlaneCoords, textureCoords, drawList);

}

/**
 * Places vertices on a sphere of radius |planeDistance| centred at the origin, with theta going
 * from -horizontal/2 to +horizontal/2 and phi from +vertical/2 down to -vertical/2, so the first
 * row is the top one as rebuildMesh expects.
 */
private float[] calculateSemispherePositions(float spanHorizontal, float spanVertical, int m, int n) {

    float[] PlaneCoords = new float[(m + 1) * (n + 1) * 3];

    int idx = 0;

    double horizontal = Math.toRadians(spanHorizontal);
    double vertical = Math.toRadians(spanVertical);

    double deltaLatitude = vertical / n;
    double deltaLongitude = horizontal / m;

    double radius = Math.abs(planeDistance);

    for (int latitudeNumber = 0; latitudeNumber <= n; latitudeNumber++) {
        for (int longitudeNumber = 0; longitudeNumber <= m; longitudeNumber++) {
            double theta = longitudeNumber * deltaLongitude - horizontal / 2;
            double phi = (vertical / 2) - latitudeNumber * deltaLatitude;

            PlaneCoords[idx++] = (float) (radius * Math.cos(phi) * Math.sin(theta)); // x
            PlaneCoords[idx++] = (float) (radius * Math.sin(phi)); // y
            // At theta = phi = 0 the vertex is (0, 0, -radius), straight ahead like the flat
            // plane.
            PlaneCoords[idx++] = (float) (-1 * radius * Math.cos(theta) * Math.cos(phi)); // z
        }
    }

    return PlaneCoords;

}

/**
 * Returns 4 vertices in the order top-left, top-right, bottom-left, bottom-right, which the
 * single-cell index list depends on; w and h are half-extents.
 */
private float[] calculatePlanePositions(float w, float h, float distance) {

    float planeCoords[] = new float[]{
            -w, h, distance,   // top left
            w, h, distance,    // top right
            -w, -h, distance,  // btm left
            w, -h, distance};  // btm right

    return planeCoords;
}

/**
 * Compiles a shader from source.
 *
 * @param type     The type of shader we will be creating.
 * @param code     The raw shader code.
 * @return The shader object handler.
 */
private int loadGLShader(int type, String code) {
    int shader = GLES20.glCreateShader(type);
    GLES20.glShaderSource(shader, code);
    GLES20.glCompileShader(shader);

    // Get the compilation status.
    final int[] compileStatus = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

    // If the compilation failed, delete the shader.
    if (compileStatus[0] == 0) {
        Logger.e("Distort", "Error compiling shader: " + GLES20.glGetShaderInfoLog(shader));
        GLES20.glDeleteShader(shader);
        shader = 0;
    }

    // Also catches glCreateShader returning 0.
    if (shader == 0) {
        throw new RuntimeException("Error creating shader.");
    }

    return shader;
}

private int textureTransformHandle;

@Override
public void onFrameAvailable(SurfaceTexture surfaceTexture) {

    synchronized (this) {
        frameAvailable = true;
    }
}

/**
 * Called from onSurfaceCreated before the old surface is released, so the old decoder is stopped
 * first.
 */
public void close() {
    Logger.w("Renderer", "Interrupted");
    decoderThread.Close();
    decoderThread.interrupt();
}

public void setScale(float value) {
    // Zero becomes 0.1 so the plane cannot collapse; the mesh is rebuilt on the next draw.
    scale = value == 0 ? 0.1f : value;
    rebuildMesh = true;
}

public float getScale() {
    return scale;
}

/**
 * No rebuild is needed, because drawPlane applies ipd as a translation at each draw.
 */
public void setIpd(int value) {
    ipd = value;
}

public int getIpd() {
    return ipd;
}

}
