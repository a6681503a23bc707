/*
 * Adapts a LicenseChecker to the expansion downloader's policy interface. The licence check is
 * passed to one checker built in the constructor. So is every per-index question about expansion
 * files: how many there are, and each one's URL, name and size. The answers about files are
 * therefore whatever that checker holds. The Context argument is not used, and getCredentials
 * always returns null.
 */
package com.dravaren.launcher.google;

import android.content.Context;

import com.android.vending.expansion.downloader.IExpansionPolicy;
import com.android.vending.expansion.downloader.IExpansionPolicyCredentials;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;

public class GoogleExpansionPolicy implements IExpansionPolicy {
    private final LicenseChecker m_Checker;

    public GoogleExpansionPolicy(Context context) {
        m_Checker = new LicenseChecker();
    }

    @Override
    public void checkAccess(LicenseCheckerCallback callback) {
        m_Checker.checkAccess(callback);
    }

    @Override
    public IExpansionPolicyCredentials getCredentials() {
        return null;
    }

    @Override
    public int getExpansionURLCount() {
        return m_Checker.getExpansionURLCount();
    }

    @Override
    public long getExpansionFileSize(int index) {
        return m_Checker.getExpansionFileSize(index);
    }

    @Override
    public String getExpansionURL(int index) {
        return m_Checker.getExpansionURL(index);
    }

    @Override
    public String getExpansionFileName(int index) {
        return m_Checker.getExpansionFileName(index);
    }
}
