/*
 * Decodes an H.264 stream of NAL units taken from a shared queue and renders each frame straight
 * to a Surface. init creates and configures the decoder and must be called before start; run then
 * picks a callback-driven path on Lollipop and later or a polling loop on older systems. In the
 * callback path, free input buffer indexes arrive on a queue, the loop pairs each with the next
 * unit while dropping units when the queue runs ahead, and each output frame takes an orientation
 * number from a second queue and prunes MotionTracker's stored poses. GetSupportedSettings
 * separately probes the device decoder once and caches the result.
 */
package com.obravio.vridge;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.util.Pair;
import android.util.Range;
import android.view.Surface;
import android.view.WindowManager;

import com.obravio.common.util.stats.FrameTimings;
import com.obravio.vridge.utils.Diagnostics;
import com.obravio.vridge.utils.Logger;
import com.obravio.vridge.utils.VideoSettings;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class VideoDecoderThread extends Thread
{
    private MediaCodec mDecoder;
    private MediaFormat format;
    private Surface surface;

    /**
     * Only taken from and trimmed here; whatever produces the units adds to this same queue.
     */
    public LinkedBlockingQueue<byte[]> NALUnits;
    volatile boolean isWorking = true;

    int currentapiVersion;

    private volatile boolean eosReceived;

    /**
     * Shared by all instances; filled on the first GetSupportedSettings call and never refreshed.
     */
    private static VideoSettings decodingCapabilities = null;

    private ConcurrentLinkedQueue<Integer> receivedOrientations;

    /**
     * Orientation number paired with the latest rendered frame, or 0 when none was queued.
     */
    public int NewestDecodedOrientation;


    /**
     * Clears any units already queued and creates a decoder configured for the Surface. Returns
     * false if creation or configuration throws IllegalStateException or IOException; other
     * exceptions propagate.
     */
    public boolean init(Surface surface,
                        LinkedBlockingQueue<byte[]> nalUnits,
                        ConcurrentLinkedQueue<Integer> receivedOrientations)
    {
        this.receivedOrientations = receivedOrientations;

        currentapiVersion = Build.VERSION.SDK_INT;

        NALUnits = nalUnits;
        eosReceived = false;

        NALUnits.clear();
		
        try {
            mDecoder = MediaCodec.createDecoderByType("video/avc");
            format = MediaFormat.createVideoFormat("video/avc", 640, 480); //Example values, must be updated with correct ones
            this.surface = surface;
            mDecoder.configure(format, surface, null, 0);
        }
		catch(IllegalStateException e)
		{
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public void run()
    {
        Logger.d("Decoder", "Starting decoder thread");

        if(currentapiVersion >= Build.VERSION_CODES.LOLLIPOP)
        {
            AsyncDecoder();
        }
        else
        {
            DecoderPreLollipop();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void AsyncDecoder()
    {
        final LinkedBlockingQueue<Integer> availableBuffers = new LinkedBlockingQueue<Integer>();

        // A callback takes effect only when set before configure, so the codec is configured again
        // after it.
        mDecoder.reset();
        mDecoder.setCallback(new MediaCodec.Callback()
        {
            @Override
            public void onInputBufferAvailable (MediaCodec codec, int index)
            {
                availableBuffers.add(index);
            }

            @Override
            public void onOutputBufferAvailable (MediaCodec codec, int index,
                                          MediaCodec.BufferInfo info)
            {
                // Takes numbers until only one is left for the next frame. Example: with 5, 6, 7,
                // 8 queued, 5, 6 and 7 are polled in turn, this frame gets 7 and 8 stays queued.
                Integer orientationId = receivedOrientations.poll();

                while(receivedOrientations.size() > 1)
                {
                    orientationId = receivedOrientations.poll();
                }

                // Since packet numbers start at 1, pruning with 0 removes nothing.
                NewestDecodedOrientation = orientationId != null ? orientationId : 0;
                // Head views older than the newest decoded frame's are no longer looked up.
                MotionTracker.GetInstance().RemoveOlderThan(NewestDecodedOrientation);

                // info.presentationTimeUs carries back the value EnqueueFrame gave
                // queueInputBuffer, the same value used in its DECODER_INPUT stamp.
                FrameTimings.stamp(info.presentationTimeUs, FrameTimings.class, FrameTimings.DECODED);

                codec.releaseOutputBuffer(index, true);

                Diagnostics.counterDecodedFrames++;

            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e)
            {
                e.printStackTrace();
            }

            @Override
            public void onOutputFormatChanged (MediaCodec codec, MediaFormat format)
            {
                Logger.d("Decoder", "New resolution: " + format.getInteger(MediaFormat.KEY_WIDTH) + " " + format.getInteger(MediaFormat.KEY_HEIGHT));
            }
        });
        mDecoder.configure(format, surface, null, 0);

        mDecoder.start();

        // Cumulative: it rises on each qualifying pass and drops back to 0 only when a flush
        // happens.
        long lagCounter = 0;

        long framesTotal = 0;

        while (isWorking)
        {
            framesTotal++;

            try
            {
                // The 10-second limit means isWorking is checked at least that often.
                Integer buffer = availableBuffers.poll(10, TimeUnit.SECONDS);

                if (buffer != null)
                {
                    Diagnostics.counterFramesBuffered = NALUnits.size();

                    // The first 200 passes are ignored; after that, each pass that finds more than
                    // 3 queued units counts once.
                    if(NALUnits.size() > 3 && framesTotal > 200)
                        lagCounter++;

                    // On the 61st counted pass, the oldest units are dropped until 2 remain.
                    // Example: 5 queued leaves 2 after three polls.
                    if(lagCounter > 60)
                    {
                        lagCounter = 0;

                        while(NALUnits.size() >= 3)
                        {
                            Diagnostics.counterDecoderBusy++;
                            NALUnits.poll();
                        }

                        Logger.d("avc", "Flushing queue. Lag detected.");
                    }

                    // A hard cap, independent of the lag count: more than 6 queued units are cut
                    // back to 6 by dropping the oldest.
                    while (NALUnits.size() > 6)
                    {
                        Diagnostics.counterDecoderBusy++;
                        NALUnits.poll();
                    }

                    byte[] unit = NALUnits.poll(10, TimeUnit.SECONDS);
                    FrameTimings.stamp(unit, unit, FrameTimings.DEQUEUED);

                    if(unit != null && unit.length > 0)
                    {
                        EnqueueFrame(buffer, unit);
                    }
                    else
                    {
                        // A null or empty unit, including a poll that timed out, hands the buffer
                        // index back for a later pass.
                        availableBuffers.put(buffer);
                    }
                }
            }
            catch (InterruptedException ex)
            {
                // Waits in 100 ms steps until some input buffer is free or Close was called, then
                // the loop resumes.
                while(availableBuffers.size() == 0 && isWorking)
                {
                    SystemClock.sleep(100);
                }
            }
        }

        Logger.d("Decoder", "Stopped...");

        // Stop and release may throw if the codec has already failed; that is only logged.
        try
        {
            mDecoder.stop();
            mDecoder.release();
        }
        catch(Exception e)
        {
            Logger.w("Decoder", "Cant stop decoder. Probably already killed");
        }
    }

    /**
     * Copies the unit into the given input buffer and queues it with a presentation time computed
     * from System.nanoTime. Any exception goes to the control client's decoder crash handler
     * instead of ending the loop.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void EnqueueFrame(int bufferIndex, byte[] unit)
    {
        try
        {
            if (unit == null)
            {
                Logger.d("Decoder", "WTF? Size: " + NALUnits.size());
                return;
            }

            //Fill these buffers
            ByteBuffer inputBuffer = mDecoder.getInputBuffer(bufferIndex);

            int size = unit.length;
            inputBuffer.put(unit);

            long presentationTime = System.nanoTime() * 1000L;
            mDecoder.queueInputBuffer(bufferIndex, 0, size, presentationTime, 0);
            FrameTimings.stamp(unit, presentationTime, FrameTimings.DECODER_INPUT);

        }
        catch(Exception x)
        {
            Vridge.VridgeControl.OnDecoderCrash(x);
        }
    }

    /**
     * Synchronous path: each pass feeds at most one unit and drains at most one output, every
     * dequeue waiting up to 10 ms, until Close sets eosReceived or the decoder reports end of
     * stream.
     */
    private void DecoderPreLollipop()
    {
        mDecoder.start();

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            boolean isInput = true;

            ByteBuffer[] inputBuffers = mDecoder.getInputBuffers();
            mDecoder.getOutputBuffers();

            // A unit that found no free input buffer is kept for the next pass.
            byte[] unit = null;
            while (!eosReceived) {

                try {
                    if (unit == null)
                        unit = NALUnits.poll(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Without a unit, no output is drained on this pass either; the loop goes back to
                // waiting.
                if (!isInput || unit == null)
                    continue;

                /*Start of Input*/
                int inputIndex = mDecoder.dequeueInputBuffer(10_000);

                if (inputIndex >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[inputIndex];

                    //Fill input buffer with valid data
                    int size = unit.length;
                    inputBuffer.clear();
                    inputBuffer.put(unit);

                    mDecoder.queueInputBuffer(inputIndex, 0, size, System.nanoTime() * 1000L, 0);
                    unit = null;
                }
                /*End of Input*/


                /*Start of OutPut*/
                int outIndex = mDecoder.dequeueOutputBuffer(info, 10_000);

                switch (outIndex) {
                    case MediaCodec.INFO_TRY_AGAIN_LATER:

                        break;

                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        mDecoder.getOutputBuffers();
                        break;

                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        break;

                    // A non-negative index is a decoded frame, released with rendering to the
                    // Surface.
                    default:
                        mDecoder.releaseOutputBuffer(outIndex, true);
                        break;
                }

                // All decoded frames have been rendered, we can stop playing
                // now
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }

        Logger.d("Decoder", "Stopped...");

        mDecoder.stop();
        mDecoder.release();
    }

    /**
     * Only sets the flags; the running loop notices at its next check, which can take as long as a
     * 10-second queue wait, and then stops and releases the decoder itself.
     */
    public void Close()
    {
        eosReceived = true;
        isWorking = false;
    }

    /**
     * Returns the cached result after the first call, even one made when no decoder could be
     * created. Screen sides are taken as long and short, so orientation does not matter. Two
     * passes over the candidates, largest first, pick the first that fits the screen, is accepted
     * by the decoder and reaches at least 50 fps (60 fields) or 29 fps (30 fields); if none
     * qualifies, those fields keep their initial values. Example: a 2560 x 1440 screen tries 1920
     * x 1080 first, while a 1280 x 720 screen starts at 1280 x 720.
     */
    public static VideoSettings GetSupportedSettings(Context context)
    {
        VideoSettings result;

        if(decodingCapabilities != null)
            return decodingCapabilities;


        List<Pair<Integer,Integer>> resolutionsToCheckFor = new LinkedList<Pair<Integer,Integer>>();

        resolutionsToCheckFor.add(new Pair<Integer, Integer>(1920, 1080));
        resolutionsToCheckFor.add(new Pair<Integer, Integer>(1664, 936));
        resolutionsToCheckFor.add(new Pair<Integer, Integer>(1408, 792));
        resolutionsToCheckFor.add(new Pair<Integer, Integer>(1280, 720));
        resolutionsToCheckFor.add(new Pair<Integer, Integer>(1024, 576));

        result = new VideoSettings();

        MediaCodec videoCodec = null;

        try
        {
            videoCodec = MediaCodec.createDecoderByType("video/avc");
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        Point displaySize = new Point();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealSize(displaySize);

        int screenWidth = Math.max(displaySize.x, displaySize.y);
        int screenHeight = Math.min(displaySize.x, displaySize.y);

        if(videoCodec != null)
        {
            MediaCodecInfo.VideoCapabilities capabilities = videoCodec.getCodecInfo().getCapabilitiesForType("video/avc").getVideoCapabilities();

            if(capabilities != null)
            {
                // Recorded whether or not any resolution qualifies.
                result.MaximumBitrate = capabilities.getBitrateRange().getUpper();

                for (Pair<Integer,Integer> res : resolutionsToCheckFor)
                {
                    // Discard resolutions higher than screen resolution, or that the decoder can't play;

                    if(res.first > screenWidth || res.second > screenHeight || !capabilities.isSizeSupported(res.first, res.second))
                        continue;

                    Range<Double> framerates = capabilities.getSupportedFrameRatesFor(res.first, res.second);

                    if(framerates.getUpper() >= 50)
                    {
                        result.Width60 = res.first;
                        result.Height60 = res.second;

                        break;
                    }
                }

                for (Pair<Integer,Integer> res : resolutionsToCheckFor)
                {
                    // Discard resolutions higher than screen resolution, or that the decoder can't play;

                    if(res.first > screenWidth || res.second > screenHeight || !capabilities.isSizeSupported(res.first, res.second))
                        continue;

                    Range<Double> framerates = capabilities.getSupportedFrameRatesFor(res.first, res.second);

                    if(framerates.getUpper() >= 29)
                    {
                        result.Width30 = res.first;
                        result.Height30 = res.second;

                        break;
                    }
                }
            }

            videoCodec.release();
        }

        decodingCapabilities = result;

        return result;
    }
}
