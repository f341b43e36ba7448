/*
 * Offers two ways to set up a local RSS account: start with an empty one or import an OPML file.
 * Both paths end by starting an ACTION_VIEW intent with a fixed URI and the Account under
 * "account_key". importOpml opens a picker through OpmlManager with this fragment as the target
 * for the result. onActivityResult handles the picked file, parses it on the io scheduler and
 * passes the resulting Account on the main thread. Subscriptions are unsubscribed in onDetach,
 * which also dismisses the import progress dialog.
 */
package allen.town.focus.reader.ui.dialog;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.api.localRss.OpmlManager;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.util.BundleBuilder;
import allen.town.focus_common.util.Logger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import butterknife.ButterKnife;
import butterknife.OnClick;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class LocalRssLoginDialog extends AppCompatDialogFragment {

  /**
   * This is created on each button click and re-created in onActivityResult if it is null by the
   * time the result arrives.
   */
  OpmlManager opmlManager;
  private Account.Type accountType;
  private final CompositeSubscription subscriptions = new CompositeSubscription();

  /**
   * Runs on the io scheduler inside the map step and imports the picked file's URI through
   * opmlManager.
   */
  private Account parseAccount(Intent intent, Integer integer) {
    Uri uri = intent.getData();
    return opmlManager.importOpml(uri, null);
  }

  /**
   * The progress dialog is always dismissed. The account intent is started only when the import
   * produced an Account.
   */
  private void onImportFinished(ProgressDialog progressDialog, Account account) {
    progressDialog.dismiss();
    if (account != null) {
      Intent data = new Intent();
      data.setData(Uri.parse("allentown://baseoauth?code=111&a=111"));
      data.putExtra("account_key", account);
      data.setAction(Intent.ACTION_VIEW);
      getActivity().startActivity(data);
    }
  }

  /**
   * The account type is passed as its ordinal, and onCreateDialog turns it back into the enum.
   */
  public static void show(FragmentManager fragmentManager, Account.Type accountType) {
    LocalRssLoginDialog loginDialog = new LocalRssLoginDialog();
    Bundle args = BundleBuilder.create()
            .addInt("account_type", accountType.ordinal())
            .getBundle();
    loginDialog.setArguments(args);
    loginDialog.show(fragmentManager, (String) null);

  }

  @OnClick(R.id.import_opml)
  public void importOpml() {
    opmlManager = new OpmlManager(getActivity());
    opmlManager.startOpmlImportPicker(this);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only request code 3 with an OK result and a picked URI is handled. Cancelled or unrelated
    // results do nothing beyond the super call.
    if (requestCode == 3 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
      if (opmlManager == null) {
        opmlManager = new OpmlManager(getActivity());
      }
      final ProgressDialog progressDialog = new ProgressDialog(getContext());
      progressDialog.show();
      // The progress dialog cannot be cancelled, so it stays until onImportFinished or the
      // unsubscribe in onDetach dismisses it.
      progressDialog.setCancelable(false);
      progressDialog.setMessage(getString(R.string.importing_opml));
      progressDialog.setIndeterminate(true);

      // just(0) only serves to start the chain, so the import can run on the io scheduler. The
      // result comes back on the main thread, where the activity is started.
      subscriptions.add(rx.Observable.just(0)
              .subscribeOn(Schedulers.io())
              .map(integer -> parseAccount(data, integer))
              .observeOn(AndroidSchedulers.mainThread())
              .doOnUnsubscribe(progressDialog::dismiss)
              .subscribe(account -> onImportFinished(progressDialog, account)));
    }


  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    MyApp.getInstance();
    @SuppressLint("InflateParams") View loginView = LayoutInflater.from(getActivity()).inflate(R.layout.local_login_dialog_style, null);
    ButterKnife.bind(this, loginView);

    int type = getArguments().getInt("account_type");

    // Here accountType is used only for the dialog title.
    accountType = Account.Type.values()[type];


// Create the AlertDialog object and return it

    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
            .setTitle(accountType.getLabel())
            .setView(loginView)
            .create();
    ButtonColorHelper.applyButtonColors(alertDialog);
    return alertDialog;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // This cancels any import still running, and the doOnUnsubscribe in onActivityResult dismisses
    // its progress dialog.
    subscriptions.unsubscribe();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    getDialog().setCanceledOnTouchOutside(true);
  }

  /**
   * Creates the empty local account on the calling thread with no progress dialog, then hands it
   * on the same way a finished OPML import does.
   */
  @OnClick(R.id.start_local_rss)
  public void startLocalRss() {
    Logger.debug("startLocalRss");
    opmlManager = new OpmlManager(getActivity());
    Intent data = new Intent();
    data.setData(Uri.parse("allentown://baseoauth?code=111&a=111"));
    data.putExtra("account_key", opmlManager.createLocalAccount());
    data.setAction(Intent.ACTION_VIEW);
    getActivity().startActivity(data);
  }
}
