// Replacement for Google's APK expansion downloader library: the progress of a download.
package com.android.vending.expansion.downloader;

/**
 * Unlike the library class, this one is not Parcelable and has no current speed.
 */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining) {
        mOverallTotal    = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining   = timeRemaining;
    }
}
