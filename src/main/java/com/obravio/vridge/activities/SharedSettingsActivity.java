/*
 * Has no UI: it loads AppSettings, returns the current timing mode to the caller as a result extra
 * keyed by timingModeKey, and finishes at once.
 */
package com.obravio.vridge.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.obravio.common.util.AppSettings;

public class SharedSettingsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loading first ensures the returned timing mode matches what is stored.
		AppSettings.load();
		Intent intent = new Intent();
		intent.putExtra(AppSettings.timingModeKey, AppSettings.timingMode);
		setResult(RESULT_OK, intent);
		finish();

	}

}
