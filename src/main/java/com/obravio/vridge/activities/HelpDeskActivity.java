/*
 * Preference screen that adds nothing to BasePreferenceActivity's own creation.
 */
package com.obravio.vridge.activities;

import android.os.Bundle;

public class HelpDeskActivity extends BasePreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
