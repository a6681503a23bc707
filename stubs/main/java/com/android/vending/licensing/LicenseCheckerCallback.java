// Stand-in for Google Play's licensing library: the answer of a licence check.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
    public void allow();
    public void dontAllow();
}
