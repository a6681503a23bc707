/*
 * Supplies connection options, a secure connection and trusting all certificates, plus a username
 * and password.
 */
package com.android.vending.expansion.downloader;

public interface IExpansionPolicyCredentials {
	public boolean useSecureConnection();
	public boolean trustAllCertificates();
    public String getUsername();
    public String getPassword();
}
