package com.obravio.vridge.util;

import com.obravio.vridge.Vridge;

import java.io.File;
import java.util.Locale;

/**
 * Downloaded diagnostic videos, kept in one folder of the app's storage.
 */
public class VideoStorage {

    public static File getFolder() {
        File folder = new File(Vridge.Context.getFilesDir(), "videos");
        folder.mkdirs();
        return folder;
    }

    public static File getFile(String name) {
        return new File(getFolder(), name);
    }

    public static void clear() {
        for (File file : getFolder().listFiles())
            file.delete();
    }

    public static long getUsedSpace() {
        long size = 0;
        for (File file : getFolder().listFiles())
            size += file.length();
        return size;
    }

    /**
     * A size with one decimal and its unit, in steps of 1000 (si) or 1024: 1536 gives "1.5 KiB".
     */
    public static String formatSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}
