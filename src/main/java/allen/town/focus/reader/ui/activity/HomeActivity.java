/*
 * Runs the app's main screen: a drawer whose header shows the current account and a content area
 * holding MainFragment. onCreate binds the header to the stored account id, refreshes it whenever
 * that preference changes or a DefaultEvent arrives, and then starts the server checks for
 * upgrades and notices, an optional sync, and the reopening of the last reading group.
 * accountIdPref is the shared state. The header, the sync target and the reopened group all
 * resolve their account through it. onDestroy undoes the subscriptions and may clear the cache
 * directory when it has grown past the user's limit.
 */
package allen.town.focus.reader.ui.activity;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.UpgradeHelper;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.event.DefaultEvent;
import allen.town.focus.reader.livecolor.view.LiveImageView;
import allen.town.focus.reader.service.WorkScheduler;
import allen.town.focus.reader.settings.Preference2;
import allen.town.focus.reader.settings.Prefs;
import allen.town.focus.reader.ui.dialog.MessageDialog;
import allen.town.focus.reader.ui.fragment.MainFragment;
import allen.town.focus.reader.ui.reading.ReadingGroup;
import allen.town.focus.reader.ui.reading.TodayGroup;
import allen.town.focus.reader.ui.activity.util.StatusBarHelper;
import allen.town.focus.reader.util.ReadingGroupStorage;
import allen.town.focus.reader.util.ThemeUtils;
import allen.town.focus.reader.util.FileSizeUtils;
import allen.town.focus_common.ad.InterstitialAdHelper;
import allen.town.focus_common.ad.RewardedAdHelper;
import allen.town.focus_common.dialog.DialogHelper;
import allen.town.focus_common.extensions.ActivityExtensions;
import allen.town.focus_common.http.LeanApi;
import allen.town.focus_common.http.LeanQueryResponseBase;
import allen.town.focus_common.http.bean.LeanNotifyBean;
import allen.town.focus_common.http.bean.LeanUpgradeBean;
import allen.town.focus_common.inappupdate.InAppPlayUpdateUtil;
import allen.town.focus_common.util.Logger;
import allen.town.focus_common.util.NotifyUtils;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.OnClick;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Locale;

import rx.subscriptions.CompositeSubscription;

public class HomeActivity extends ThemedActivity {
	@BindView(R.id.drawerLayout)
	DrawerLayout drawerLayout;

	@BindView(R.id.account_container)
	View accountContainer;
	@BindView(R.id.account_label)
	TextView accountLabel;
	@BindView(R.id.account_type)
	TextView accountType;
	@BindView(R.id.account_logo)
	LiveImageView accountLogo;
	@BindView(R.id.account_current_last_sync_time)
	TextView accountCurrentLastSyncTime;
	@BindView(R.id.account_more)
	ImageView accountMore;
	@BindView(R.id.profile)
	ImageView profile;
	/**
	 * Found in the layout and cast to DrawerLayout.DrawerListener in onCreate, so that fragment
	 * must implement the listener or the cast throws; it is also the host passed to
	 * ReadingGroupActivity.showGroup.
	 */
	Fragment accountsFragment;

	private Preference2<String> accountIdPref;
	/**
	 * Holds the event bus subscription made in onCreate; onDestroy unsubscribes it.
	 */
	private CompositeSubscription subscriptions = new CompositeSubscription();

	/**
	 * Kept in a field so the same listener instance can be removed in onDestroy.
	 */
	private Preference2.PrefListener accountChangeListener = this::updateAccountViews;

	/**
	 * Shows at most one notice, the first result. It returns early if that notice is disabled, if
	 * its version is already recorded, or if its Chinese text is empty; that last check applies
	 * even when English text would be shown. Recording the version afterwards keeps a notice from
	 * appearing again.
	 */
	private void showServerNotify(LeanQueryResponseBase response) throws Exception {
		if (response == null || response.getResults() == null) {
			return;
		}
		ArrayList<LeanNotifyBean> list = (ArrayList<LeanNotifyBean>) response.getResults();
		if (list == null || list.size() <= 0) {
			return;
		}
		LeanNotifyBean leanNotifyBean = list.get(0);
		if (!leanNotifyBean.getEnable()) {
			return;
		}
		if (MyApp.getPrefs(this).feedPreferences.isNotifyVersion(leanNotifyBean.getVersion())) {
			return;
		}
		Logger.info("get notify from server");
		if (TextUtils.isEmpty(leanNotifyBean.getContent_cn())) {
			return;
		}
		String currentLanguage = Locale.getDefault().getLanguage();
		// Only the language code is compared, so any Chinese locale, whatever its region, gets the
		// Chinese text.
		if ("zh".equals(currentLanguage)) {
			MessageDialog.show(this, leanNotifyBean.getContent_cn());
		} else {
			MessageDialog.show(this, leanNotifyBean.getContent_en());
		}
		MyApp.getPrefs(this).feedPreferences.setLastCheckedNotifyVersion(leanNotifyBean.getVersion());
	}

	private void onAccountEvent(DefaultEvent event) {
		updateAccountViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		StatusBarHelper.apply(this);

		// Must be assigned before updateAccountViews runs, because that method reads the stored
		// id.
		accountIdPref = MyApp.getPrefs(this).currentAccount;
		accountIdPref.addListener(accountChangeListener);

		accountsFragment = getSupportFragmentManager().findFragmentById(R.id.accounts_fragment);

		drawerLayout.addDrawerListener((DrawerLayout.DrawerListener) accountsFragment);

		// May call finish() when no account matches, yet the rest of onCreate still runs.
		updateAccountViews();

		checkAppVersion();
		fetchServerNotify();

		// Only on a fresh start: after recreation the fragment manager restores MainFragment
		// itself, so adding it again would stack a second copy, and the last group is not
		// reopened.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content, MainFragment.newInstance(getIntent().getBooleanExtra("arg_first_launch", false)))
					.commit();
			openLastReadingGroup();
		}
		WorkScheduler.restoreBackgroundSync(this);
		if (!isChangingConfigurations() && Prefs.isRefreshOnStart(this)) {
			// A start mode other than the default syncs every account; otherwise only the selected
			// account is synced.
			if (Prefs.isRefreshOnStartModeCustom(this)) {
				WorkScheduler.startSyncForAll(this);
			} else {
				// The account is looked up by the stored id at this point, so the selected account
				// is the one synced.
				WorkScheduler.startSyncForAccount(this,
						MyApp.getDatabase(this).getAccountStore().getAccountById(accountIdPref.getValue()));
			}
		}
		InAppPlayUpdateUtil.checkUpdate(this, 251);
		RewardedAdHelper.load(this);
		ActivityExtensions.setup(this);

		// Any DefaultEvent on the bus refreshes the header, whatever the event carries.
		subscriptions.add(MyApp.getEventBus(this)
				.observe(DefaultEvent.class)
				.subscribe(this::onAccountEvent));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Detaches the listener so preference changes no longer call updateAccountViews on a
		// destroyed activity.
		accountIdPref.removeListener(accountChangeListener);
		// Starts background work after the activity is destroyed; the size check and clearing
		// finish later.
		autoClearCache();

		subscriptions.unsubscribe();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open drawer and consumes the key; otherwise the default handling
		// applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (drawerLayout.isDrawerOpen(Gravity.START)) {
				closeDrawer();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@OnClick
	public void manageAccounts() {
		// The arrow is chosen from the visibility before the toggle: a GONE container becomes
		// VISIBLE and gets the up arrow.
		if (accountContainer.getVisibility() == View.GONE) {
			accountMore.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_navigation_arrow_drop_up));
		} else {
			accountMore.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_navigation_arrow_drop_down));
		}
		accountContainer.setVisibility(accountContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	@OnClick
	public void openDrawer() {
		drawerLayout.openDrawer(Gravity.START);
	}

	public void closeDrawer() {
		drawerLayout.closeDrawer(Gravity.START);
	}

	/**
	 * Static accessor used by the anonymous Consumer in openLastReadingGroup to read the account
	 * preference.
	 */
	static Preference2 getAccountIdPref(HomeActivity homeActivity) {
		return homeActivity.accountIdPref;
	}

	/**
	 * With no observeOn, the consumer, including the call to showGroup, runs on an io scheduler
	 * thread.
	 */
	private void openLastReadingGroup() {
		Observable
				.just(0)
				.subscribeOn(Schedulers.io())
				.subscribe(new Consumer<Integer>() {
					@Override
					public void accept(Integer integer) {
						ReadingGroup currentGroup = ReadingGroupStorage.getCurrent();
						if (currentGroup != null) {
							// A TodayGroup is reopened only when isPurchase reports true;
							// otherwise nothing opens.
							if (currentGroup instanceof TodayGroup) {
								if (!MyApp.getInstance().isPurchase(null, false)) {
									return;
								}
							}
							// An empty display title sets the storage lock instead of opening the
							// group; onPause clears that lock again.
							if (TextUtils.isEmpty(currentGroup.getDisplayTitle())) {
								Logger.warn("found read group may encrypted");
								ReadingGroupStorage.setLocked(true);
							} else {
								ReadingGroupActivity.showGroup(accountsFragment, MyApp.getDatabase(HomeActivity.this).getAccountStore().getAccountById((String) getAccountIdPref(HomeActivity.this).getValue()), currentGroup);
							}
						}
					}
				});
	}

	private void checkAppVersion() {
		Logger.debug("app version %s , %s", "2.70.56.20251207", 251);
		Logger.debug("Android: " + Build.VERSION.RELEASE + " " + Build.MANUFACTURER + " " + Build.MODEL);

		// Whether any account is set goes with the upgrade query.
		boolean loggedIn = MyApp.getPrefs(this).currentAccount.isSet();

		LeanApi.queryUpgrade("YOUR_APP_ID", "YOUR_APP_KEY", loggedIn)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::showUpgradeIfNeeded);
	}

	private void autoClearCache() {
		int limit = Prefs.getAutoClearCache(this);
		// The "never" choice is compared as the integer parsed from its string resource.
		if (limit == Integer.parseInt(getString(R.string.pref_auto_clear_cache_values_never))) {
			Logger.debug("do not auto clear cache");
			return;
		}
		// limit is given in megabytes
		long limitSize = limit * 1048576L;
		// The directory size is computed on an io thread; the comparison and any clearing run on
		// the main thread.
		Observable
				.just(0)
				.map(this::computeCacheSize)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(cacheSize -> clearCacheIfOverLimit(limitSize, cacheSize));
	}

	private void fetchServerNotify() {
		// Server notices are fetched only when an account is selected.
		if (!MyApp.getPrefs(this).currentAccount.isSet()) {
			return;
		}
		LeanApi.queryNotify()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::showServerNotify);
	}

	private void showUpgradeIfNeeded(LeanUpgradeBean response) throws Exception {
		if (response == null) {
			return;
		}
		// Upgrade handling happens only when the server's version code is greater than 251 and
		// isAppVersion does not report that code; an equal code does nothing.
		if (response.getVersion_code() > 251) {
			if (!MyApp.getPrefs(this).feedPreferences.isAppVersion(response.getVersion_code())) {
				UpgradeHelper.handleUpgrade(this, response);
			}
		}
	}

	private Long computeCacheSize(Integer integer) throws Exception {
		long cacheSize = FileSizeUtils.getDirSize(getCacheDir());
		return cacheSize;
	}

	private void clearCacheIfOverLimit(long limitSize, Long cacheSize) throws Exception {
		Logger.debug("cache size %s limit size %s", cacheSize, limitSize);
		// The comparison is strict. With a 100 MB limit of 104,857,600 bytes, a cache of exactly
		// that size is kept and one byte more clears it.
		if (cacheSize > limitSize) {
			Logger.info("auto clear cache");
			FileSizeUtils.clearDirectory(getCacheDir());
		}
	}

	/**
	 * Runs on create, on account preference changes and on DefaultEvent. It finishes the
	 * activity when no account matches the stored id.
	 */
	public void updateAccountViews() {
		Account account = MyApp.getDatabase(this).getAccountStore().getAccountById(accountIdPref.getValue());
		if (account == null) {
			finish();
			return;
		}

		accountLabel.setText(account.label());
		accountType.setText(account.type().getLabel());

		Drawable icon = getResources().getDrawable(account.type().getIconRes());

		updateLastSyncTime(account.id());

		// Tints the profile icon to the theme's toolbar text colour so it follows the current
		// theme.
		profile.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorToolbarText), PorterDuff.Mode.SRC_IN);
		accountLogo.setImageDrawable(icon);

		// The drop arrow takes the account type label's current text colour, keeping the two
		// visually matched.
		accountMore.setColorFilter(accountType.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Public so other code can refresh only the sync line for a given account id without
	 * rebuilding the whole header.
	 */
	public void updateLastSyncTime(String accountId) {
		accountCurrentLastSyncTime.setText(getString(R.string.last_sync_format,
				MyApp.getPrefs(this).feedPreferences.getLastSyncText(this, accountId)));
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Releases the lock set by openLastReadingGroup each time the screen leaves the
		// foreground.
		ReadingGroupStorage.setLocked(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		DialogHelper.resume();
	}

	@Override
	public void onStart() {
		super.onStart();
		DialogHelper.start(this);
		// A new helper is created on each onStart, so the ad attempt repeats every time the
		// activity becomes visible.
		new InterstitialAdHelper().showAd(this);
		NotifyUtils.checkNotify(this, PreferenceManager.getDefaultSharedPreferences(this), 251L);
	}
}
