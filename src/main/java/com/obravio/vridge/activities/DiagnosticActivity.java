/*
 * Shows the diagnostic logging screen: a toggle for logging, the current log size, a dialog to
 * e-mail the logs and a preview of the log text. onCreate wires the two click handlers once.
 * onResume reloads AppSettings and rebuilds the checkbox state and its listener on every return to
 * the screen. The checkbox listener writes a start time through PreferenceWriter and then reloads
 * AppSettings, so the static settings fields and the stored preference stay in step.
 */
package com.obravio.vridge.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obravio.common.BuildFlags;
import com.obravio.common.util.AppSettings;
import com.obravio.common.util.DiagnosticLog;
import com.obravio.common.util.PreferenceWriter;
import com.obravio.vridge.R;
import com.obravio.vridge.util.LogSender;

import java.util.Date;

public class DiagnosticActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_diagnostic);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// DiagnosticLog is initialised before any handler below can read the log text or size.
		DiagnosticLog.init();

		// Builds a fresh send dialog on each tap, so the e-mail and notes fields always start from
		// the layout's defaults.
		findViewById(R.id.btnSendLogs).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.dialog_logsender, null);

				final EditText emailInput = ((EditText) view.findViewById(R.id.txtLogSenderEmail));
				final EditText notesInput = ((EditText) view.findViewById(R.id.txtLogSenderNotes));
				AlertDialog.Builder builder = new AlertDialog.Builder(DiagnosticActivity.this);
				builder.setView(view);

				builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

						// A non-matching address returns early with a toast; the dialog still
						// closes, because AlertDialog buttons dismiss it after their handler runs.
						if (Patterns.EMAIL_ADDRESS.matcher(emailInput.getText().toString()).matches() == false) {
							Toast.makeText(getApplicationContext(), "E-mail looks invalid. Canceled.", Toast.LENGTH_LONG).show();
							return;
						}

						// sendLogs reports failure through its return value: null shows nothing,
						// and any other string is shown to the user as a long toast.
						String errMessage = LogSender.sendLogs(DiagnosticActivity.this, emailInput.getText().toString(), notesInput.getText().toString());
						if (errMessage != null) {
							Toast.makeText(DiagnosticActivity.this, errMessage, Toast.LENGTH_LONG).show();
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

		findViewById(R.id.txtDiagnosticPreview).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.dialog_webview, null);
				WebView webView = ((WebView) view);
				webView.getSettings().setUseWideViewPort(true);
				webView.getSettings().setDefaultFixedFontSize(9);

				// The log is loaded as plain text with no base URL, so it is shown verbatim rather
				// than parsed as HTML; the wide viewport and 9-point fixed font above keep long
				// lines readable.
				webView.loadDataWithBaseURL(null, DiagnosticLog.getLogText(), "text/plain", "UTF-8", null);
				new AlertDialog.Builder(DiagnosticActivity.this).setTitle("Log preview").setView(webView).setPositiveButton(android.R.string.ok, null).show();

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Settings are reloaded so the checkbox reflects the stored value even if it changed
			// while this screen was paused.
			AppSettings.load();

			// Integer division truncates, so the size is treated as bytes and rounded down: 1500
			// shows "1KB" and anything under 1024 shows "0KB".
			String fsize = String.valueOf(DiagnosticLog.getLogSize() / 1024) + "KB";
			((TextView) findViewById(R.id.txtDiagnosticFileSize)).setText(fsize);

			// When this flag is set, the checkbox is forced on and disabled and no listener is
			// attached, so the stored logging preference is never changed from this screen.
			if (BuildFlags.android4Testing) {
				((CheckBox) findViewById(R.id.chkDiagnosticEnable)).setChecked(true);
				findViewById(R.id.chkDiagnosticEnable).setEnabled(false);
				((TextView) findViewById(R.id.txtDiagnosticEnableinfo))
						.setText("Android 4 testing requires logging to be enabled. Please send reports after trying SteamVR with at least 3 different timing modes.");
			} else {
				// The listener from an earlier resume is taken off before the saved state is restored.
				((CheckBox) findViewById(R.id.chkDiagnosticEnable)).setOnCheckedChangeListener(null);
				((CheckBox) findViewById(R.id.chkDiagnosticEnable)).setChecked(AppSettings.loggingEnabled);
				((CheckBox) findViewById(R.id.chkDiagnosticEnable)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// stores the time logging was enabled, or 0 when disabled
						long loggingStart = 0;
						if (isChecked)
							loggingStart = new Date().getTime();

						// Writes the value under loggingStartKey, then reloads so the static
						// AppSettings fields match what was just written.
						PreferenceWriter.putLong(AppSettings.loggingStartKey, loggingStart);
						AppSettings.load();
					}
				});
			}
		} catch (Exception ex) {
			// Any failure in the block is logged and reported in the size label; the checkbox
			// keeps whatever state it reached before the exception.
			DiagnosticLog.logException(ex);
			((TextView) findViewById(R.id.txtDiagnosticFileSize)).setText("Error: can't access logs");
		}

	}
}
