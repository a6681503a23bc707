// Replacement for Google's APK expansion downloader library: the requests that the download service takes.
package com.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    public static final int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    public void requestAbortDownload();
    public void requestPauseDownload();
    public void requestContinueDownload();
    public void setDownloadFlags(int flags);
    public void onClientUpdated(Messenger clientMessenger);
}
