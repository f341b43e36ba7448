/*
 * Runs each backup target from click handlers, and every disk or network step goes through run.
 * run executes a Callable on the io scheduler, delivers its value on the main thread, and turns
 * any exception into a logged error snack. All of these subscriptions live in one
 * CompositeSubscription, which onDestroy unsubscribes. Uploads build a backup in the temp dir
 * through uploadBackup and delete it after the transfer. Remote restores download into a temp file
 * through restoreDownloaded, restore it, and report to onRestored, which restarts the app on true.
 * updateViews copies the stored connection state into the button labels on resume and after the
 * Google and Dropbox sign-ins.
 */
package allen.town.focus.reader.ui.activity;

import allen.town.focus.reader.R;
import allen.town.focus.reader.backup.BackupManager;
import allen.town.focus.reader.backup.WebDavClient;
import allen.town.focus.reader.backup.drive.GoogleDriveBackup;
import allen.town.focus.reader.backup.dropbox.DropboxBackup;
import allen.town.focus.reader.backup.onedrive.OneDriveBackup;
import allen.town.focus.reader.ui.activity.util.StatusBarHelper;
import allen.town.focus.reader.ui.dialog.ButtonColorHelper;
import allen.town.focus.reader.ui.dialog.RestoreGoogleDriveDialog;
import allen.town.focus.reader.ui.dialog.RestoreLocalDialog;
import allen.town.focus.reader.util.FileSizeUtils;
import allen.town.focus.reader.util.Intents;
import allen.town.focus.reader.util.StoragePaths;
import allen.town.focus.reader.util.UiHelper;
import allen.town.focus_common.util.Logger;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import butterknife.BindView;
import butterknife.OnClick;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Backup and restore of the app's data (see BackupManager) on this device, Google Drive, Dropbox,
 * OneDrive and a WebDAV server. The work runs on the io scheduler and its result shows as a snack.
 * A restore replaces the database and the settings and then restarts the app's screens.
 */
public class DriveBackupActivity extends ThemedActivity {

    public interface OnGoogleDriveBackupFileSelectedListener {
        void onGoogleDriveBackupFileSelected(com.google.api.services.drive.model.File file);
    }

    public interface OnLocalBackupFileSelectedListener {
        void onLocalBackupFileSelected(String path);
    }

    @BindView(R.id.connectGoogleDriveBtn)
    Button connectGoogleDriveBtn;
    @BindView(R.id.connectDropboxBtn)
    Button connectDropboxBtn;
    @BindView(R.id.local_clear_backup_tv)
    @Nullable
    TextView localClearBackupTv;

    /**
     * Request code that onActivityResult matches to pick out the Google sign-in result; results
     * with other codes are left to the superclass only.
     */
    private static final int REQUEST_GOOGLE_SIGN_IN = 1;

    /**
     * Holds every job started by run, so onDestroy can drop them all and no result is delivered to
     * this activity's views after it is destroyed.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private BackupManager backupManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive_backup);
        StatusBarHelper.apply(this);
        backupManager = new BackupManager(this);
        // The Dropbox OAuth page sends the browser back here with the code.
        Uri redirect = getIntent().getData();
        // Only on first creation: after a recreation the same intent data is still present and
        // would finish the Dropbox authorization a second time.
        if (savedInstanceState == null && redirect != null) {
            // The io job itself refers only to the application context, not to this activity.
            Context context = getApplicationContext();
            run(() -> {
                DropboxBackup.finishAuth(context, redirect);
                return true;
            }, done -> updateViews(), R.string.backup_not_connected);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GOOGLE_SIGN_IN) {
            Context context = getApplicationContext();
            run(() -> {
                // getResult throws ApiException when the sign-in failed or was cancelled; run
                // catches it, logs it and shows backup_not_connected.
                GoogleDriveBackup.connect(context, GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class).getAccount());
                return true;
            }, done -> updateViews(), R.string.backup_not_connected);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also after the browser sign-in: the buttons show whether a token is stored now.
        updateViews();
    }

    @Override
    protected void onDestroy() {
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    /**
     * Refreshes the labels from the stored connection state and the local summary from the backup
     * files found on disk.
     */
    private void updateViews() {
        connectGoogleDriveBtn.setText(GoogleDriveBackup.isConnected(this) ? R.string.backup_connected : R.string.backup_connect);
        connectDropboxBtn.setText(DropboxBackup.isConnected(this) ? R.string.backup_connected : R.string.backup_connect);
        // The binding is @Nullable, so layouts without this view skip the summary entirely.
        if (localClearBackupTv != null) {
            List<File> backups = BackupManager.listLocalBackups();
            if (backups.isEmpty()) {
                localClearBackupTv.setText(R.string.backup_clear_local);
            } else {
                // Total bytes of all local backups. For example, two files of 1 200 and 800 bytes
                // give 2 000, which is formatted next to the count 2.
                long size = 0;
                for (File backup : backups) {
                    size += backup.length();
                }
                localClearBackupTv.setText(getString(R.string.backup_clear_local_summary, backups.size(), FileSizeUtils.formatSize(size)));
            }
        }
    }

    /**
     * Runs job on the io scheduler and hands its result to onDone on the main thread; a failure
     * is logged and shows errorMessage.
     */
    private <T> void run(Callable<T> job, Action1<T> onDone, int errorMessage) {
        // Rx passes a checked exception thrown by the Callable to the error action, so every job
        // here may throw.
        subscriptions.add(Observable.fromCallable(job)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onDone, e -> {
                    Logger.error(e, "backup");
                    UiHelper.showSnack(this, errorMessage, 0);
                }));
    }

    /**
     * Creates the shared temp directory on demand and reuses an existing one; a failing mkdirs
     * becomes an IOException that run reports as the job's error.
     */
    private static File getTempDir() throws IOException {
        File dir = new File(StoragePaths.tmpDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return dir;
    }

    /**
     * A transfer of one backup file: an upload reads it, a download writes it.
     */
    private interface FileTransfer {
        void transfer(File file) throws Exception;
    }

    /**
     * Makes a backup in the temp dir, hands it to upload and deletes it afterwards.
     */
    private void uploadBackup(FileTransfer upload) {
        run(() -> {
            // createBackup returns the file it wrote, and that file is what the transfer reads.
            File file = backupManager.createBackup(getTempDir());
            try {
                upload.transfer(file);
            } finally {
                // Runs even when the upload throws, so no backup copy stays in the temp dir; the
                // exception still reaches run's error handler.
                file.delete();
            }
            // The value itself is ignored; onDone only needs to be called to show backup_success.
            return true;
        }, done -> UiHelper.showSnack(this, R.string.backup_success, 0), R.string.backup_failed);
    }

    /**
     * Runs on the io scheduler: download writes the backup to a temp file named after name, which
     * is restored and then deleted.
     */
    private boolean restoreDownloaded(String name, FileTransfer download) throws Exception {
        // Each caller passes its own name ("dropbox", "drive", "onedrive", "webdav"), so the
        // services write to different temp files, such as dropbox plus FILE_SUFFIX.
        File file = new File(getTempDir(), name + BackupManager.FILE_SUFFIX);
        try {
            download.transfer(file);
            backupManager.restore(file);
        } finally {
            // Removed whether the download or the restore fails, so a partly written download is
            // not left behind.
            file.delete();
        }
        // True tells onRestored that a backup was found and restored.
        return true;
    }

    /**
     * The restored data is read from scratch: every screen closes and the app starts again.
     */
    private void restartApp() {
        Intent intent = new Intent(this, SplashActivity.class);
        // NEW_TASK with CLEAR_TASK makes the splash screen the root of a new task, so the
        // activities showing the old data are dropped.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        recreateOrFinishAll(false);
        startActivity(intent);
    }

    /**
     * False comes only from the Dropbox, OneDrive and WebDAV restores when their newest-backup
     * lookup returns null; every failure goes to the error snack instead.
     */
    private void onRestored(Boolean restored) {
        if (restored) {
            restartApp();
        } else {
            UiHelper.showSnack(this, R.string.backup_none_found, 0);
        }
    }

    private void showSignInUnavailable(int serviceName) {
        UiHelper.showSnack(this, getString(R.string.backup_sign_in_unavailable, getString(serviceName)), 0);
    }

    @OnClick(R.id.connectGoogleDriveBtn)
    void connectGoogleDrive() {
        // An existing connection is only reported; no new sign-in starts.
        if (GoogleDriveBackup.isConnected(this)) {
            UiHelper.showSnack(this, R.string.backup_connected, 0);
            return;
        }
        // The account in the sign-in result is passed to GoogleDriveBackup.connect in
        // onActivityResult.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        startActivityForResult(GoogleSignIn.getClient(this, options).getSignInIntent(), REQUEST_GOOGLE_SIGN_IN);
    }

    @OnClick(R.id.connectDropboxBtn)
    void connectDropbox() {
        if (DropboxBackup.isConnected(this)) {
            UiHelper.showSnack(this, R.string.backup_connected, 0);
        } else if (!DropboxBackup.hasAppKey()) {
            showSignInUnavailable(R.string.backup_dropbox);
        } else {
            // The browser flow comes back through the intent data read in onCreate, which
            // completes the authorization there.
            Intents.launchUrl(this, DropboxBackup.getAuthorizeUrl());
        }
    }

    @OnClick(R.id.local_clear_backup_ll)
    void clearBackup() {
        // The count returned by clearLocalBackups is not shown; updateViews recomputes the summary
        // from the files on disk.
        run(BackupManager::clearLocalBackups, count -> {
            UiHelper.showSnack(this, R.string.backup_cleared, 0);
            updateViews();
        }, R.string.backup_failed);
    }

    @OnClick(R.id.dropbox_backup_ll)
    void backupToDropbox() {
        if (!DropboxBackup.isConnected(this)) {
            UiHelper.showSnack(this, R.string.backup_not_connected, 0);
            return;
        }
        Context context = getApplicationContext();
        uploadBackup(file -> DropboxBackup.upload(context, file));
    }

    @OnClick(R.id.dropbox_restore_ll)
    void restoreFromDropbox() {
        if (!DropboxBackup.isConnected(this)) {
            UiHelper.showSnack(this, R.string.backup_not_connected, 0);
            return;
        }
        Context context = getApplicationContext();
        run(() -> {
            // A null path means no backup was found; the && then skips the download, and
            // onRestored shows backup_none_found.
            String path = DropboxBackup.findNewestBackup(context);
            return path != null && restoreDownloaded("dropbox", file -> DropboxBackup.download(context, path, file));
        }, this::onRestored, R.string.backup_restore_failed);
    }

    @OnClick(R.id.google_drive_backup_ll)
    void backupToGoogleDrive() {
        if (!GoogleDriveBackup.isConnected(this)) {
            UiHelper.showSnack(this, R.string.backup_not_connected, 0);
            return;
        }
        Context context = getApplicationContext();
        uploadBackup(file -> GoogleDriveBackup.upload(context, file));
    }

    @OnClick(R.id.google_drive_restore_ll)
    void restoreFromGoogleDrive() {
        if (!GoogleDriveBackup.isConnected(this)) {
            UiHelper.showSnack(this, R.string.backup_not_connected, 0);
            return;
        }
        Context context = getApplicationContext();
        // The listing runs off the main thread and the dialog opens on it; the file the user picks
        // goes to restoreFromGoogleDriveFile.
        run(() -> GoogleDriveBackup.listBackups(context), files -> {
            if (files.isEmpty()) {
                UiHelper.showSnack(this, R.string.backup_none_found, 0);
            } else {
                RestoreGoogleDriveDialog.Companion.showDialog(getSupportFragmentManager(), files, this::restoreFromGoogleDriveFile);
            }
        }, R.string.backup_restore_failed);
    }

    private void restoreFromGoogleDriveFile(com.google.api.services.drive.model.File driveFile) {
        Context context = getApplicationContext();
        // The user picked the file, so there is no lookup here and a successful restore always
        // hands true to onRestored.
        run(() -> restoreDownloaded("drive", file -> GoogleDriveBackup.download(context, driveFile, file)),
                this::onRestored, R.string.backup_restore_failed);
    }

    @OnClick(R.id.local_backup_ll)
    void backupToLocal() {
        // Written to the backup dir rather than the temp dir, so the file is kept; updateViews
        // then refreshes the local summary.
        run(() -> backupManager.createBackup(BackupManager.getBackupDir()), file -> {
            UiHelper.showSnack(this, R.string.backup_success, 0);
            updateViews();
        }, R.string.backup_failed);
    }

    @OnClick(R.id.local_restore_ll)
    void restoreFromLocal() {
        // Lists on the main thread so the dialog can open directly; an empty list shows
        // backup_none_found instead.
        List<File> backups = BackupManager.listLocalBackups();
        if (backups.isEmpty()) {
            UiHelper.showSnack(this, R.string.backup_none_found, 0);
        } else {
            RestoreLocalDialog.Companion.showDialog(getSupportFragmentManager(), backups, this::restoreFromLocalFile);
        }
    }

    private void restoreFromLocalFile(String path) {
        run(() -> {
            // The chosen file is restored where it is, without a temp copy, and is not deleted
            // afterwards.
            backupManager.restore(new File(path));
            return true;
        }, this::onRestored, R.string.backup_restore_failed);
    }

    @OnClick(R.id.local_export_ll)
    void exportToLocal() {
        // The snack shows the path of the file that createBackup wrote into downloadDir.
        run(() -> backupManager.createBackup(new File(StoragePaths.downloadDir)),
                file -> UiHelper.showSnack(this, getString(R.string.message_exported_to, file.getPath()), 0),
                R.string.backup_failed);
    }

    /**
     * Runs action, after the Microsoft sign-in when no OneDrive token is stored yet.
     */
    private void withOneDrive(Runnable action) {
        // A stored token skips sign-in, and action runs at once on the calling thread.
        if (OneDriveBackup.isConnected(this)) {
            action.run();
            return;
        }
        Context context = getApplicationContext();
        // Building the MSAL client runs on the io scheduler; signIn then starts on the main thread
        // with the client that was returned. If building the client fails, backup_failed is shown.
        run(() -> PublicClientApplication.createSingleAccountPublicClientApplication(context, R.raw.msal_config),
                app -> app.signIn(this, null, OneDriveBackup.SCOPES, new AuthenticationCallback() {
                    @Override
                    public void onSuccess(IAuthenticationResult result) {
                        // The token is stored before action runs, so the OneDriveBackup calls
                        // inside it can use it.
                        OneDriveBackup.saveAccessToken(context, result.getAccessToken());
                        action.run();
                    }

                    @Override
                    public void onError(MsalException exception) {
                        Logger.error(exception, "backup");
                        showSignInUnavailable(R.string.backup_one_drive);
                    }

                    @Override
                    public void onCancel() {
                    }
                }), R.string.backup_failed);
    }

    @OnClick(R.id.one_drive_backup_ll)
    void backupToOneDrive() {
        Context context = getApplicationContext();
        // The upload starts only after withOneDrive has a connection, either an existing one or
        // one from a successful sign-in.
        withOneDrive(() -> uploadBackup(file -> OneDriveBackup.upload(context, file)));
    }

    @OnClick(R.id.one_drive_restore_ll)
    void restoreFromOneDrive() {
        Context context = getApplicationContext();
        withOneDrive(() -> run(() -> {
            String name = OneDriveBackup.findNewestBackup(context);
            // A null name skips the download, and onRestored shows backup_none_found.
            return name != null && restoreDownloaded("onedrive", file -> OneDriveBackup.download(context, name, file));
        }, this::onRestored, R.string.backup_restore_failed));
    }

    @OnClick(R.id.connectWebDevBtn)
    void configWebdev() {
        // Each field is prefilled from the stored configuration, so the dialog edits the current
        // values.
        EditText url = newField(R.string.server_url, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        url.setText(WebDavClient.getUrl(this));
        EditText user = newField(R.string.username, InputType.TYPE_CLASS_TEXT);
        user.setText(WebDavClient.getUser(this));
        EditText password = newField(R.string.password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setText(WebDavClient.getPassword(this));
        LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL);
        // 24 dp on the sides and a third of that on top. For example, at density 3 this gives 72
        // px on the sides and 24 px on top.
        int padding = UiHelper.dpToPx(this, 24);
        fields.setPadding(padding, padding / 3, padding, 0);
        fields.addView(url);
        fields.addView(user);
        fields.addView(password);
        // OK saves the URL and user trimmed, but the password exactly as typed, keeping any spaces
        // in it.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.backup_webdav)
                .setView(fields)
                .setPositiveButton(R.string.ok, (d, which) -> WebDavClient.saveConfig(this,
                        url.getText().toString().trim(), user.getText().toString().trim(), password.getText().toString()))
                .setNegativeButton(R.string.cancel, null)
                .create();
        // Button colours are applied after create and before show.
        ButtonColorHelper.applyButtonColors(dialog);
        dialog.show();
    }

    private EditText newField(int hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setMaxLines(1);
        return field;
    }

    @OnClick(R.id.webdav_backup_ll)
    void backupToWebdev() {
        // A null client is treated as not connected, and nothing is uploaded.
        WebDavClient client = WebDavClient.fromPrefs(this);
        if (client == null) {
            UiHelper.showSnack(this, R.string.backup_not_connected, 0);
            return;
        }
        // The client's upload fits FileTransfer and runs on the io scheduler inside uploadBackup.
        uploadBackup(client::upload);
    }

    @OnClick(R.id.webdav_restore_ll)
    void restoreFromWebdev() {
        WebDavClient client = WebDavClient.fromPrefs(this);
        if (client == null) {
            UiHelper.showSnack(this, R.string.backup_not_connected, 0);
            return;
        }
        run(() -> {
            // A null name skips the download, and onRestored reports that no backup was found.
            String name = client.findNewestBackup();
            return name != null && restoreDownloaded("webdav", file -> client.download(name, file));
        }, this::onRestored, R.string.backup_restore_failed);
    }
}
