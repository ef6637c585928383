package com.obravio.vridge.activities;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

/**
 * A screen that DrawerHelper puts a drawer on.
 */
public interface ActivityHost {
    Toolbar setupToolbar();

    ViewGroup createDrawerFooter();

    Activity getHostActivity();
}
