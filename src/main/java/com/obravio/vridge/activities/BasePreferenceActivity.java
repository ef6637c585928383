/*
 * Routes a PreferenceActivity's lifecycle and content view through an AppCompatDelegate, so
 * AppCompat's toolbar and action bar work on a screen that is not an AppCompatActivity.
 * getDelegate makes the delegate on first use, and every method here then shares it.
 */
package com.obravio.vridge.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.LayoutRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;

/**
 * A PreferenceActivity that carries an AppCompat delegate, for the toolbar and AppCompat theme.
 */
public class BasePreferenceActivity extends PreferenceActivity {
    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory has to be installed before super.onCreate inflates anything; otherwise
        // AppCompat widgets are not substituted.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Layouts go to the delegate only, so PreferenceActivity's own setContentView is never
        // called from here.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    private AppCompatDelegate getDelegate() {
        // The null callback means the delegate reports to no AppCompatCallback.
        if (delegate == null)
            delegate = AppCompatDelegate.create(this, null);
        return delegate;
    }
}
