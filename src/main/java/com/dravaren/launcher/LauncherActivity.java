/*
 * Starting screen that checks whether the expansion files listed in the game.json asset are
 * already on the device. If they are, if the download service reports that no download is
 * required, or if the check throws, it starts the game activity named in its manifest meta-data
 * and finishes. Otherwise it builds a download screen and a client stub, which is connected in
 * onResume and disconnected in onStop. The stub also relays pause, cancel and retry presses to the
 * remote service. State reports from the service decide which buttons, dashboard and progress bar
 * are visible, and state 5 launches the game.
 */
package com.dravaren.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.expansion.downloader.DownloadProgressInfo;
import com.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.android.vending.expansion.downloader.Helpers;
import com.android.vending.expansion.downloader.IDownloaderClient;
import com.android.vending.expansion.downloader.IDownloaderService;
import com.android.vending.expansion.downloader.IStub;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActivity extends Activity implements IDownloaderClient {
    private static final String LOG_TAG = "AMGameLauncher";

    private ProgressBar   m_ProgressBar;
    private ProgressBar   m_PauseProgressBar;
    private ProgressBar   m_ErrorProgressBar;
    private TextView      m_StatusText;
    private TextView      m_TimeRemaining;
    private View          m_Dashboard;
    private View          m_RetryDashboard;
    private Button        m_PauseButton;
    private Button        m_CancelButton;
    private Button        m_RetryButton;

    /**
     * Last state applied by onDownloadStateChanged. It starts at 0, so the first reported nonzero
     * state is always applied. The retry button reads it to choose between the cellular dialog and
     * continuing.
     */
    private int           m_State;
    /**
     * Mirrors the pause button label: true means the button currently offers to resume.
     */
    private boolean       m_StatePaused;

    /**
     * Proxy to the download service, set in onServiceConnected; the click handlers and dialog
     * buttons call it directly.
     */
    private IDownloaderService m_RemoteService;
    /**
     * Created only on the download path; onResume and onStop skip it when null, which is the case
     * when the game launches straight away.
     */
    private IStub              m_DownloaderClientStub;
    /**
     * Non-null while the cellular dialog is open; every dialog button and cancel resets it, so
     * showCellAlert can open a fresh dialog next time.
     */
    private AlertDialog        m_CellAlertDialog = null;

    /**
     * Keeps m_StatePaused and the button label in step; a paused download shows the resume text,
     * because pressing the button then resumes.
     */
    private void setButtonPausedState(boolean paused) {
        m_StatePaused = paused;

        int stringResourceID = paused ? R.string.text_button_resume : R.string.text_button_pause;
        m_PauseButton.setText(stringResourceID);
    }

    /**
     * Reads the stream to its end in 4096-byte chunks, decoding each chunk with the platform
     * default charset, and returns the joined text; the stream is not closed here.
     */
    private String readInputStream(InputStream inputStream) throws IOException {
        StringBuffer stream = new StringBuffer();
        byte[]       buffer = new byte[4096];

        while (true) {
            int bytesRead = inputStream.read(buffer);
            if (bytesRead == -1) {
                break;
            }

            stream.append(new String(buffer, 0, bytesRead));
        }

        return stream.toString();
    }

    /**
     * One expansion file entry: main or patch, its version, and the size it must have on disk.
     */
    private static class ExpansionFile {
        public final boolean IsMain;
        public final int     FileVersion;
        public final long    FileSize;

        ExpansionFile(boolean isMain, int fileVersion, long fileSize) {
            IsMain      = isMain;
            FileVersion = fileVersion;
            FileSize    = fileSize;
        }
    }

    /**
     * Builds the list from the game.json asset, adding a main entry only if obb_main_version and
     * obb_main_size are both positive, and a patch entry likewise, so the array holds zero, one or
     * two files. Missing keys read as 0 and drop the entry; for example, main version 3 with no
     * size yields no main file. Sizes are read with optInt, so they are limited to the int range.
     * Read and parse failures are rethrown as a plain Exception whose message onCreate logs.
     */
    private ExpansionFile[] getExpansionFiles() throws Exception {
        try {
            String     jsonSource = readInputStream(getAssets().open("game.json"));
            JSONObject gameConfig = new JSONObject(jsonSource);

            int mainFileVersion  = gameConfig.optInt("obb_main_version", 0);
            int mainFileSize     = gameConfig.optInt("obb_main_size", 0);
            int patchFileVersion = gameConfig.optInt("obb_patch_version", 0);
            int patchFileSize    = gameConfig.optInt("obb_patch_size", 0);

            List<ExpansionFile> files = new ArrayList<ExpansionFile>();

            if (mainFileVersion > 0 && mainFileSize > 0) {
                files.add(new ExpansionFile(true, mainFileVersion, mainFileSize));
            }

            if (patchFileVersion > 0 && patchFileSize > 0) {
                files.add(new ExpansionFile(false, patchFileVersion, patchFileSize));
            }

            return files.toArray(new ExpansionFile[0]);
        } catch (IOException e) {
            throw new Exception("Failed to open game.json. Please check you assets.", e);
        } catch (JSONException e) {
            throw new Exception("Failed to parse game.json.", e);
        }
    }

    /**
     * Returns false at the first file that is missing or has the wrong size. With no files listed
     * it returns true, so the game launches without any download.
     */
    private boolean expansionFilesDelivered() throws Exception {
        for (ExpansionFile file : getExpansionFiles()) {
            String fileName = Helpers.getExpansionAPKFileName(this, file.IsMain, file.FileVersion);
            if (!Helpers.doesFileExist(this, fileName, file.FileSize, false)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Creates the stub before the views; onResume, which runs after onCreate, connects it. The
     * button listeners are wired here and use m_RemoteService once the service has connected.
     */
    private void initializeDownloadUI() {
        m_DownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, LauncherDownloaderService.class);

        setContentView(R.layout.main);

        m_ProgressBar      = findViewById(R.id.progress_bar);
        m_PauseProgressBar = findViewById(R.id.pause_progress_bar);
        m_ErrorProgressBar = findViewById(R.id.error_progress_bar);
        m_StatusText       = findViewById(R.id.status_text);
        m_TimeRemaining    = findViewById(R.id.progress_time_remaining);
        m_Dashboard        = findViewById(R.id.pause_cancel_buttons);
        m_RetryDashboard   = findViewById(R.id.retry_buttons);
        m_PauseButton      = findViewById(R.id.pause_download_button);
        m_CancelButton     = findViewById(R.id.cancel_download_button);
        m_RetryButton      = findViewById(R.id.retry_download_button);

        // Sends the request that matches the current label, then flips the label locally without
        // waiting for the service; the next state change sets it again through
        // setButtonPausedState.
        m_PauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_StatePaused) {
                    m_RemoteService.requestContinueDownload();
                } else {
                    m_RemoteService.requestPauseDownload();
                }

                setButtonPausedState(!m_StatePaused);
            }
        });

        m_CancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_RemoteService.requestAbortDownload();
            }
        });

        m_RetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // States 8 and 9 wait for permission to download over cellular
                if (m_State == 9 || m_State == 8) {
                    showCellAlert();
                } else {
                    m_RemoteService.requestContinueDownload();
                }
            }
        });
    }

    /**
     * Reads a value from this activity's manifest meta-data as text. Returns null when the
     * component is not found, there is no meta-data bundle, or the key is absent.
     */
    private String getMetaDataString(String key) {
        try {
            ActivityInfo ai = getPackageManager()
                .getActivityInfo(getIntent().getComponent(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                Object value = ai.metaData.get(key);
                if (value != null) {
                    return value.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return null;
    }

    /**
     * Starts the activity whose class name is in the SPARK_GAME_ACTIVITY meta-data, then finishes
     * this launcher. overridePendingTransition(0, 0) after finish removes the switch animation.
     */
    private void launchGameActivity() {
        Intent intent = new Intent();
        intent.setClassName(this, getMetaDataString("SPARK_GAME_ACTIVITY"));
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which initializeDownloadUI may
        // call later in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.RGBA_8888);

        try {
            if (!expansionFilesDelivered()) {
                Intent launchIntent = getIntent();
                // Intent the download notification uses to reopen this activity. NEW_TASK with
                // CLEAR_TOP brings back an existing instance instead of stacking another, and the
                // original launch action and categories are copied onto it.
                Intent intentToLaunchThisActivityFromNotification = new Intent(this, getClass());
                intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

                if (launchIntent.getCategories() != null) {
                    for (String category : launchIntent.getCategories()) {
                        intentToLaunchThisActivityFromNotification.addCategory(category);
                    }
                }

                // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent with request code 0
                // take this intent's extras instead of creating a second one.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                                                                        intentToLaunchThisActivityFromNotification,
                                                                        PendingIntent.FLAG_UPDATE_CURRENT);

                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent,
                                                                                            LauncherDownloaderService.class);
                // Any result other than NO_DOWNLOAD_REQUIRED means the service is being started,
                // so the download screen is shown and the game is not launched yet.
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    initializeDownloadUI();
                    return;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            e.printStackTrace();
        }

        // Reached when the files are delivered, when no download is required, or after a logged
        // exception, so a failed check still starts the game.
        launchGameActivity();
    }

    @Override
    protected void onResume() {
        // Connecting binds to the download service, which later answers through
        // onServiceConnected.
        if (null != m_DownloaderClientStub) {
            m_DownloaderClientStub.connect(this);
        }

        super.onResume();
    }

    @Override
    protected void onStop() {
        // Disconnecting here pairs with connecting in onResume, so the binding is renewed each
        // time the activity comes back to the foreground.
        if (null != m_DownloaderClientStub) {
            m_DownloaderClientStub.disconnect(this);
        }

        super.onStop();
    }

    @Override
    public void onServiceConnected(Messenger messenger) {
        // Builds a proxy for sending commands to the service, then hands the service this client's
        // messenger so state and progress updates come back here.
        m_RemoteService = DownloaderServiceMarshaller.CreateProxy(messenger);
        m_RemoteService.onClientUpdated(m_DownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // A repeated report of the same state is ignored, so views and the cellular dialog change
        // only on a real transition.
        if (m_State != newState) {
            m_State = newState;
            m_StatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));

            // Defaults, kept by unlisted states: paused label, indeterminate bars, enabled
            // buttons, pause/cancel dashboard, normal bar.
            boolean paused             = true;
            boolean indeterminate      = true;
            boolean interactiveButtons = true;
            boolean retryOptions       = false;
            boolean showCellAlert      = false;
            boolean isError            = false;

            switch (newState) {
            case 1:
                paused = false;
                break;

            case 2:
            case 3:
                interactiveButtons = false;
                paused             = false;
                break;

            // Only state 4 combines a determinate bar with the pause label and enabled buttons.
            case 4:
                indeterminate      = false;
                paused             = false;
                interactiveButtons = true;
                break;

            case 5:
                // Returns before any view is touched, since launchGameActivity finishes this
                // activity.
                launchGameActivity();
                return;

            // States 7, 12 and 14 keep the default resume label and enabled buttons but switch to
            // a determinate bar.
            case 7:
                indeterminate = false;
                break;

            case 8:
            case 9:
                // Waiting for permission to download over cellular
                interactiveButtons = false;
                retryOptions       = true;
                indeterminate      = false;
                showCellAlert      = true;
                break;

            case 12:
            case 14:
                indeterminate = false;
                break;

            // These states swap the normal bar for the error bar and the pause/cancel dashboard
            // for the retry dashboard, with pause and cancel disabled.
            case 15:
            case 16:
            case 19:
                interactiveButtons = false;
                indeterminate      = false;
                retryOptions       = true;
                isError            = true;
                break;

            // State 18 also shows the retry dashboard but keeps the normal bar and shows the pause
            // label.
            case 18:
                paused             = false;
                interactiveButtons = false;
                retryOptions       = true;
                indeterminate      = false;
                break;

            default:
                interactiveButtons = true;
                break;
            }

            // The retry dashboard and the pause/cancel dashboard always take opposite visibility,
            // so exactly one is shown; the checks only skip redundant setVisibility calls.
            int retryDashboardVisibility = retryOptions ? View.VISIBLE : View.GONE;
            if (m_RetryDashboard.getVisibility() != retryDashboardVisibility) {
                m_RetryDashboard.setVisibility(retryDashboardVisibility);
            }

            int dashboardVisibility = retryOptions ? View.GONE : View.VISIBLE;
            if (m_Dashboard.getVisibility() != dashboardVisibility) {
                m_Dashboard.setVisibility(dashboardVisibility);
            }

            if (m_PauseButton.isEnabled() != interactiveButtons) {
                m_PauseButton.setEnabled(interactiveButtons);
            }

            if (m_CancelButton.isEnabled() != interactiveButtons) {
                m_CancelButton.setEnabled(interactiveButtons);
            }

            // showCellAlert does nothing while a dialog is already open, so moving between states
            // 8 and 9 does not stack a second dialog.
            if (showCellAlert) {
                showCellAlert();
            }

            // barInUse is only ever the normal or the error bar, so this method always hides
            // m_PauseProgressBar.
            ProgressBar barInUse = m_ProgressBar;
            if (isError) {
                barInUse = m_ErrorProgressBar;
            }

            setProgressBarVisibility(m_ProgressBar, barInUse);
            setProgressBarVisibility(m_PauseProgressBar, barInUse);
            setProgressBarVisibility(m_ErrorProgressBar, barInUse);

            m_ProgressBar.setIndeterminate(indeterminate);
            m_PauseProgressBar.setIndeterminate(indeterminate);
            m_ErrorProgressBar.setIndeterminate(indeterminate);

            // Set last, so the service's state overrides any local label flip made by the pause
            // button.
            setButtonPausedState(paused);
        }
    }

    /**
     * Builds and shows the dialog only when none is open. Resume allows cellular downloads and
     * continues, Wi-Fi settings opens the system screen, and pause or cancel just close it. Each
     * path clears m_CellAlertDialog so a later call can show it again.
     */
    private void showCellAlert() {
        if (m_CellAlertDialog == null) {
            m_CellAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.text_paused_cellular)
                .setMessage(R.string.text_paused_cellular_2)
                .setPositiveButton(R.string.text_button_resume_cellular,
                                   new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           // The flag is set before continuing, so the resumed
                                           // download may use the cellular network.
                                           m_RemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                                           m_RemoteService.requestContinueDownload();
                                           m_CellAlertDialog = null;
                                       }
                                   })
                .setNeutralButton(R.string.text_button_wifi_settings,
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                                          m_CellAlertDialog = null;
                                      }
                                  })
                .setNegativeButton(R.string.text_button_pause,
                                   new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           m_CellAlertDialog = null;
                                       }
                                   })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                         @Override
                                         public void onCancel(DialogInterface dialog) {
                                             m_CellAlertDialog = null;
                                         }
                                     })
                .create();
            m_CellAlertDialog.show();
        }
    }

    /**
     * Shows progressBar only when it is barInUse and hides it otherwise; comparing first avoids
     * calling setVisibility when nothing changes.
     */
    private void setProgressBarVisibility(ProgressBar progressBar, ProgressBar barInUse) {
        int visibility = View.GONE;
        if (progressBar == barInUse) {
            visibility = View.VISIBLE;
        }

        if (progressBar.getVisibility() != visibility) {
            progressBar.setVisibility(visibility);
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // The helper formats the remaining time, which is then inserted into the time_remaining
        // string resource.
        m_TimeRemaining.setText(getString(R.string.time_remaining,
                                          Helpers.getTimeRemaining(progress.mTimeRemaining)));

        // Values are scaled down by 256 so that they fit the int range of the progress bars
        m_ProgressBar.setMax((int)(progress.mOverallTotal >> 8));
        // Example: a total of 300,000,000 gives a max of 1,171,875 (300,000,000 / 256), and
        // progress of 25,600 gives 100.
        m_ProgressBar.setProgress((int)(progress.mOverallProgress >> 8));
        // All three bars get the same values, so whichever one is visible shows the current
        // progress.
        m_PauseProgressBar.setMax((int)(progress.mOverallTotal >> 8));
        m_PauseProgressBar.setProgress((int)(progress.mOverallProgress >> 8));
        m_ErrorProgressBar.setMax((int)(progress.mOverallTotal >> 8));
        m_ErrorProgressBar.setProgress((int)(progress.mOverallProgress >> 8));
    }
}


// Local Variables:
// mode:java
// c-basic-offset:4
// tab-width:4
// End:
