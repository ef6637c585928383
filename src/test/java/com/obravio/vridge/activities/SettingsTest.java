/*
 * Tests the settings screen and the screens it opens through the shared preferences file the app
 * reads. It covers the drawer, version label and action bar, logging a changed setting, the
 * licences dialog, and opening diagnostics. It also covers turning the diagnostic log on and off,
 * and uploading the log. The upload check confirms that the e-mail is validated first, that the
 * upload fails while no server listens, and that it succeeds once a local samples server writes
 * uploads to a temporary folder. It also checks the shared settings answer and the help desk.
 * Helpers click preferences directly, fill and confirm the log dialog, and search view trees.
 */
package com.obravio.vridge.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obravio.common.util.AppSettings;
import com.obravio.common.util.DiagnosticLog;
import com.obravio.common.util.PreferenceWriter;
import com.obravio.vridge.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.SamplesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen and the screens it opens: diagnostics with the log and its upload, the shared
 * settings answer, the help desk.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Receives the files uploaded in the log-sending case and is discarded after each case.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    SharedPreferences settings;

    @Before
    public void setUp() {
        // Mode 0 is private mode; the cases read what the screens store in this file.
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("VridgeSettings", 0);
    }

    @Test
    public void settingsOpenWithDrawerAndLogTheChangedValues() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The drawer marks the settings entry, whose identifier is 2.
        assertEquals(2L, activity.drawer.getCurrentSelection());
        assertEquals("ver. 1.0", ((TextView) find(activity.getWindow().getDecorView(), TextView.class, "ver.")).getText().toString());
        assertTrue(activity.getSupportActionBar().isShowing());

        // A logging start time is put in place before the change, so the change lands in the log
        // text checked below.
        PreferenceWriter.putLong(AppSettings.loggingStartKey, 1);
        ((CheckBoxPreference) activity.findPreference("profileHack")).setChecked(true);

        assertTrue(settings.getBoolean("profileHack", false));
        // The logged line gives four values in the order named inside its parentheses, and only
        // the first was turned on.
        assertTrue(DiagnosticLog.getLogText().contains("(profile/bitstream/auto/timing): true / false / false / 0"));
    }

    @Test
    public void licensesShowTheLicencePageAndDiagnosticsOpen() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The licences preference shows a dialog whose WebView loads a bundled asset page.
        click(activity.findPreference("pref_licenses"));
        WebView page = (WebView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class, null);
        assertEquals("file:///android_asset/licenses.html", shadowOf(page).getLastLoadedUrl());

        click(activity.findPreference("perf_diagnostics"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiagnosticActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void diagnosticsTurnLoggingOnAndOff() {
        ActivityController<DiagnosticActivity> diagnostics = Robolectric.buildActivity(DiagnosticActivity.class).setup();
        CheckBox enable = (CheckBox) diagnostics.get().findViewById(R.id.chkDiagnosticEnable);
        // With nothing logged, the file size reads zero.
        assertEquals("0KB", ((TextView) diagnostics.get().findViewById(R.id.txtDiagnosticFileSize)).getText().toString());

        enable.performClick();
        // Turning logging on records a nonzero start time.
        assertNotEquals(0, settings.getLong(AppSettings.loggingStartKey, 0));
        assertTrue(AppSettings.loggingEnabled);
        DiagnosticLog.log("Test", "a line");
        assertTrue(DiagnosticLog.getLogText().contains("Test: a line"));

        enable.performClick();
        // The default of 1 means this passes only if 0 is actually stored, not if the key was
        // removed.
        assertEquals(0, settings.getLong(AppSettings.loggingStartKey, 1));
        DiagnosticLog.log("Test", "another line");
        // With logging off, new lines are not added to the log text.
        assertTrue(!DiagnosticLog.getLogText().contains("another line"));
    }

    @Test
    public void logsGoToTheServerOnlyWithAGoodEmail() throws Exception {
        PreferenceWriter.putLong(AppSettings.loggingStartKey, 1);
        // Reloads the settings so that logging counts as enabled before the screen opens and the
        // line below is logged.
        AppSettings.load();
        DiagnosticLog.log("Test", "what happened");
        DiagnosticActivity activity = Robolectric.buildActivity(DiagnosticActivity.class).setup().get();

        // A malformed address is refused before any upload is tried.
        sendLogs(activity, "not an address", "notes");
        assertEquals("E-mail looks invalid. Canceled.", ShadowToast.getTextOfLatestToast());

        sendLogs(activity, "user@mail.example", "my notes");
        // A valid address, but no server is listening yet, so sending fails with a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can't send the logs"));

        File uploads = folder.getRoot();
        SamplesServer server = new SamplesServer("127.0.0.3", 443, uploads, uploads, new File(System.getProperty("javax.net.ssl.trustStore")), "samples");
        server.start();
        try {
            // A successful upload shows no toast, so earlier toasts are cleared to make null mean
            // success.
            ShadowToast.reset();
            sendLogs(activity, "user@mail.example", "my notes");
            assertNull(ShadowToast.getTextOfLatestToast());
            // The server writes each upload as a file in the folder. This is the first and only
            // one.
            String stored = new String(Files.readAllBytes(uploads.listFiles()[0].toPath()), "UTF-8");
            // The body is form-encoded, so @ becomes %40 and the space becomes +.
            assertTrue(stored.contains("email=user%40mail.example&notes=my+notes&log="));
            assertTrue(stored.contains("what+happened"));
        } finally {
            // Stops the server even when an assertion fails, freeing its port for later cases.
            server.stop();
        }
    }

    @Test
    public void sharedSettingsAnswerWithTheTimingMode() {
        // The timing mode is stored as a string but is expected back as the int 2.
        settings.edit().putString(AppSettings.timingModeKey, "2").commit();
        Activity shared = Robolectric.buildActivity(SharedSettingsActivity.class).setup().get();

        assertEquals(Activity.RESULT_OK, shadowOf(shared).getResultCode());
        assertEquals(2, shadowOf(shared).getResultIntent().getIntExtra(AppSettings.timingModeKey, -1));
        // The activity answers at once and finishes without waiting for the user.
        assertTrue(shared.isFinishing());
    }

    @Test
    public void helpDeskOpens() {
        assertTrue(Robolectric.buildActivity(HelpDeskActivity.class).setup().get().getWindow().getDecorView().isShown());
    }

    /**
     * Opens the send dialog, fills both fields and confirms it. It then runs the main looper so
     * that posted results, such as toasts, are shown before the caller checks them.
     */
    static void sendLogs(DiagnosticActivity activity, String email, String notes) {
        activity.findViewById(R.id.btnSendLogs).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtLogSenderEmail)).setText(email);
        ((EditText) dialog.findViewById(R.id.txtLogSenderNotes)).setText(notes);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Preference preference) {
        // Calls the preference's own click listener directly instead of going through the list
        // view.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /** The first view of the type in the tree, whose text starts with prefix when one is given. */
    static View find(View view, Class<?> type, String prefix) {
        // A prefix is only checked after a cast to TextView, so one may be passed only with a
        // TextView type. The search is depth-first, checking a view before its children.
        if (type.isInstance(view) && (prefix == null || ((TextView) view).getText().toString().startsWith(prefix)))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, prefix);
                if (found != null)
                    return found;
            }
        // Null when neither this view nor any view below it matches.
        return null;
    }
}
