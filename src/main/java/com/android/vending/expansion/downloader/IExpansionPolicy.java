/*
 * Declares what a download service asks of an expansion policy: an access check that reports to a
 * licensing callback, connection credentials, and the count plus per-index URL, file name and size
 * of the expansion files.
 */
package com.android.vending.expansion.downloader;

import com.android.vending.licensing.LicenseCheckerCallback;

public interface IExpansionPolicy {
    public void checkAccess(LicenseCheckerCallback callback);
    public IExpansionPolicyCredentials getCredentials();
    public int getExpansionURLCount ();
    public long getExpansionFileSize (int index);
    public String getExpansionURL (int index);
    public String getExpansionFileName (int index);
}
