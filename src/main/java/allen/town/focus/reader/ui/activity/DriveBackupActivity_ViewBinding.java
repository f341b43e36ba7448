/*
 * Wires the backup screen's layout to DriveBackupActivity. It stores two connect buttons and an
 * optional text view in the activity's fields. Each of the backup, restore, export, clear and
 * configure rows only gets a click listener that calls the matching activity method. The
 * superclass binding runs first, and the found views are kept in fields of this binding.
 */
package allen.town.focus.reader.ui.activity;

import allen.town.focus.reader.R;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public final class DriveBackupActivity_ViewBinding extends ThemedActivity_ViewBinding {
  /**
   * The activity whose fields and methods the listeners below use.
   */
  private DriveBackupActivity target;

  /**
   * Each of these fields keeps the view that holds one click listener, one field per bound row or
   * button.
   */
  private View viewConnectGoogleDrive;

  private View viewConnectDropbox;

  private View viewClearBackup;

  private View viewBackupToDropbox;

  private View viewRestoreFromDropbox;

  private View viewBackupToGoogleDrive;

  private View viewRestoreFromGoogleDrive;

  private View viewBackupToLocal;

  private View viewRestoreFromLocal;

  private View viewExportToLocal;

  private View viewBackupToOneDrive;

  private View viewRestoreFromOneDrive;

  private View viewConfigWebdev;

  private View viewBackupToWebdev;

  private View viewRestoreFromWebdev;

  @UiThread
  public DriveBackupActivity_ViewBinding(final DriveBackupActivity target, View source) {
    // Binds whatever the superclass handles before this screen's own views.
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView throws when the id is absent from the layout, and the description string
    // names the method in that error.
    view = Utils.findRequiredView(source, R.id.connectGoogleDriveBtn, "method 'connectGoogleDrive'");
    // The same view doubles as a stored field, so the activity can reach the button directly as
    // well as through its click method.
    target.connectGoogleDriveBtn = Utils.castView(view, R.id.connectGoogleDriveBtn, "field 'connectGoogleDriveBtn'", Button.class);
    viewConnectGoogleDrive = view;
    // DebouncingOnClickListener drops a second click that arrives before the first one has been
    // handled, so a fast double tap starts only one connect flow.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        target.connectGoogleDrive();
      }
    });
    view = Utils.findRequiredView(source, R.id.connectDropboxBtn, "method 'connectDropbox'");
    target.connectDropboxBtn = Utils.castView(view, R.id.connectDropboxBtn, "field 'connectDropboxBtn'", Button.class);
    viewConnectDropbox = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        target.connectDropbox();
      }
    });
    // Optional lookup: the field is null if the layout lacks this text view, whereas the clear row
    // below is required.
    target.localClearBackupTv = Utils.findOptionalViewAsType(source, R.id.local_clear_backup_tv, "field 'localClearBackupTv'", TextView.class);
    // Tapping the whole clear-backup row, not just its text, calls clearBackup.
    view = Utils.findRequiredView(source, R.id.local_clear_backup_ll, "method 'clearBackup'");
    viewClearBackup = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        target.clearBackup();
      }
    });
    // The Dropbox backup and restore rows call separate methods and need no activity field.
    view = Utils.findRequiredView(source, R.id.dropbox_backup_ll, "method 'backupToDropbox'");
    viewBackupToDropbox = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        target.backupToDropbox();
      }
    });
    view = Utils.findRequiredView(source, R.id.dropbox_restore_ll, "method 'restoreFromDropbox'");
    viewRestoreFromDropbox = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        target.restoreFromDropbox();
      }
    });
    // Google Drive rows follow the same pattern as the Dropbox rows.
    view = Utils.findRequiredView(source, R.id.google_drive_backup_ll, "method 'backupToGoogleDrive'");
    viewBackupToGoogleDrive = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        target.backupToGoogleDrive();
      }
    });
    view = Utils.findRequiredView(source, R.id.google_drive_restore_ll, "method 'restoreFromGoogleDrive'");
    viewRestoreFromGoogleDrive = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        target.restoreFromGoogleDrive();
      }
    });
    // The local backup, restore and export rows each map to their own activity method.
    view = Utils.findRequiredView(source, R.id.local_backup_ll, "method 'backupToLocal'");
    viewBackupToLocal = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        target.backupToLocal();
      }
    });
    view = Utils.findRequiredView(source, R.id.local_restore_ll, "method 'restoreFromLocal'");
    viewRestoreFromLocal = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        target.restoreFromLocal();
      }
    });
    view = Utils.findRequiredView(source, R.id.local_export_ll, "method 'exportToLocal'");
    viewExportToLocal = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        target.exportToLocal();
      }
    });
    // OneDrive backup and restore rows, bound the same way.
    view = Utils.findRequiredView(source, R.id.one_drive_backup_ll, "method 'backupToOneDrive'");
    viewBackupToOneDrive = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        target.backupToOneDrive();
      }
    });
    view = Utils.findRequiredView(source, R.id.one_drive_restore_ll, "method 'restoreFromOneDrive'");
    viewRestoreFromOneDrive = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        target.restoreFromOneDrive();
      }
    });
    // The WebDAV connect button triggers configWebdev and, unlike the other two connect buttons,
    // is not stored in an activity field.
    view = Utils.findRequiredView(source, R.id.connectWebDevBtn, "method 'configWebdev'");
    viewConfigWebdev = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        target.configWebdev();
      }
    });
    // The last two rows run the WebDAV backup and restore.
    view = Utils.findRequiredView(source, R.id.webdav_backup_ll, "method 'backupToWebdev'");
    viewBackupToWebdev = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        target.backupToWebdev();
      }
    });
    view = Utils.findRequiredView(source, R.id.webdav_restore_ll, "method 'restoreFromWebdev'");
    viewRestoreFromWebdev = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        target.restoreFromWebdev();
      }
    });
  }
}
