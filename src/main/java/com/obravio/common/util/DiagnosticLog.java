/*
 * Keeps one append-only text file, diagnostic.log in the app's files folder, which every method
 * reaches through getLogFile. log adds one dated line per call, and only while
 * AppSettings.loggingEnabled holds, so nothing is written until AppSettings.load has read a
 * nonzero start time. logException sends a whole stack trace through log. getLogText and
 * getLogSize read the same file back, giving an empty string or zero when it is missing.
 */
package com.obravio.common.util;

import com.obravio.vridge.Vridge;
import com.obravio.vridge.util.HttpUtil;
import com.obravio.vridge.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * A text log in the app's files folder, written while AppSettings.loggingEnabled is on.
 */
public class DiagnosticLog {

    private static File getLogFile() {
        return new File(Vridge.Context.getFilesDir(), "diagnostic.log");
    }

    /** Creates the log file if there is none yet. */
    public static void init() {
        try {
            getLogFile().createNewFile();
        } catch (IOException e) {
            Logger.e("DiagnosticLog", "Can't create the log: " + e.getMessage());
        }
    }

    /**
     * Synchronized so that lines from several threads don't mix. Each call opens the file in
     * append mode and closes it again, so no handle stays open between calls.
     */
    public static synchronized void log(String tag, String msg) {
        if (!AppSettings.loggingEnabled)
            return;

        try (FileWriter writer = new FileWriter(getLogFile(), true)) {
            writer.write(new Date() + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Logger.e("DiagnosticLog", "Can't write the log: " + e.getMessage());
        }
    }

    public static void logException(Exception ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        // The multi-line trace becomes a single entry under the tag Exception, and like any entry
        // it is dropped while logging is off.
        log("Exception", trace.toString());
    }

    public static String getLogText() {
        try (FileInputStream in = new FileInputStream(getLogFile())) {
            return HttpUtil.readString(in);
        } catch (IOException e) {
            return "";
        }
    }

    public static long getLogSize() {
        return getLogFile().length();
    }
}
