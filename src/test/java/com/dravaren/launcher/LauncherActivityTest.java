/*
 * Robolectric tests of the launcher. They cover how it starts the game when the expansion file is
 * there, how its download screen works, and how an alarm restarts the download service. StartApp
 * sets up the expansion file and launches LauncherActivity. Its describe renders the status text
 * and the shown views as one string, so each screen state is compared whole. When a list is passed
 * to launch, the messages the launcher sends to the download service collect there, and send uses
 * the first one's replyTo to feed service replies back.
 */
package com.dravaren.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.expansion.downloader.DownloadProgressInfo;
import com.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.android.vending.expansion.downloader.IDownloaderService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * Expected screen once the licence is refused: the status text, then the retry button and
     * error bar as the views shown.
     */
    private static final String UNLICENSED = "Download failed: this copy of the game is not licensed\n"
                                           + "  shown: retry_download_button\n  shown: error_progress_bar\n";

    private final Application   m_Application = RuntimeEnvironment.getApplication();
    private final ShadowLooper  m_Looper      = shadowOf(Looper.getMainLooper());
    /**
     * Filled with the launcher's requests to the download service only in the test that passes it
     * to StartApp.launch; the others pass null.
     */
    private final List<Message> m_Requests    = new ArrayList<Message>();

    @Test
    public void startsTheGameWhenTheExpansionFileIsThere() throws Exception {
        // With -1 the launcher ends on the unlicensed failure screen; with 0 it starts
        // GameActivity and finishes itself.
        StartApp.putMainExpansionFile(-1);
        assertEquals(UNLICENSED, StartApp.describe(StartApp.launch(null).get()));

        StartApp.putMainExpansionFile(0);
        LauncherActivity launcher = StartApp.launch(null).get();
        assertEquals("com.dravaren.game.GameActivity",
                     shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void unlicensedDownloadOffersRetryThatChecksAgain() {
        LauncherActivity launcher = StartApp.launch(null).get();
        assertEquals(UNLICENSED, StartApp.describe(launcher));

        launcher.findViewById(R.id.retry_download_button).performClick();
        // Running just two main-looper tasks after the retry click catches the screen while the
        // licence is being checked, before the refusal arrives.
        m_Looper.runOneTask();
        m_Looper.runOneTask();
        assertEquals("Checking the licence\n  shown: pause_download_button\n  shown: cancel_download_button\n"
                     + "  shown: progress_bar\n", StartApp.describe(launcher));

        // Idling runs the remaining work, and the refusal brings the unlicensed screen back.
        m_Looper.idle();
        assertEquals(UNLICENSED, StartApp.describe(launcher));
    }

    private void send(int what, int state, Object obj) throws Exception {
        // Answers as the service would. The first collected request must carry the client's
        // messenger in replyTo, where onClientUpdated's message puts it. Idling then delivers the
        // reply.
        m_Requests.get(0).replyTo.send(Message.obtain(null, what, state, 0, obj));
        m_Looper.idle();
    }

    private int lastRequest() {
        // what of the newest request; throws when none has been sent.
        return m_Requests.get(m_Requests.size() - 1).what;
    }

    @Test
    public void downloadScreenDrivesTheService() throws Exception {
        LauncherActivity launcher = StartApp.launch(m_Requests).get();
        // State 4 switches the screen to downloading, with pause, cancel and the progress bar
        // shown.
        send(DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, 4, null);
        // 25600 bytes in all with 10240 done must show as a bar of max 100 at 40, and 90000 ms
        // remaining must show as 1:30.
        send(DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, 0, new DownloadProgressInfo(256 * 100, 256 * 40, 90000));
        assertEquals("Downloading the game's resources\n  shown: pause_download_button\n  shown: cancel_download_button\n"
                     + "  shown: progress_bar\n", StartApp.describe(launcher));
        assertEquals("Time remaining: 1:30",
                     ((TextView)launcher.findViewById(R.id.progress_time_remaining)).getText().toString());
        ProgressBar bar = (ProgressBar)launcher.findViewById(R.id.progress_bar);
        assertEquals(100, bar.getMax());
        assertEquals(40, bar.getProgress());

        // Pausing sends the pause request and relabels the button Resume.
        launcher.findViewById(R.id.pause_download_button).performClick();
        m_Looper.idle();
        assertEquals(DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD, lastRequest());
        assertEquals("Resume", ((TextView)launcher.findViewById(R.id.pause_download_button)).getText().toString());

        // Cancelling sends the abort request and leaves the cancelled screen with retry offered.
        launcher.findViewById(R.id.cancel_download_button).performClick();
        m_Looper.idle();
        assertEquals(DownloaderServiceMarshaller.MSG_REQUEST_ABORT_DOWNLOAD, lastRequest());
        assertEquals("Download cancelled\n  shown: retry_download_button\n  shown: progress_bar\n",
                     StartApp.describe(launcher));

        // State 9 raises a dialog. After it is cancelled, a retry click must show a dialog again,
        // and its positive button allows cellular download.
        send(DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, 9, null);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        m_Looper.idle();
        launcher.findViewById(R.id.retry_download_button).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        m_Looper.idle();
        // The flags request comes just before the continue request, so the service already allows
        // cellular download when it is told to go on.
        Message flags = m_Requests.get(m_Requests.size() - 2);
        assertEquals(DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS, flags.what);
        assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, flags.arg1);
        assertEquals(DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD, lastRequest());
    }

    @Test
    public void alarmRestartsTheDownloadService() {
        // The notification intent carried by the alarm must reach the restarted service unchanged.
        PendingIntent notification = PendingIntent.getActivity(m_Application, 0,
                                                               new Intent(m_Application, LauncherActivity.class),
                                                               PendingIntent.FLAG_IMMUTABLE);
        Intent alarm = new Intent().putExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT, notification);
        // The receiver is called directly with an alarm carrying the pending intent under
        // EXTRA_PENDING_INTENT, the key the download service also uses for its alarms.
        new LauncherAlarmReceiver().onReceive(m_Application, alarm);

        Intent started = shadowOf(m_Application).getNextStartedService();
        assertEquals(LauncherDownloaderService.class.getName(), started.getComponent().getClassName());
        assertEquals(notification, started.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT));
    }
}
