/*
 * Download service for the launcher that names LauncherAlarmReceiver as its alarm receiver and
 * returns a new GoogleExpansionPolicy from each getExpansionPolicy call.
 */
package com.dravaren.launcher;

import android.content.Context;

import com.android.vending.expansion.downloader.IExpansionPolicy;
import com.android.vending.expansion.downloader.impl.DownloaderService;
import com.dravaren.launcher.google.GoogleExpansionPolicy;

public class LauncherDownloaderService extends DownloaderService {
    
    @Override
    public String getAlarmReceiverClassName() { 
    	return LauncherAlarmReceiver.class.getName(); 
    }
    
    @Override
    public IExpansionPolicy getExpansionPolicy(Context context) {
    	return new GoogleExpansionPolicy(context);
    }
}
