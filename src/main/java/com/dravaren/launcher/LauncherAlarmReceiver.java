/*
 * Receives broadcasts from the alarm that LauncherDownloaderService names this class for, and asks
 * the marshaller to start that service again if a download is still required, passing the received
 * intent along. A missing package is only printed.
 */
package com.dravaren.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class LauncherAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent,
                                                                      LauncherDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
