/*
 * Settings screen backed by the "VridgeSettings" preferences, with a navigation drawer, a license
 * viewer and a link to the diagnostic screen. As ActivityHost it supplies the toolbar, the drawer
 * footer with the app version, and itself to the drawer helper. Any preference change reloads
 * AppSettings and logs the active hack and timing values.
 */
package com.obravio.vridge.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.obravio.common.BuildFlags;
import com.obravio.common.util.AppSettings;
import com.obravio.common.util.DiagnosticLog;
import com.obravio.vridge.R;

public class SettingsActivity extends BasePreferenceActivity implements ActivityHost {
	/**
	 * Created in onCreate and needed by onPostResume, so that must run first.
	 */
	Drawer drawer;
	SharedPreferences.OnSharedPreferenceChangeListener settingsListener;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// Repeated on each resume so the drawer indicator and the selected entry are restored
		// whenever the screen returns.
		drawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
		IDrawerItem item = drawer.getDrawerItem(2L);
		drawer.setSelection(item);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		// Passes this activity, as ActivityHost, to the drawer helper with the screen title.
		drawer = DrawerHelper.createDrawer(this, "Settings");

		// The file name must be set before the preference XML is inflated, so the screen reads and
		// writes VridgeSettings.
		getPreferenceManager().setSharedPreferencesName("VridgeSettings");
		// The same file name as the preference manager, so this listener sees changes made on this
		// screen.
		final SharedPreferences settings = getSharedPreferences("VridgeSettings", Context.MODE_PRIVATE);
		addPreferencesFromResource(R.xml.pref_streamhacks);

		// The preferences hold their listeners weakly, so this screen keeps the reference.
		settingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				// Logs the changed AppSettings fields on every change, whatever key changed.
				AppSettings.load();
				DiagnosticLog.log("Settings",
						"Active hacks: (profile/bitstream/auto/timing): " + AppSettings.profileHack + " / " + AppSettings.bitstreamHack + " / " + AppSettings.autoHack + " / "
								+ AppSettings.timingMode);

			}
		};
		// Registration happens once per onCreate, and the field holds the listener for the
		// activity's life.
		settings.registerOnSharedPreferenceChangeListener(settingsListener);

		Preference licensePreference = findPreference("pref_licenses");
		licensePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.dialog_webview, null);
				WebView webView = ((WebView) view);

				// Loads the license page bundled in the app's assets rather than from the network.
				webView.loadUrl("file:///android_asset/licenses.html");
				new AlertDialog.Builder(SettingsActivity.this).setTitle("Licenses").setView(webView).setPositiveButton(android.R.string.ok, null).show();
				// Returning true marks the click as handled, so the preference's default handling
				// does not run.
				return true;
			}

		});

		// When the flag is set, the legacy decoder preference is removed from the screen and
		// cannot be changed here.
		if (BuildFlags.hideLegacyDecoder) {
			Preference legacyDecoder = findPreference("DecoderyLegacy");
			getPreferenceScreen().removePreference(legacyDecoder);
		}

		findPreference("perf_diagnostics").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SettingsActivity.this, DiagnosticActivity.class);
				startActivity(intent);
				return true;
			}
		});
	}

	@Override
	public Toolbar setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		// The toolbar becomes the action bar with a title but no home or up button, leaving
		// navigation to the drawer.
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);

		return toolbar;
	}

	@Override
	public ViewGroup createDrawerFooter() {
		ViewGroup footerView = (ViewGroup) getLayoutInflater().inflate(R.layout.drawer_footer, null);
		TextView versionLabel = (TextView) footerView.findViewById(R.id.label_version);

		try {
			PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
			// If the package lookup fails, the label keeps the text from the layout.
			versionLabel.setText("ver. " + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}

		return footerView;
	}

	@Override
	public Activity getHostActivity() {
		return this;
	}
}
