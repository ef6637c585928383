/*
 * Keeps process-wide static counters that other code increments, and turns them into a text
 * report. Each getDiagnosticString call prints every counter with its rate since the previous
 * call, then stores the current values as the new baseline, so the rates depend on how often it is
 * called. reset zeroes the counters and baselines and records a fresh reference time.
 */
package com.obravio.vridge.utils;

public class Diagnostics {

    public static long counterPacketsSent = 0;
    public static long counterPacketsReceived = 0;
    public static long counterFramesLost = 0;
    public static long counterDecoderBusy = 0;
    public static long counterDecodedFrames = 0;
    public static long counterFramesBuffered = 0;
    public static long timeReferencePoint;

    private static long prevCounterPacketsSent = 0;
    private static long prevCounterPacketsReceived = 0;
    private static long prevCounterFramesLost = 0;
    private static long prevCounterDecoderBusy = 0;
    private static long prevCounterDecodedFrames = 0;
    private static long totalCycles = 0;
    private static long prevPrintTime;

    public static boolean IsDebugVisible = false;

    public static String getDiagnosticString() {
        StringBuilder sb = new StringBuilder();

        long now = System.currentTimeMillis();
        // Elapsed milliseconds since the previous report; prevPrintTime starts at 0, so on the
        // first call this is the time since the epoch and every rate comes out near zero.
        long diff = now - prevPrintTime;

        prevPrintTime = System.currentTimeMillis();

        printCounter(sb, "Packets received: ", counterPacketsReceived, prevCounterPacketsReceived, diff);
        sb.append("\n");
        printCounter(sb, "Packets sent: ", counterPacketsSent, prevCounterPacketsSent, diff);
        sb.append("\n");
        printCounter(sb, "Frames lost @ network: ", counterFramesLost, prevCounterFramesLost, diff);
        sb.append("\n");
        printCounter(sb, "Frames lost @ decoder: ", counterDecoderBusy, prevCounterDecoderBusy, diff);
        sb.append("\n");
        printCounter(sb, "Frames decoded: ", counterDecodedFrames, prevCounterDecodedFrames, diff);
        sb.append("\n");
        // The buffered-frame count is printed as a raw value, with no per-second rate and no
        // baseline.
        sb.append(padRight("Frames in queue: ", 28));
        sb.append(counterFramesBuffered);


        // Baselines are updated only after all rows are built, so every rate in one report uses
        // the same interval.
        prevCounterDecodedFrames = counterDecodedFrames;
        prevCounterDecoderBusy = counterDecoderBusy;
        prevCounterFramesLost = counterFramesLost;
        prevCounterPacketsReceived = counterPacketsReceived;
        prevCounterPacketsSent = counterPacketsSent;
        totalCycles++;

        // Logs only every fifth report, for example calls 5, 10 and 15, while still returning the
        // text on every call.
        if (totalCycles % 5 == 0) {
            Logger.d("Diagnostics", sb.toString());
        }

        return sb.toString();
    }

    /**
     * Scales a count change to a per-second figure: 150 packets over 1500 ms gives 150 / 1500 *
     * 1000 = 100.
     */
    private static int perSecond(long counterDiff, long timeDiff) {
        return (int)((float)counterDiff / (float)timeDiff * 1000f);
    }

    /**
     * Writes one row: the name padded to 28 characters, the running total padded to 5, then the
     * rate padded to 5.
     */
    private static void printCounter(StringBuilder sb, String name, long currentCount, long prevCount, long timeDiff) {
        sb.append(padRight(name, 28));
        sb.append(padRight(currentCount, 5));
        sb.append(" | ");
        sb.append(padRight(perSecond(currentCount - prevCount, timeDiff), 5));
        sb.append("/sec");
    }

    public static void reset() {
        timeReferencePoint = System.currentTimeMillis();

        totalCycles = 0;
        counterDecodedFrames = 0;
        prevCounterDecodedFrames = 0;
        counterDecoderBusy = 0;
        prevCounterDecoderBusy = 0;
        counterFramesLost = 0;
        prevCounterFramesLost = 0;
        counterPacketsReceived = 0;
        prevCounterPacketsReceived = 0;
        counterPacketsSent = 0;
        prevCounterPacketsSent = 0;
    }

    /**
     * "%1$-Ns" left-justifies to at least n characters with spaces and never truncates, so a
     * longer value pushes the following columns right.
     */
    public static String padRight(long s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

}
