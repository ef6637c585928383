package com.obravio.common.util.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-frame timings of the streaming pipeline. Each stage stamps the frame under the object that
 * carries it there; a frame that is dropped on the way is never completed and leaves no row.
 */
public class FrameTimings {
    public static final int FIRST_DATAGRAM = 0;
    public static final int REASSEMBLED = 1;
    public static final int QUEUED = 2;
    public static final int DEQUEUED = 3;
    public static final int DECODER_INPUT = 4;
    public static final int DECODED = 5;
    public static final int RENDERED = 6;

    private static final List<long[]> timings = Collections.synchronizedList(new ArrayList<long[]>());

    // Stamps of frames on their way, by the object that now carries them; the oldest are dropped.
    private static final Map<Object, long[]> pending = new LinkedHashMap<Object, long[]>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Object, long[]> eldest) {
            return size() > 64;
        }
    };

    /**
     * Stamps the frame carried by frame at this stage, after which next carries it. The first
     * stage starts a frame; the last one records its row.
     */
    public static synchronized void stamp(Object frame, Object next, int stage) {
        long[] stamps = stage == FIRST_DATAGRAM ? new long[RENDERED + 1] : pending.remove(frame);
        if (stamps == null)
            return;

        stamps[stage] = System.nanoTime();
        if (stage < RENDERED) {
            pending.put(next, stamps);
            return;
        }

        // In microseconds: transfer, waiting in the NAL queue, waiting for a decoder input
        // buffer, decoding, awaiting render.
        timings.add(new long[]{
                (stamps[REASSEMBLED] - stamps[FIRST_DATAGRAM]) / 1000,
                (stamps[DEQUEUED] - stamps[QUEUED]) / 1000,
                (stamps[DECODER_INPUT] - stamps[DEQUEUED]) / 1000,
                (stamps[DECODED] - stamps[DECODER_INPUT]) / 1000,
                (stamps[RENDERED] - stamps[DECODED]) / 1000});
    }

    public static List<long[]> getTimings() {
        return timings;
    }
}
