/*
 * Tests the diagnostic videos screen against a local samples server that serves a temporary
 * folder. The index names two samples, but only one file exists. The first case downloads the
 * existing sample, checks the space label, opens it with a viewer and clears it. The second case
 * taps the missing sample and checks that it stays undownloaded. Each wait polls with short sleeps
 * while draining the main looper, because results arrive from background work.
 */
package com.obravio.vridge.activities;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.obravio.vridge.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.SamplesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The diagnostic videos against the samples server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticVideosTest {
    /**
     * A new folder is made for each case and removed after it, so downloads and index files do not
     * carry over.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    SamplesServer server;

    @Before
    public void setUp() throws Exception {
        File samples = folder.getRoot();
        // CRLF after the first name and LF after the second, so both line endings are parsed.
        // two.mp4 is never written, which makes it the missing sample.
        Files.write(new File(samples, "INDEX.TXT").toPath(), "one.mp4\r\ntwo.mp4\n".getBytes("UTF-8"));
        // 1536 bytes is exactly 1.5 KiB, the figure the space label must show.
        Files.write(new File(samples, "one.mp4").toPath(), new byte[1536]);
        // The same folder is given for both folder arguments. The trust store comes from the JVM's
        // own javax.net.ssl.trustStore setting.
        server = new SamplesServer("127.0.0.3", 443, samples, samples, new File(System.getProperty("javax.net.ssl.trustStore")), "samples");
        server.start();
    }

    @After
    public void tearDown() {
        // Stopping the server frees its port for the next case.
        server.stop();
    }

    @Test
    public void downloadsASampleOnTapPlaysItOnTheNextAndClears() throws Exception {
        DiagnosticVideos activity = Robolectric.buildActivity(DiagnosticVideos.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listDiagnosticVideos);
        waitFor(list, 2);
        assertEquals("one.mp4", rowText(list, 0, R.id.diagnostic_video_header));
        assertEquals("Tap to download", rowText(list, 1, R.id.diagnostic_video_label));

        // Tapping a row that is not yet downloaded starts its download.
        list.performItemClick(null, 0, 0);
        TextView spaceInUse = (TextView) activity.findViewById(R.id.txtSpaceInUse);
        // The space label stays empty until the download finishes. This waits up to 100 × 50 ms,
        // that is 5 seconds.
        for (int i = 0; i < 100 && spaceInUse.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Ready to test", rowText(list, 0, R.id.diagnostic_video_label));
        assertEquals("1.5 KiB in use", spaceInUse.getText().toString());

        // The same row, now downloaded, is played rather than downloaded again.
        list.performItemClick(null, 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The sample is handed out through a content URI with a read grant, which lets another app
        // open it.
        assertEquals("content", play.getData().getScheme());
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        activity.findViewById(R.id.btnDiagnosticClear).performClick();
        assertEquals("", spaceInUse.getText().toString());
    }

    @Test
    public void aMissingSampleStaysToDownload() throws Exception {
        DiagnosticVideos activity = Robolectric.buildActivity(DiagnosticVideos.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listDiagnosticVideos);
        waitFor(list, 2);

        list.performItemClick(null, 1, 1);
        // A failed download changes nothing visible, so this just idles for a fixed second before
        // checking.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Tap to download", rowText(list, 1, R.id.diagnostic_video_label));
        assertEquals("", ((TextView) activity.findViewById(R.id.txtSpaceInUse)).getText().toString());
    }

    static void waitFor(ListView list, int rows) throws InterruptedException {
        // The adapter can still be null before the index has loaded.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() < rows); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, list.getAdapter().getCount());
    }

    static String rowText(ListView list, int position, int id) {
        // A null convertView makes getView build a fresh row, so the text reflects the current
        // state.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
