// Replacement for Google's APK expansion downloader library: what the download service tells its client.
package com.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    public void onServiceConnected(Messenger messenger);
    public void onDownloadStateChanged(int newState);
    public void onDownloadProgress(DownloadProgressInfo progress);
}
