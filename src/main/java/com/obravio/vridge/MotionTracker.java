/*
 * Streams the phone's head pose over the connection and keeps each sent pose under a packet number
 * for later lookup. StartTracking launches one background thread that repeatedly reads a 4x4
 * head-view matrix from the Cardboard HeadTracker, sends it as a numbered HeadRotation packet, and
 * files a copy under that number. GetOrientation looks a pose up by number, and RemoveOlderThan,
 * called as frames are decoded, prunes older ones. Stop ends the loop, after which the thread
 * stops and drops the tracker.
 */
package com.obravio.vridge;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.google.vrtoolkit.cardboard.sensors.HeadTracker;
import com.obravio.vridge.Connections.Connection;
import com.obravio.vridge.Connections.Packet;
import com.obravio.vridge.Connections.PacketType;
import com.obravio.vridge.utils.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.ConcurrentHashMap;

public class MotionTracker
{
    private MotionTracker(){}

    private static MotionTracker instance;

    private static HeadTracker trackerInstance = null;
    private static String TAG = "MotionTracker";

    /**
     * Volatile so the tracking thread sees the write made by Stop; while it is set, StartTracking
     * does nothing.
     */
    public volatile boolean isRunning;

    Connection connection;
    Context context;

    TrackingThread trackingThread;

    /**
     * Starts at 1, so looking up or pruning with 0 never matches a stored pose.
     */
    int packetNumber = 1;

    /**
     * Starts gyroscope tracking. Streams the data via connection.
     * @param connection
     * @param context
     */
    public void StartTracking(Connection connection, Context context)
    {
        if(isRunning)
            return;

        this.connection = connection;
        this.context = context;
        isRunning = true;
        trackingThread = new TrackingThread();
        trackingThread.start();
    }

    public static MotionTracker GetInstance()
    {
        if(instance == null)
            instance = new MotionTracker();

        return instance;
    }

    public float[] newestOrientation = new float[16];

    /**
     * Concurrent because the tracking thread adds entries while the decoder callback prunes them.
     */
    ConcurrentHashMap<Integer, float[]> trackingData = new ConcurrentHashMap<Integer, float[]>();

    /**
     * Falls back to the newest pose when the number was never stored or has already been pruned.
     */
    public float[] GetOrientation(int number)
    {
        return trackingData.containsKey(number) ? trackingData.get(number) : newestOrientation;
    }

    class TrackingThread extends Thread
    {

        @Override
        public void run()
        {
            // Kept in a static field so ResetTracking can reach it from other threads.
            trackerInstance = HeadTracker.createFromContext(context);
            trackerInstance.setGyroBiasEstimationEnabled(true);

            trackerInstance.startTracking();

            float[] headView = new float[16];

            Logger.d(TAG, "Starting motion tracker.");

            while(isRunning)
            {
                trackerInstance.getLastHeadView(headView, 0);
                // A copy, so readers of newestOrientation never see the next pass overwrite it.
                newestOrientation = headView.clone();

                byte[] headViewBytes = encodeAndStore(headView);

                Packet p = new Packet();

                p.Type = PacketType.HeadRotation;
                p.ContentSize = headViewBytes.length;
                p.Content = headViewBytes;

                connection.Send(p);

                SystemClock.sleep(13);
            }

            // Clearing the field makes later ResetTracking calls do nothing.
            trackerInstance.stopTracking();
            trackerInstance = null;
        }

        /**
         * Returns 68 bytes for a 16-float matrix: the floats little-endian at bytes 0-63, then the
         * packet number at 64-67. The stored copy and the bytes use the same number, which
         * advances only afterwards.
         */
        private byte[] encodeAndStore(float[] floatArray)
        {
            byte[] byteArray = new byte[floatArray.length * 4 + 4];  // 4 bytes per float

            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN);


            // The float view takes the buffer's byte order at the moment it is created, so the
            // order has to be set first.
            FloatBuffer floatBuf = byteBuf.asFloatBuffer();
            floatBuf.put(floatArray);                 // Read floats into byte array.

            float[] toStore = new float[16];
            System.arraycopy(floatArray, 0, toStore, 0, 16);
            trackingData.put(packetNumber, toStore);

            System.arraycopy(toBytes(packetNumber++), 0, byteArray, floatArray.length*4, 4);

            return byteArray;
        }

        /**
         * Low byte first, matching the floats. Example: 258 (0x102) gives 02 01 00 00.
         */
        byte[] toBytes(int i)
        {
            byte[] result = new byte[4];

            result[3] = (byte) (i >> 24);
            result[2] = (byte) (i >> 16);
            result[1] = (byte) (i >> 8);
            result[0] = (byte) (i);

            return result;
        }

    }

    public void ResetTracking()
    {
        if(trackerInstance != null)
        {
            trackerInstance.resetTracker();
            Log.d(TAG, "Tracking reseted");
        }
    }

    public void Stop()
    {
        // Only signals; the thread finishes its current pass before it stops the tracker.
        isRunning = false;
    }

    /**
     * Works on a copy of the keys, and entries at or above the number stay. Example: keys 3, 4 and
     * 5 with number 5 leave only 5.
     */
    public void RemoveOlderThan(int number)
    {
        synchronized (this)
        {
            Integer[] keys = trackingData.keySet().toArray(new Integer[trackingData.size()]);

            for (int k : keys)
            {
                if(k < number)
                {
                    trackingData.remove(k);
                }
            }
        }
    }
}
