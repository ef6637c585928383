/*
 * Thin wrappers around android.util.Log that prefix every tag with "VRidge-" and return Log's
 * result, so all messages share one filterable prefix.
 */
package com.obravio.vridge.utils;

import android.util.Log;

public class Logger {

    public static int d(String tag, String msg)
    {
        return Log.d("VRidge-" + tag, msg);
    }

    public static int i(String tag, String msg)
    {
        return Log.i("VRidge-" + tag, msg);
    }

    public static int w(String tag, String msg)
    {
        return Log.w("VRidge-" + tag, msg);
    }

    public static int v(String tag, String msg)
    {
        return Log.v("VRidge-" + tag, msg);
    }

    public static int e(String tag, String msg)
    {
        return Log.e("VRidge-" + tag, msg);
    }
}
