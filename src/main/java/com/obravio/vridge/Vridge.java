/*
 * Sets up shared static state when the application starts, before any activity runs: the app
 * context, settings storage, the default Calligraphy font, the control client and the connection
 * manager's context.
 */
package com.obravio.vridge;

import android.app.Application;
import android.content.Context;

import com.obravio.vridge.Connections.ConnectionManager;
import com.obravio.vridge.Connections.VridgeControlClient;
import com.obravio.vridge.utils.SettingsHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class Vridge extends Application
{
    public static Context Context;

    public static VridgeControlClient VridgeControl;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Published statically so code without a Context of its own can reach the application one.
        Context = getApplicationContext();

        SettingsHelper.InitContext(Context);

        CalligraphyConfig.initDefault("fonts/Oswald-Regular.ttf");

        VridgeControl = new VridgeControlClient(this);
        ConnectionManager.context = getApplicationContext();
    }
}
