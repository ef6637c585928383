// A plain stand-in for the Cardboard SDK's UiUtils, which no registry serves: opens the viewer
// setup of a Cardboard app, or says that none is installed.
package com.google.vr.cardboard;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class UiUtils {
    public static final String ACTION_VIEWER_SETUP = "com.google.vrtoolkit.cardboard.CONFIGURE";

    public static void launchOrInstallCardboard(Context context, boolean confirm) {
        try {
            context.startActivity(new Intent(ACTION_VIEWER_SETUP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No Cardboard app is installed to set up the viewer.", Toast.LENGTH_LONG).show();
        }
    }
}
