// Replacement for Google's APK expansion downloader library: names, places and texts of the expansion files.
package com.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
    public static String getExpansionAPKFileName(Context context, boolean isMain, int version) {
        return (isMain ? "main." : "patch.") + version + "." + context.getPackageName() + ".obb";
    }

    public static String getSaveFilePath(Context context) {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + context.getPackageName();
    }

    public static boolean doesFileExist(Context context, String fileName, long fileSize, boolean deleteOnMismatch) {
        File file = new File(getSaveFilePath(context), fileName);
        if (file.exists()) {
            if (file.length() == fileSize) {
                return true;
            }

            if (deleteOnMismatch) {
                file.delete();
            }
        }

        return false;
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
        case 2:
            return R.string.state_fetching_url;
        case 4:
            return R.string.state_downloading;
        case 5:
            return R.string.state_completed;
        case 6:
            return R.string.state_paused_network_unavailable;
        case 7:
            return R.string.state_paused_by_request;
        case 9:
            return R.string.state_paused_need_cellular_permission;
        case 15:
            return R.string.state_failed_unlicensed;
        case 18:
            return R.string.state_failed_canceled;
        default:
            return R.string.state_idle;
        }
    }

    public static String getTimeRemaining(long ms) {
        // Gives unpadded minutes and seconds at any length, so 90000 ms gives 1:30; the library
        // switches to hours and minutes past one hour.
        return String.format("%d:%02d", ms / 60000, ms / 1000 % 60);
    }
}
