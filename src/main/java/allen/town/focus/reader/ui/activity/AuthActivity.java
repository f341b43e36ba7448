package allen.town.focus.reader.ui.activity;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.api.feedly.FeedlyAuth;
import allen.town.focus.reader.api.inoreader.InoreaderAuth;
import allen.town.focus.reader.api.inoreader.InoreaderFocusAuth;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.settings.CurrentAccountPreference;
import allen.town.focus_common.util.Logger;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class AuthActivity extends ThemedActivity {
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_auth);

        Logger.debug("action: " + getIntent().getAction());

        if (!((Intent.ACTION_VIEW.equals(getIntent().getAction()) ||
                "org.chromium.arc.intent.action.VIEW".equals(getIntent().getAction())))) {
            return;
        }

        handleAuthIntent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        subscriptions.unsubscribe();
    }

    private void handleAuthIntent() {
        Uri authData = getIntent().getData();

        if (authData == null) {
            returnToLogin();
            return;
        }

        Logger.debug("authenticate data" + authData);

        String code = authData.getQueryParameter("code");

        // error
        if (TextUtils.isEmpty(code)) {
            returnToLogin();
            return;
        }

        Logger.debug("code = " + code);

        Observable<Account> sub = null;

        if (authData.toString().contains("palabre://feedlyauth")) {
            sub = new FeedlyAuth(this).login(code);
        }else if (authData.toString().contains("allentown://inoreaderoauth")) {
            if (authData.toString().contains("FocusReader_innoreader")) {
                sub = new InoreaderFocusAuth().login(code);
            }else {
                sub = new InoreaderAuth().login(code);
            }
        } else if (authData.toString().contains("urn:ietf:wg:oauth:2.0:oob")) {
            sub = new FeedlyAuth(this).login(code);
        } else if (authData.toString().contains("allentown://baseoauth")) {
            completeSignIn((Account) getIntent().getExtras().getParcelable("account_key"));
            return;
        }

        if (sub != null) {
            subscriptions.a(
                    sub.M(Schedulers.c())
                            .z(AndroidSchedulers.b())
                            .L(this::completeSignIn,
                                    this::onAuthError)
            );
        } else {
            returnToLogin();
        }

    }

    public void onAuthError(Throwable error) {
        Logger.error(error, "Cannot authenticate");
        FirebaseCrashlytics.getInstance().recordException(error);

        returnToLogin();
    }

    private void returnToLogin() {
        Toast.makeText(this, R.string.add_account_failed, Toast.LENGTH_LONG).show();

        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
    }

    public void completeSignIn(Account account) {
        // mark active account
        CurrentAccountPreference<String> currentAccount = MyApp.getSettings(this).currentAccountId;

        MyApp.getAppData(this).getAccounts().add(account);
        currentAccount.set(account.id());

        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("arg_first_launch", true);

        startActivity(intent);
    }
}
