/*
 * Collects a server, user name and password for a credential-based sync account type and logs in
 * with them. show() passes the account type as its enum ordinal. onCreateDialog binds the views
 * with ButterKnife, decodes the type, and adjusts the hint text and any preset server for that
 * type. login() normalises the server URL, picks the SyncApi client that matches the type, and
 * runs its login on the io scheduler. On success it starts an ACTION_VIEW intent that carries the
 * returned account under "account_key". Running logins are held in a CompositeSubscription that
 * onDetach unsubscribes, and that also dismisses the progress dialog.
 */
package allen.town.focus.reader.ui.dialog;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.SyncApi;
import allen.town.focus.reader.api.bazqux.BazquxApi;
import allen.town.focus.reader.api.feedbin.FeedBinRssClient;
import allen.town.focus.reader.api.fever.FeverClient;
import allen.town.focus.reader.api.freshRss.FreshRssApi;
import allen.town.focus.reader.api.theoldreader.TheOldReaderApi;
import allen.town.focus.reader.api.ttrss.TTRssClient;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.util.BundleBuilder;
import allen.town.focus.reader.util.UiHelper;
import allen.town.focus_common.util.Logger;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class BasicAuthDialog extends AppCompatDialogFragment {

  @BindView(R.id.server) EditText serverEt;
  @BindView(R.id.api_tip_tv) TextView apiTipTv;
  @BindView(R.id.user) EditText userEt;
  @BindView(R.id.password) EditText passwordEt;
  /**
   * This is set in onCreateDialog and read by login and normalizeServerUrl, so both rely on the
   * dialog having been created first.
   */
  private Account.Type accountType;

  /**
   * Once onDetach unsubscribes it, an RxJava 1 CompositeSubscription also unsubscribes at once any
   * subscription added to it later.
   */
  private final CompositeSubscription subscriptions = new CompositeSubscription();

  private String normalizeServerUrl(String serverUrl) {
    if (accountType == Account.Type.FRESHRSS && !serverUrl.endsWith("/api/greader.php")) {
      if (serverUrl.endsWith("/")) {
        if (serverUrl.endsWith("api/")) {
          serverUrl += "greader.php";
        } else {
          serverUrl += "api/greader.php";
        }
      } else if (serverUrl.endsWith("api")) {
        serverUrl += "/greader.php";
      } else {
        serverUrl += "/api/greader.php";
      }
    }

    // Add slash at the end.
    serverUrl += "/";
    return serverUrl;
  }

  /**
   * The type is stored as its ordinal, and onCreateDialog turns it back into the enum with
   * values()[type].
   */
  public static void show(FragmentManager fragmentManager, Account.Type accountType) {
    BasicAuthDialog loginDialog = new BasicAuthDialog();
    Bundle args = BundleBuilder.create()
            .addInt("account_type", accountType.ordinal())
            .getBundle();
    loginDialog.setArguments(args);
    loginDialog.show(fragmentManager, (String) null);

  }

  /**
   * Nothing happens, and no message is shown, if any of the three fields is empty after trimming.
   */
  @OnClick(R.id.login)
  public void login() {
    String server = serverEt.getText().toString().trim();
    String api = server;
    String user = userEt.getText().toString().trim();
    String password = passwordEt.getText().toString().trim();

    if (!TextUtils.isEmpty(server)
            && !TextUtils.isEmpty(user)
            && !TextUtils.isEmpty(password)) {

      // One trailing slash is stripped so that normalizeServerUrl can append path segments without
      // doubling a slash. That method then adds exactly one slash back.
      if (server.endsWith("/")) {
        api = server.substring(0, server.length() - 1);
      }
      api = normalizeServerUrl(api);

      // The progress dialog is indeterminate and cannot be cancelled. It stays up until the
      // success or error callback, the catch block, or an unsubscribe dismisses it.
      ProgressDialog progressDialog = ProgressDialog.show(getContext(),
              "",
              getString(R.string.logging),
              true,
              false);
      try {
        SyncApi syncApi = null;
        // The THEOLDREADER and BAZQUX clients take only the credentials, so the server text is
        // ignored for those types.
        switch (accountType) {
          case FRESHRSS:
            syncApi = new FreshRssApi(api, user, password);
            break;
          case TTRSS:
            syncApi = new TTRssClient(api, user, password);
            break;
          case FEVER:
            syncApi = new FeverClient(api, user, password);
            break;
          case THEOLDREADER:
            syncApi = new TheOldReaderApi(user, password);
            break;
          case FEEDBIN:
            syncApi = new FeedBinRssClient(api, user, password);
            break;
          case BAZQUX:
            syncApi = new BazquxApi(user, password);
            break;
        }
        // The login runs on the io scheduler and its result is delivered on the main thread.
        // doOnUnsubscribe dismisses the progress dialog if the fragment detaches while the login
        // is still running.
        subscriptions.add(syncApi.login(getActivity())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnUnsubscribe(progressDialog::dismiss)
                .subscribe(account -> {
                  progressDialog.dismiss();
                  Intent data = new Intent();
                  data.setData(Uri.parse("allentown://baseoauth?code=111&a=111"));
                  data.putExtra("account_key", account);
                  data.setAction(Intent.ACTION_VIEW);
                  getActivity().startActivity(data);
                }, throwable -> {
                  progressDialog.dismiss();
                  UiHelper.showSnack(getContext(),throwable.getMessage(),Toast.LENGTH_SHORT);
                  Logger.error(throwable, "");
                }));

      } catch (Exception e) {
        progressDialog.dismiss();
        UiHelper.showSnack(getContext(),e.getMessage(),Toast.LENGTH_SHORT);
        Logger.error(e, "");
      }
    }
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    MyApp.getInstance();
    @SuppressLint("InflateParams") View loginView = LayoutInflater.from(getActivity()).inflate(R.layout.fresh_login_dialog_style, null);
    ButterKnife.bind(this, loginView);

    // The ordinal written by show() is turned back into the Account.Type.
    int type = getArguments().getInt("account_type");
    accountType = Account.Type.values()[type];

    // Each type gets its own hint. Services with a fixed host have their server field prefilled,
    // and for TheOldReader and BazQux the field is also hidden.
    if (accountType == Account.Type.FRESHRSS) {
      apiTipTv.setText(R.string.fresh_rss_hint);
    } else if (accountType == Account.Type.TTRSS) {
      apiTipTv.setText(R.string.tt_rss_hint);
    } else if (accountType == Account.Type.FEVER) {
      apiTipTv.setText(R.string.fever_rss_hint);
    } else if (accountType == Account.Type.FEVER) {
      apiTipTv.setText("");
    } else if (accountType == Account.Type.THEOLDREADER) {
      apiTipTv.setText("");
      // A prefilled URL still goes through login's slash stripping and normalisation, so it ends
      // with a single trailing slash.
      serverEt.setText("https://theoldreader.com/");
      serverEt.setVisibility(View.GONE);
    } else if (accountType == Account.Type.FEEDBIN) {
      apiTipTv.setText("");
      serverEt.setText("https://api.feedbin.com/");
      // FEEDBIN keeps the server field visible but moves focus to the user name, since the server
      // is already filled in.
      userEt.requestFocus();
    } else if (accountType == Account.Type.BAZQUX) {
      apiTipTv.setText("");
      serverEt.setText("https://bazqux.com/");
      serverEt.setVisibility(View.GONE);
    }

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
    // This stops any login still in progress, and the doOnUnsubscribe above dismisses its progress
    // dialog.
    subscriptions.unsubscribe();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    getDialog().setCanceledOnTouchOutside(true);
  }
}
