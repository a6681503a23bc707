// Plays Android's part for a new user: launches LauncherActivity, starts and binds the download service it asks
// for, and prints the screen; then puts the expansion file in place, launches again and starts the game activity.
// Run it with: mvn test -Dtest=StartApp
package com.dravaren.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.GooglePlayBillingService;
import com.android.vending.expansion.downloader.Helpers;
import com.dravaren.game.ShadowGooglePlayStore;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    // Launches LauncherActivity; when requests is not null, each request to the download service is also kept there.
    public static ActivityController<LauncherActivity> launch(final List<Message> requests) {
        Application application = RuntimeEnvironment.getApplication();
        Intent      launch      = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class, launch).create();

        // Robolectric only records the service the launcher asks to start; this builds, starts and
        // binds it by hand, where Android would do so itself.
        Intent service = shadowOf(application).getNextStartedService();
        if (service != null) {
            final IBinder binder = Robolectric.buildService(LauncherDownloaderService.class, service)
                .create().startCommand(0, 1).get().onBind(service);
            Messenger recorder = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    requests.add(Message.obtain(msg));
                    try {
                        new Messenger(binder).send(Message.obtain(msg));
                    } catch (RemoteException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            // Later binds to the download service get the recorder's binder when requests is
            // given, which copies each message before passing it on, rather than the service's own
            // binder.
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(application, LauncherDownloaderService.class),
                new ComponentName(application, LauncherDownloaderService.class),
                requests == null ? binder : recorder.getBinder());
        }

        launcher.start().resume().visible();
        // Robolectric's main looper runs posted work only when idled, unlike a device's, which
        // runs it unprompted.
        shadowOf(Looper.getMainLooper()).idle();
        return launcher;
    }

    public static String describe(Activity activity) {
        StringBuilder screen = new StringBuilder();
        screen.append(((TextView)activity.findViewById(R.id.status_text)).getText()).append("\n");
        int[] views = { R.id.pause_download_button, R.id.cancel_download_button, R.id.retry_download_button,
                        R.id.progress_bar, R.id.pause_progress_bar, R.id.error_progress_bar };
        for (int id : views) {
            View view = activity.findViewById(id);
            if (view.isShown()) {
                screen.append("  shown: ").append(activity.getResources().getResourceEntryName(id)).append("\n");
            }
        }
        return screen.toString();
    }

    // Puts the main expansion file that game.json names where Helpers looks for it, sizeChange bytes off its size.
    public static void putMainExpansionFile(long sizeChange) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        JSONObject  game        = new JSONObject(new String(application.getAssets().open("game.json").readAllBytes()));
        File        file        = new File(Helpers.getSaveFilePath(application),
                                            Helpers.getExpansionAPKFileName(application, true, game.getInt("obb_main_version")));
        file.getParentFile().mkdirs();
        // Only the length is set, to obb_main_size plus sizeChange; no content is written.
        try (RandomAccessFile obb = new RandomAccessFile(file, "rw")) {
            obb.setLength(game.getLong("obb_main_size") + sizeChange);
        }
    }

    @Test
    public void start() throws Exception {
        System.out.println("== Download screen ==\n" + describe(launch(null).get()));

        putMainExpansionFile(0);
        LauncherActivity launcher = launch(null).get();
        Intent           started  = shadowOf(launcher).getNextStartedActivity();
        new GooglePlayBillingService("premium").register();
        Activity gameActivity = Robolectric.buildActivity(
            Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== Game ==\nlauncher finished: " + launcher.isFinishing() + "\nstarted: "
                           + gameActivity.getClass().getName() + "\nstore reported: " + ShadowGooglePlayStore.NOTIFICATIONS);
    }
}
