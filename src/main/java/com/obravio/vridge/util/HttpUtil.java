package com.obravio.vridge.util;

import com.obravio.vridge.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Blocking downloads; call them off the UI thread.
 */
public class HttpUtil {

    /** The body at url as UTF-8 text, or an empty string when it can't be had. */
    public static String downloadString(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return readString(in);
        } catch (IOException e) {
            Logger.e("HttpUtil", "Can't download " + url + ": " + e.getMessage());
            return "";
        }
    }

    public static void download(String url, OutputStream out) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            copy(in, out);
        }
    }

    public static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
    }
}
