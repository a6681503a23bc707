// Replacement for Google's APK expansion downloader library: the service that checks the licence, downloads the
// missing expansion files and reports its state to the client.
package com.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.android.vending.expansion.downloader.DownloadProgressInfo;
import com.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.android.vending.expansion.downloader.Helpers;
import com.android.vending.expansion.downloader.IDownloaderService;
import com.android.vending.expansion.downloader.IExpansionPolicy;
import com.android.vending.licensing.LicenseCheckerCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Unlike the library's service, this stub reports state and progress only to the client messenger
 * set by onClientUpdated, shows no notification and keeps no download database.
 */
public abstract class DownloaderService extends Service implements IDownloaderService {
    private static final long RETRY_DELAY = 60 * 1000;

    private final Messenger m_Messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DownloaderServiceMarshaller.MSG_REQUEST_ABORT_DOWNLOAD:
                requestAbortDownload();
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                requestPauseDownload();
                break;
            case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                setDownloadFlags(msg.arg1);
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                requestContinueDownload();
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                onClientUpdated(msg.replyTo);
                break;
            }
        }
    });

    private volatile Messenger m_Client   = null;
    private volatile Thread    m_Download = null;
    private volatile int       m_State    = 1;
    private volatile int       m_Flags    = 0;
    private boolean            m_Licensed = false;
    private PendingIntent      m_PendingIntent;
    private IExpansionPolicy   m_Policy;

    public abstract String getAlarmReceiverClassName();

    /**
     * Replaces the library's getPublicKey and getSALT, from which the library builds its own
     * licence policy; here the subclass supplies the whole policy.
     */
    public abstract IExpansionPolicy getExpansionPolicy(Context context);

    @Override
    public IBinder onBind(Intent intent) {
        return m_Messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            m_PendingIntent = intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
        }

        m_Policy = getExpansionPolicy(this);
        checkLicense();
        return START_NOT_STICKY;
    }

    private void checkLicense() {
        reportState(2);
        m_Policy.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow() {
                m_Licensed = true;
                startDownload();
            }

            @Override
            public void dontAllow() {
                reportState(15);
            }
        });
    }

    private synchronized void startDownload() {
        if (m_Download != null) {
            return;
        }

        ConnectivityManager connectivity = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo         network      = connectivity.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            waitForNetwork();
        } else if (network.getType() == ConnectivityManager.TYPE_MOBILE &&
                   (m_Flags & FLAGS_DOWNLOAD_OVER_CELLULAR) == 0) {
            reportState(9);
        } else {
            m_Download = new Thread(new Runnable() {
                @Override
                public void run() {
                    download();
                }
            });
            m_Download.start();
        }
    }

    private void download() {
        Thread current  = Thread.currentThread();
        long   total    = 0;
        long   progress = 0;
        long   started  = System.currentTimeMillis();

        for (int i = 0; i < m_Policy.getExpansionURLCount(); i++) {
            if (!Helpers.doesFileExist(this, m_Policy.getExpansionFileName(i), m_Policy.getExpansionFileSize(i), true)) {
                total += m_Policy.getExpansionFileSize(i);
            }
        }

        reportState(4);
        try {
            for (int i = 0; i < m_Policy.getExpansionURLCount(); i++) {
                String fileName = m_Policy.getExpansionFileName(i);
                if (Helpers.doesFileExist(this, fileName, m_Policy.getExpansionFileSize(i), false)) {
                    continue;
                }

                File file = new File(Helpers.getSaveFilePath(this), fileName);
                file.getParentFile().mkdirs();

                InputStream  input  = new URL(m_Policy.getExpansionURL(i)).openStream();
                // Each missing file is written again from its first byte, whereas the library can
                // resume a partly downloaded file.
                OutputStream output = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[4096];
                    int    bytesRead;
                    while ((bytesRead = input.read(buffer)) != -1) {
                        if (m_Download != current) {
                            return;
                        }

                        output.write(buffer, 0, bytesRead);
                        progress += bytesRead;

                        long elapsed = System.currentTimeMillis() - started;
                        send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS,
                                            new DownloadProgressInfo(total, progress,
                                                                     elapsed * (total - progress) / progress)));
                    }
                } finally {
                    input.close();
                    output.close();
                }
            }

            m_Download = null;
            reportState(5);
        } catch (IOException e) {
            if (m_Download == current) {
                m_Download = null;
                waitForNetwork();
            }
        }
    }

    private void waitForNetwork() {
        reportState(6);

        Intent alarm = new Intent();
        alarm.setClassName(this, getAlarmReceiverClassName());
        alarm.putExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT, m_PendingIntent);

        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY,
                         PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private void reportState(int state) {
        m_State = state;
        send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
    }

    private void send(Message message) {
        Messenger client = m_Client;
        if (client != null) {
            try {
                client.send(message);
            } catch (RemoteException e) {
                m_Client = null;
            }
        }
    }

    @Override
    public void requestAbortDownload() {
        m_Download = null;
        reportState(18);
        stopSelf();
    }

    @Override
    public void requestPauseDownload() {
        m_Download = null;
        reportState(7);
    }

    @Override
    public void requestContinueDownload() {
        if (m_Licensed) {
            startDownload();
        } else {
            checkLicense();
        }
    }

    @Override
    public void setDownloadFlags(int flags) {
        m_Flags = flags;
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        m_Client = clientMessenger;
        reportState(m_State);
    }
}
