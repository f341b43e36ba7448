/*
 * Top-level settings screen. It loads the preferences, hides the OPML entries for non-local
 * accounts, and sends each tapped preference to feedback, about, the OPML pickers, log sharing,
 * backup, or a sub-screen keyed by the preference. The OPML pickers return through
 * onActivityResult: export runs inline, while import runs on an io thread behind a non-cancelable
 * progress dialog and then launches a view intent carrying the imported account. Feedback and log
 * sharing both write a log file on an io thread first, then continue on the main thread with its
 * Uri.
 */
package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.api.localRss.OpmlManager;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.ui.activity.DriveBackupActivity;
import allen.town.focus.reader.util.UiHelper;
import allen.town.focus.reader.util.Intents;
import allen.town.focus.reader.util.LogFileHelper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.preference.Preference;

import rx.android.schedulers.AndroidSchedulers;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

public class SettingsFragment extends BasePreferenceFragment {
	/**
	 * Current account, read in onCreate; null if no account matches the stored id.
	 */
	Account account;
	/**
	 * Recreated on each OPML tap, and again in onActivityResult if it is null, so a result
	 * reaching a fresh instance still has a manager.
	 */
	OpmlManager opmlManager;
	/**
	 * Kept so onDestroy can stop an import still running; unsubscribing also dismisses its
	 * progress dialog through doOnUnsubscribe.
	 */
	private Subscription importSubscription;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences must be added before loadAccount, which looks up the OPML entries by key.
		addPreferencesFromResource(R.xml.preference_index);
		loadAccount();
	}

	@Override
	public void onCreatePreferences(Bundle bundle, String s) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (importSubscription != null) {
			importSubscription.unsubscribe();
		}
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
		// The key is compared with each string resource in turn. A key that matches none of them
		// opens SettingsSubFragment, so every tap is consumed with true.
		String key = preference.getKey();

		if (getString(R.string.leave_feedback).equals(key)) {

			shareFeedback();
			return true;
		} else if (getString(R.string.about).equals(key)) {
			new AboutFragment().show(getActivity().getSupportFragmentManager(), null);
			return true;
		} else if (getString(R.string.export_opml_key).equals(key)) {
			opmlManager = new OpmlManager(getActivity());
			opmlManager.startExportDocumentPicker(this);
			return true;
		} else if (getString(R.string.import_opml_key).equals(key)) {
			opmlManager = new OpmlManager(getActivity());
			opmlManager.startOpmlImportPicker(this);
			return true;
		} else if (getString(R.string.log_file).equals(key)) {
			shareLogFile();
			return true;
		} else if (getString(R.string.backup_restore).equals(key)) {
			getActivity().startActivity(new Intent(getActivity(), DriveBackupActivity.class));
			return true;
		} else {
			// add, not replace, stacks the sub-screen over this one, and addToBackStack lets Back
			// remove it.
			getActivity().getSupportFragmentManager()
					.beginTransaction()
					.addToBackStack(null)
					.add(R.id.content, SettingsSubFragment.newInstance(key))
					.commit();
			return true;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Icons are looked up by the same key strings that onPreferenceTreeClick compares; both
		// OPML entries use the same drawable.
		setTintedIcon(getString(R.string.synchronization), R.drawable.ic_action_refresh);
		setTintedIcon(getString(R.string.reading), R.drawable.ic_action_reading);
		setTintedIcon(getString(R.string.about), R.drawable.ic_action_about);
		setTintedIcon(getString(R.string.leave_feedback), R.drawable.ic_action_feedback);
		setTintedIcon(getString(R.string.general), R.drawable.ic_action_general);
		setTintedIcon(getString(R.string.export_opml_key), R.drawable.ic_export_opml);
		setTintedIcon(getString(R.string.import_opml_key), R.drawable.ic_export_opml);
		setTintedIcon(getString(R.string.backup_restore), R.drawable.backup);
	}

	@Override
	public void onPreferenceValueChanged(String key, @Nullable String value) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 2 returns the OPML export target, 3 the OPML file to import
		if ((requestCode == 2 || requestCode == 3) && opmlManager == null) {
			opmlManager = new OpmlManager(getActivity());
		}
		if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				// A picker can return OK with no Uri, and then nothing is exported.
				if (data != null && data.getData() != null) {
					opmlManager.exportOpml(data.getData(), account);
				}
			}
		} else if (requestCode == 3) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null && data.getData() != null) {
					// The dialog is dismissed in onImportFinished and again on unsubscribe, so
					// stopping the import early also closes it.
					ProgressDialog progress = new ProgressDialog(getContext());
					progress.show();
					progress.setCancelable(false);
					progress.setMessage(getString(R.string.importing_opml));
					progress.setIndeterminate(true);

					// Observable.just(0) only starts the chain. loadAccountFromIntent ignores the
					// value and runs the import on the io scheduler.
					importSubscription = Observable.just(0).subscribeOn(Schedulers.io()).map(i -> loadAccountFromIntent(data, i)).observeOn(AndroidSchedulers.mainThread()).doOnUnsubscribe(progress::dismiss).subscribe(account -> onImportFinished(progress, account));
				}
			}
		}
	}

	/**
	 * The Integer parameter is there only to fit map; the import uses the picked Uri and the
	 * current account.
	 */
	private Account loadAccountFromIntent (Intent i, Integer i2) {
		return opmlManager.importOpml(i.getData(), account);
	}

	private void onImportFinished (ProgressDialog dialog, Account account) {
		dialog.dismiss();
		// A null account means the import returned nothing, so no activity is started.
		if (account != null) {
			// The imported account is handed on as an ACTION_VIEW intent with a fixed Uri and the
			// account under "account_key", for whichever activity handles that Uri.
			Intent intent = new Intent();
			intent.setData(Uri.parse("allentown://baseoauth?code=111&a=111"));
			intent.putExtra("account_key", account);
			intent.setAction(Intent.ACTION_VIEW);
			getActivity().startActivity(intent);
		}
	}

	private void shareFeedback() {
		// If writing the log fails, the email is still offered, only without an attachment.
		Observable.create(this::handleExportError).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::onFeedbackFileReady, e -> sendFeedbackEmail(null));
	}

	private void onFeedbackFileReady(Object uri) {
		sendFeedbackEmail((Uri) uri);
	}

	/**
	 * Builds an ACTION_SEND chooser with the recipient, subject and device details in the body.
	 * The second setType replaces the first, so the type sent is application/octet-stream. It then
	 * copies the address to the clipboard and shows a snackbar.
	 */
	public final void sendFeedbackEmail(Uri logFile) {
		String[] to = {"feedback@app.example"};
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
		emailIntent.setType("text/*");
		emailIntent.setType("application/octet-stream");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "FocusReader 2.70.56.20251207");
		emailIntent.putExtra(Intent.EXTRA_TEXT, "Android: " + Build.VERSION.RELEASE
				+ "\n" + Build.MANUFACTURER + " " + Build.MODEL + "\n" + "\n");
		// The log is attached only when writing it succeeded.
		if (logFile != null) {
			emailIntent.putExtra(Intent.EXTRA_STREAM, logFile);
		}
		startActivity(Intent.createChooser(emailIntent, getString(R.string.leave_feedback)));
		UiHelper.copyToClipboard(getContext(), "feedback@app.example");
		UiHelper.showSnack(getContext(), R.string.send_file, 0);
	}

	private void shareLogFile() {
		// Unlike feedback, a failed log write leads to nothing being shared.
		Observable.create(this::handleLogShareError).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::sendLogFile, e -> {
			// No log could be written, so there is nothing to share.
		});
	}

	/**
	 * Copies the feedback address and shows the same snackbar before opening the share sheet for
	 * the log Uri.
	 */
	private void sendLogFile(Object uri) {
		UiHelper.copyToClipboard(getContext(), "feedback@app.example");
		UiHelper.showSnack(getContext(), R.string.send_file, 0);
		Intents.shareUri(getContext(), (Uri) uri);
	}

	private void handleExportError(Subscriber subscriber) {
		LogFileHelper.writeLogFile(
				subscriber, getActivity());
	}

	private void loadAccount() {
		// The currentAccount preference holds the id used to load the active account.
		account = MyApp.getDatabase(getContext()).getAccountStore().getAccountById(MyApp.getPrefs(getContext()).currentAccount.getValue());
		// OPML import and export are only offered for local RSS accounts
		if (account != null && account.type() != Account.Type.LOCALRSS) {
			// A null account leaves both OPML entries visible.
			findPreference(getString(R.string.export_opml_key)).setVisible(false);
			findPreference(getString(R.string.import_opml_key)).setVisible(false);
		}
	}

	/**
	 * Works the same way as handleExportError: the helper gets the subscriber and reports the file
	 * Uri or an error.
	 */
	private void handleLogShareError(Subscriber subscriber) {
		LogFileHelper.writeLogFile(
				subscriber, getActivity());
	}
}
