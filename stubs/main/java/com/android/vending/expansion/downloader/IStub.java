// Replacement for Google's APK expansion downloader library: the client's connection to the download service.
package com.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    public Messenger getMessenger();
    public void connect(Context context);
    public void disconnect(Context context);
}
