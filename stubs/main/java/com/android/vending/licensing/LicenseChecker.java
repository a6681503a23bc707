// Stand-in for Google Play's licensing library, whose server can't be reached from here: it refuses every check.
package com.android.vending.licensing;

public class LicenseChecker {
    private final String[] m_URLs      = new String[0];
    private final String[] m_FileNames = new String[0];
    private final long[]   m_FileSizes = new long[0];

    /**
     * Always 0, unlike the server-filled real count.
     */
    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow();
    }

    public int getExpansionURLCount() {
        return m_URLs.length;
    }

    public String getExpansionURL(int index) {
        return m_URLs[index];
    }

    public String getExpansionFileName(int index) {
        return m_FileNames[index];
    }

    public long getExpansionFileSize(int index) {
        return m_FileSizes[index];
    }
}
