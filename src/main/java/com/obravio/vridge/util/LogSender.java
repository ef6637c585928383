/*
 * Posts the diagnostic log as a URL-encoded form with three fields, email, notes and log. The work
 * runs on a new thread that the caller joins, so sendLogs returns only after the server has
 * answered or the request has failed. The thread hands its outcome back through a one-element
 * array.
 */
package com.obravio.vridge.util;

import android.app.Activity;

import com.obravio.common.util.DiagnosticLog;
import com.obravio.vridge.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads the diagnostic log with the user's e-mail and notes to the address in R.string.log_upload_url.
 */
public class LogSender {

    /**
     * Sends off the UI thread and waits for the answer. Returns null when the server took the log,
     * else a message for the user.
     */
    public static String sendLogs(Activity activity, final String email, final String notes) {
        final String uploadUrl = activity.getString(R.string.log_upload_url);
        // This stays null on success, because the sender thread writes a message only on failure.
        // join makes that write visible to this thread.
        final String[] result = new String[1];

        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The whole log is read into memory and encoded into the form; a log that
                    // can't be read is sent as an empty field.
                    String form = "email=" + URLEncoder.encode(email, "UTF-8")
                            + "&notes=" + URLEncoder.encode(notes, "UTF-8")
                            + "&log=" + URLEncoder.encode(DiagnosticLog.getLogText(), "UTF-8");

                    HttpURLConnection connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(form.getBytes("UTF-8"));
                    }
                    // getResponseCode waits for the answer. Any code other than 200, including
                    // other 2xx codes, is reported as a refusal.
                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK)
                        result[0] = "The server refused the logs (HTTP " + code + ").";
                } catch (IOException e) {
                    result[0] = "Can't send the logs: " + e.getMessage();
                }
            }
        });
        sender.start();

        try {
            sender.join();
        } catch (InterruptedException e) {
            // An interrupted wait returns at once, while the sender thread may go on and still
            // finish the upload.
            return "Sending the logs was interrupted.";
        }
        return result[0];
    }
}
