/*
 * Shows the entries of one reading group in a swipeable pager, one ArticleView per entry, with a
 * bottom action bar and an action sheet for the current page. onCreate reads the arguments, opens
 * the account's SyncService and subscribes to event-bus requests for navigation and scrolling.
 * onViewCreated builds a paged or scrolling pager and queries entries on an IO thread;
 * onEntriesLoaded and setupPager then open the selected entry. The entries array is state shared
 * with the adapter: read and starred toggles rebuild the current FeedEntry in place, start an
 * ArticleMarker task on Schedulers.io(), and refresh the buttons. PageChangeListener refreshes the
 * buttons, marks newly shown unread entries read and saves the progress of the page being left,
 * while onStart and onStop bind and unbind PlayService when the TTS engine is enabled.
 */
package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.audioplay.PlayService;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.db.ReaderDatabase;
import allen.town.focus.reader.event.ChapterPositionEvent;
import allen.town.focus.reader.event.EventBus;
import allen.town.focus.reader.event.SwitchEvent;
import allen.town.focus.reader.event.SyncEvent;
import allen.town.focus.reader.event.ToggleEvent;
import allen.town.focus.reader.service.ArticleMarker;
import allen.town.focus.reader.service.SyncService;
import allen.town.focus.reader.settings.Preference2;
import allen.town.focus.reader.settings.FontCache;
import allen.town.focus.reader.settings.Prefs;
import allen.town.focus.reader.ui.activity.SettingsActivity;
import allen.town.focus.reader.ui.activity.util.SystemUiHelper;
import allen.town.focus.reader.ui.customtabs.CustomTabHelper;
import allen.town.focus.reader.ui.dialog.ConfirmDialog;
import allen.town.focus.reader.ui.dialog.MessageDialog;
import allen.town.focus.reader.ui.dialog.StyleDialog;
import allen.town.focus.reader.ui.reading.ReadingGroup;
import allen.town.focus.reader.ui.reading.quick_share.QuickShareService;
import allen.town.focus.reader.ui.widget.ArticleView;
import allen.town.focus.reader.ui.widget.ArticleWebView;
import allen.town.focus.reader.ui.widget.BottomSheetActions;
import allen.town.focus.reader.ui.widget.ReadingGradients;
import allen.town.focus.reader.ui.widget.ReadingPager;
import allen.town.focus.reader.util.FooterAnimator;
import allen.town.focus.reader.util.DeviceUtils;
import allen.town.focus.reader.util.ImageUtils;
import allen.town.focus.reader.util.Intents;
import allen.town.focus.reader.util.PermissionUtils;
import allen.town.focus.reader.util.ThemeUtils;
import allen.town.focus.reader.util.UiHelper;
import allen.town.focus_common.util.Logger;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.ViewCollections;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.List;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;

import pub.devrel.easypermissions.EasyPermissions;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Implements EasyPermissions.PermissionCallbacks because onRequestPermissionsResult forwards every
 * result to EasyPermissions, which then calls onPermissionsGranted or onPermissionsDenied with the
 * request codes 1004 (image save) or 1005 (phone state for audio).
 */
public class ArticleFragment extends ThemedFragment implements EasyPermissions.PermissionCallbacks {
    /**
     * Assigned only by setupOverlayHelper on large screens; on other devices it stays null.
     */
    public SystemUiHelper overlayHelper;
    /**
     * The eight bottom-bar buttons as one list, so onViewCreated can tint them all in a single
     * ViewCollections.run pass.
     */
    @BindViews({R.id.action_previous_entry, R.id.action_update_read_status, R.id.action_update_starred_status, R.id.popup_menu_anchor, R.id.action_next_entry, R.id.action_quick_share, R.id.action_full_text, R.id.action_ai}) List<ImageButton> actionsIcons;
    @BindView(R.id.action_previous_entry) ImageButton previousEntryView;
    @BindView(R.id.action_next_entry) ImageButton nextEntryView;
    @BindView(R.id.action_update_read_status) ImageButton updateStatusButton;
    @BindView(R.id.action_update_starred_status) ImageButton updateStarredStatusButton;
    @BindView(R.id.action_full_text) ImageButton fullTextButton;
    @BindView(R.id.action_ai) ImageButton aiButton;
    @BindView(R.id.actions_container) View actionsContainer;
    @BindView(R.id.content_animator) ViewAnimator contentAnimator;
    @BindView(R.id.popup_menu_anchor) View popupMenuAnchor;
    @BindView(R.id.action_quick_share) ImageButton quickShareButton;
    private ReadingGroup readingGroup;
    private Account account;
    private ReadingPager pager;
    private ReadingAdapter adapter;
    /**
     * Loaded once per view from the query in onViewCreated; index i is pager page i. The same
     * array object is handed to ReadingAdapter, so in-place replacements here are what
     * later-instantiated pages see. It is null until onEntriesLoaded runs, so every method that
     * indexes it requires the load to have finished.
     */
    private FeedEntry[] entries;
    /**
     * Its value is read once, when the entry query is built in onViewCreated.
     */
    private Preference2<Boolean> readFilter;
    private String selectedEntryId;
    /**
     * Used only to compute the query offset in onViewCreated; the page to open is found by
     * selectedEntryId.
     */
    private int selectedEntryPosition;
    private ReadingGroup.ReadingOrder readingOrder;
    private long includeReadSince;
    private ReaderDatabase database;
    private SyncService syncService;
    /**
     * Assigned in onViewCreated and unsubscribed in onDestroy.
     */
    private Subscription entriesSubscription;
    /**
     * Provides the status bar height used as each page's top padding and, on large screens, the
     * bottom inset added to the action bar; recreated on configuration change.
     */
    private SystemBarTintManager systemBarTint;
    private ArticleView.OnScrollListener scrollListener = this::onScrollChanged;
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureHandler();
    /**
     * 96dp converted to pixels in onCreate; setupPager passes it to ReadingAdapter as the bottom
     * padding of every article page.
     */
    private int swipeThreshold = 0;
    private BottomSheetLayout bottomSheet;
    private BottomSheetActions<ArticleView> bottomSheetActions;
    /**
     * Holds the three event-bus subscriptions made in onCreate; all are released together in
     * onDestroy.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    private LanguageIdentifier languageIdentifier;
    /**
     * Remembers the image URL while the storage permission request 1004 is pending;
     * onPermissionsGranted saves it. Only one URL is kept, so a second saveImage call before the
     * result replaces the first.
     */
    private String pendingImageUrl;
    /**
     * Set when the binding completes and null until then, so getPlayService can return null right
     * after onStart.
     */
    public PlayService playService;
    /**
     * Set when onStart requests a bind and cleared in onStop before unbinding, so one bind is
     * matched by at most one unbind.
     */
    private boolean playServiceBound;
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            // The cast requires PlayService to return its LocalBinder from onBind, which holds
            // only for a service bound in the same process.
            playService = ((allen.town.focus.reader.audioplay.PlayService.LocalBinder) arg1).getService();
            Logger.debug("tts onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Logger.debug("tts onServiceDisconnected");
        }
    };
    private PageChangeListener pageChangeListener = new PageChangeListener();

    /**
     * Only ever makes buttons visible: a button whose key is absent keeps the visibility it has in
     * the layout. Each key is compared with the string resources; unknown keys are ignored and a
     * repeated key just sets VISIBLE again.
     */
    private void applyBottomBarVisibility() {
        for (String key : Prefs.getBottomBarArticleButtons(getContext())) {
            if (key.equals(getString(R.string.pref_article_view_custom_bottom_bar_read_key))) {
                updateStatusButton.setVisibility(View.VISIBLE);
            } else if (key.equals(getString(R.string.pref_article_view_custom_bottom_bar_star_key))) {
                updateStarredStatusButton.setVisibility(View.VISIBLE);
            } else if (key.equals(getString(R.string.pref_article_view_custom_bottom_bar_next_key))) {
                nextEntryView.setVisibility(View.VISIBLE);
            } else if (key.equals(getString(R.string.pref_article_view_custom_bottom_bar_full_key))) {
                fullTextButton.setVisibility(View.VISIBLE);
            } else if (key.equals(getString(R.string.pref_article_view_custom_bottom_bar_share_key))) {
                quickShareButton.setVisibility(View.VISIBLE);
            } else if (key.equals(getString(R.string.pref_article_view_custom_bottom_bar_ai_key))) {
                aiButton.setVisibility(View.VISIBLE);
            } else if (key.equals(getString(R.string.pref_article_view_custom_bottom_bar_previous_key))) {
                previousEntryView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The bundle keys written here must match the ones onCreate reads back.
     */
    public static ArticleFragment newInstance(ReadingGroup readingGroup, long includeReadSince, String selectedEntryId, int selectedEntryPosition, Account account) {
        ArticleFragment fragment = new ArticleFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable("arg_account", account);
        arguments.putParcelable("arg_reading_group", readingGroup);
        arguments.putLong("arg_include_read_since", includeReadSince);
        arguments.putString("arg_selected_entry", selectedEntryId);
        arguments.putInt("arg_selected_entry_position", selectedEntryPosition);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Works on the difference between newb and newt: below -10 it hides a visible bar, above 10 it
     * shows a gone bar, but only if the bottom-bar preference is on. Values from -10 to 10 change
     * nothing, so small scroll jitter does not flicker the bar; for example newt 500 and newb 520
     * give 20, which shows the bar.
     */
    private void onScrollChanged(int oldt, int newt, int oldb, int newb) {
        if (actionsContainer.getVisibility() == View.VISIBLE && newb - newt < -10) {
            FooterAnimator.animateFooter(false, actionsContainer, getContext());
        }
        else if (actionsContainer.getVisibility() == View.GONE && newb - newt > 10) {
            if (Prefs.isArticleViewBottomBar(getContext())) {
                FooterAnimator.animateFooter(true, actionsContainer, getContext());
            }
        }
    }

    /**
     * Opens SettingsActivity whatever result the confirm dialog reports; it is the listener for
     * the dialog shown from the audio action.
     */
    private void onTtsEnableConfirmedAudio(int result, Bundle args) {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Same as onTtsEnableConfirmedAudio, but for the dialog shown after READ_PHONE_STATE is
     * granted.
     */
    private void onTtsEnableConfirmedPermission(int result, Bundle args) {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * service is the value captured in onViewCreated and may be null, which quickShare turns into
     * a plain link share.
     */
    private void onQuickShareClick(QuickShareService service, View v) {
        quickShare(service);
    }

    /**
     * Tints each action icon with the theme icon colour via SRC_IN, except the quick share button
     * when the service is CUBOX, whose icon keeps its own colours. The index argument is not used.
     */
    private void onQuickShareIconClick(QuickShareService service, ImageButton icon, int i) {
        if (icon.getId() == R.id.action_quick_share && service == QuickShareService.CUBOX) {
            return;
        }
        applyIconTint(ThemeUtils.getIconColor(getActivity()), icon);
    }

    /**
     * The long-click counterpart of showAIContent: it passes true as the second fetchContent
     * argument where the click passes false. Returning true consumes the long press so the click
     * handler does not also fire.
     */
    private boolean onAiLongClick(View view) {
        final ArticleView articleView = getCurrentArticleView();
        articleView.fetchContent(false, true);
        return true;
    }

    /**
     * The current ArticleView is set as the sheet's data; BottomSheetActions passes it back to
     * onActionSelected when an item is picked.
     */
    private void onPopupMenuShow(View v) {
        FontCache.apply(getContext());
        bottomSheetActions.setData(getCurrentArticleView());
        bottomSheetActions.setTitle(getCurrentEntry().title());
        bottomSheet.showWithSheetView(bottomSheetActions);
    }

    private void onBarVisibilityRequested(boolean toVisible) {
        if (toVisible) {
            Prefs.isArticleViewBottomBar(getContext());
        }
    }

    /**
     * Called when the full five-step tutorial completes, clearing both flags so neither tutorial
     * is shown again.
     */
    private void resetFirstUseFlags() {
        MyApp.getPrefs(getContext()).firstUseAi.setValue(false);
        MyApp.getPrefs(getContext()).firstUseArticleView.setValue(false);
    }

    private void resetAiFirstUseFlag() {
        MyApp.getPrefs(getContext()).firstUseAi.setValue(false);
    }

    /**
     * The unread task runs in the background with no result handling; the local entry is replaced
     * right away so the button updates without waiting for the database or sync.
     */
    private void markEntryAsUnread() {
        FeedEntry entry = getCurrentEntry();
        ArticleMarker.markAsUnread(entry, database, syncService)
                .subscribeOn(Schedulers.io())
                .subscribe();
        // Writes at the pager's current index, the same position getCurrentEntry read, so the
        // rebuilt entry replaces the one just marked.
        entries[pager.getCurrentItem()] = FeedEntry.builder(entry).unread(true).build();
        updateReadStatusButton();
    }

    /**
     * On first use a one-time explanation dialog is shown and its flag cleared; the URL is opened
     * in either case.
     */
    private void openInBrowser() {
        final boolean firstUseOpenInWeb = MyApp.getPrefs(getContext()).firstOpenInWeb.getValue();
        if (firstUseOpenInWeb) {
            MessageDialog.show(getActivity(), getString(R.string.first_use_open_in_web));
            MyApp.getPrefs(getContext()).firstOpenInWeb.setValue(false);
        }
        FeedEntry entry = getCurrentEntry();
        CustomTabHelper.openUrl(getActivity(), entry.url());
    }

    /**
     * Enabled means page up, otherwise page down, each by 90% of the WebView height. Page up at
     * scrollY 0 or less moves to the previous entry instead. Page down computes the scrollable
     * range as contentHeight times scale minus height; if that is negative or less than 100 px
     * remain, it moves to the next entry. Example: content 2000, scale 1.5, height 1000 gives a
     * range of 2000; at scrollY 1950, 2000 - 2050 is at most 0, so the next entry opens.
     */
    private void onScrollPageRequested(ToggleEvent event) {
        // Both checks are needed because the current page may not have a view yet, and its view
        // may not have a WebView.
        if (getCurrentArticleView() == null || getCurrentArticleView().getWebView() == null) return;
        ArticleWebView webView = getCurrentArticleView().getWebView();
        if (event.getEnabled()) {
            int scrollY = webView.getScrollY();
            if (scrollY <= 0) {
                previousEntry();
                return;
            }
            webView.scrollTo(0, (scrollY - (int) (webView.getHeight() * 0.9)));
        } else {
            int scrollY = webView.getScrollY();
            int height = webView.getHeight();
            float webCalculatedHeight = (webView.getContentHeight() * webView.getScale() - height);
            if (webCalculatedHeight < 0 || ((int) webCalculatedHeight - (scrollY + 100)) <= 0) {
                nextEntry();
                return;
            }
            // Example: scrollY 500 and height 1000 scroll to 1400.
            webView.scrollTo(0, (scrollY + (int) (height * 0.9)));
        }
    }


    /**
     * Enabled jumps to the top of the article, otherwise to the bottom; it does nothing while the
     * current page has no view or WebView.
     */
    private void onScrollTopRequested(SwitchEvent event) {
        if (getCurrentArticleView() == null || getCurrentArticleView().getWebView() == null) {
            return;
        }
        ArticleWebView webView = getCurrentArticleView().getWebView();
        if (event.getEnabled()) {
            webView.scrollTo(0, 0);
        } else {
            webView.scrollToBottom();
        }
    }

    /**
     * SRC_IN paints the tint colour wherever the icon has pixels, keeping its alpha, so every icon
     * shows in one flat colour; invalidate makes the change redraw.
     */
    static void applyIconTint(int iconTint, ImageButton icon) {
        icon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        icon.invalidate();
    }

    /**
     * Builds the adapter over the loaded array and jumps to the entry whose id equals
     * selectedEntryId. If no entry matches, for example because it is outside the loaded window,
     * the pager opens at page 0. All pages share one GestureDetector, and the status bar height
     * becomes each page's top padding.
     */
    private void setupPager() {
        ArticleView.OnScrollListener scrollListener = this.scrollListener;
        GestureDetector gestureDetector = new GestureDetector(getActivity(), gestureListener);
        adapter = new ReadingAdapter(getContext(), entries, swipeThreshold, systemBarTint.getConfig().getStatusBarHeight(), scrollListener, gestureDetector);

        pager.setAdapter(adapter);

        int pagePosition = 0;

        for (int i = 0, s = entries.length; i < s; i++) {
            if (entries[i].id().equals(selectedEntryId)) {
                pagePosition = i;
                break;
            }
        }
        // false skips the swipe animation so the reader lands directly on the chosen entry.
        pager.setCurrentItem(pagePosition, false);
        // The pager starts settled here, so the first swipe saves this page's progress.
        pageChangeListener.lastSelectedPage = pagePosition;

        // transition to pager
        contentAnimator.setDisplayedChild(1);

        // The entries.length check keeps an empty result from calling onPageSelected, which would
        // index an empty array.
        if (pageChangeListener != null && pagePosition == 0 && entries.length > 0) {
            // manually call page change listener for 0
            // ViewPager doesn't do this if position is 0 (no change)
            pageChangeListener.onPageSelected(0);
        }
    }

    /**
     * Only large screens get an overlay helper; it is rebuilt on each configuration change, with
     * onBarVisibilityRequested as its listener.
     */
    private void setupOverlayHelper() {
        if (DeviceUtils.isLargeScreen()) {
            overlayHelper = SystemUiHelper.create(getActivity(), pager.getView(), 4);
            overlayHelper.apply();
            overlayHelper.setListener(this::onBarVisibilityRequested);
        }
    }

    private void shareLink() {
        Logger.debug("shareLink");
        FeedEntry entry = getCurrentEntry();
        Intents.shareEntry(getActivity(), entry);
    }

    private void showStyleDialog() {
        StyleDialog.showDialog(getActivity().getSupportFragmentManager());
    }

    /**
     * When firstUseArticleView is set, it queues five showcase steps (reading mode, full text
     * twice, AI twice) and clears both flags on completion. Otherwise, if only firstUseAi is set,
     * it shows the single AI step and clears that flag. Flags are cleared in the completion
     * listeners, not when the queue starts.
     */
    private void showFirstUseTutorial() {
        final ArticleFragment $this = this;
        if (MyApp.getPrefs(getContext()).firstUseArticleView.getValue()) {
            FancyShowCaseView showCaseView1 = new FancyShowCaseView.Builder(getActivity())
                    .title(getString(R.string.first_use_readability))
                    .build();
            FancyShowCaseView showCaseView2 = new FancyShowCaseView.Builder(getActivity())
                    .title(getString(R.string.get_full_text))
                    .backgroundColor(ThemeUtils.getBackgroundColor(getContext()))
                    .roundRectRadius(8)
                    .focusOn(fullTextButton)
                    .build();
            FancyShowCaseView showCaseView20 = new FancyShowCaseView.Builder(getActivity())
                    .title(getString(R.string.get_full_text_method_switch))
                    .roundRectRadius(8)
                    .focusOn(fullTextButton)
                    .build();
            FancyShowCaseView showCaseView3 = new FancyShowCaseView.Builder(getActivity())
                    .title(getString(R.string.first_use_ai))
                    .backgroundColor(ThemeUtils.getBackgroundColor(getContext()))
                    .roundRectRadius(8)
                    .focusOn(aiButton)
                    .build();
            FancyShowCaseView showCaseView4 = new FancyShowCaseView.Builder(getActivity())
                    .title(getString(R.string.long_click_ai))
                    .backgroundColor(ThemeUtils.getBackgroundColor(getContext()))
                    .roundRectRadius(8)
                    .focusOn(aiButton)
                    .build();
            FancyShowCaseQueue showCaseQueue = new FancyShowCaseQueue()
                    .add(showCaseView1)
                    .add(showCaseView2)
                    .add(showCaseView20)
                    .add(showCaseView3)
                    .add(showCaseView4);
            showCaseQueue.show();
            showCaseQueue.setCompleteListener(() -> {
                $this.resetFirstUseFlags();
            });
        } else {
            if (MyApp.getPrefs(getContext()).firstUseAi.getValue()) {
                FancyShowCaseView showCaseView3 = new FancyShowCaseView.Builder(getActivity())
                        .title(getString(R.string.first_use_ai))
                        .backgroundColor(ThemeUtils.getBackgroundColor(getContext()))
                        .roundRectRadius(8)
                        .focusOn(aiButton)
                        .build();
                FancyShowCaseQueue showCaseQueue = new FancyShowCaseQueue()
                        .add(showCaseView3);
                showCaseQueue.show();
                showCaseQueue.setCompleteListener(() -> {
                    $this.resetAiFirstUseFlag();
                });
            }

        }
    }

    /**
     * Enabled moves to the next entry, otherwise the previous one; both methods ignore the request
     * at the ends of the list.
     */
    private void onNavigationRequested(SyncEvent event) {
        if (event.getEnabled()) {
            nextEntry();
        } else {
            previousEntry();
        }
    }

    /**
     * Static accessor used by the action-sheet lambda in onActivityCreated.
     */
    static BottomSheetLayout getBottomSheet(ArticleFragment $this) {
        return $this.bottomSheet;
    }

    /**
     * Static accessor used by PageChangeListener to read the pager's current item.
     */
    static ReadingPager getPager(ArticleFragment $this) {
        return $this.pager;
    }

    private void copyLink() {
        FeedEntry entry = getCurrentEntry();
        UiHelper.copyToClipboard(getActivity(), entry.url());
    }

    /**
     * Without storage permission it stores the URL and requests permission with code 1004, which
     * onPermissionsGranted matches. On Android 13 and later the request is READ_MEDIA_IMAGES, on
     * earlier versions write and read external storage. With permission it saves directly.
     */
    public void saveImage(String imageUrl) {
        if (!PermissionUtils.hasStoragePermission(getContext())) {
            pendingImageUrl = imageUrl;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissions(new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES
                }, 1004);
            } else {
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, 1004);
            }
            return;
        }
        ImageUtils.saveImageToGallery(getContext(), imageUrl);
    }

    /**
     * Copies the list into a fresh array sized to it; an empty list gives an adapter with no
     * pages. Replacing the array here means any earlier adapter keeps the old one, and setupPager
     * builds a new adapter over this one.
     */
    public void onEntriesLoaded(List<FeedEntry> entries) {
        Logger.info("LOADED %d entries", entries.size());
        this.entries = new FeedEntry[entries.size()];
        entries.toArray(this.entries);
        setupPager();
    }

    /**
     * The pager index is used directly as the array index, so it is only valid after entries are
     * loaded.
     */
    public FeedEntry getCurrentEntry() {
        int position = pager.getCurrentItem();
        Logger.debug("getCurrentEntry item " + position);
        return entries[position];
    }

    /**
     * Finds the page view by its position tag; findViewWithTag returns null when that page has not
     * been instantiated or attached, which callers check for.
     */
    public ArticleView getCurrentArticleView() {
        String tag = getArticleViewTag(pager.getCurrentItem());
        return (ArticleView) pager.findViewWithTag(tag);
    }

    public LanguageIdentifier getLanguageIdentifier() {
        return languageIdentifier;
    }

    public PlayService getPlayService() {
        return playService;
    }

    /**
     * For example position 3 gives "article-view-3". instantiateItem tags views with this, and
     * every lookup rebuilds it, so the format must stay the same in both places.
     */
    public String getArticleViewTag(int position) {
        return "article-view-" + position;
    }

    /**
     * Hides the bar at once, without the FooterAnimator transition used elsewhere.
     */
    public void hideActions() {
        actionsContainer.setVisibility(View.GONE);
    }

    /**
     * viaScroll is false when onPageSelected marks an entry on open and true when the read button
     * is tapped; it is passed both to the marker task and to the Prefs check below.
     */
    public void markCurrentRead(boolean viaScroll) {
        final FeedEntry entry = getCurrentEntry();
        ArticleMarker.markAsRead(entry, database, syncService, viaScroll)
                .subscribeOn(Schedulers.io())
                .subscribe();

        // The read task is sent in every case. The local copy only flips to read when
        // Prefs.isMarkReadOnOpen agrees for this trigger, and the button follows the local copy.
        if (Prefs.isMarkReadOnOpen(viaScroll, getContext())) {
            entries[pager.getCurrentItem()] = FeedEntry.builder(entry).unread(false).build();
        }
        updateReadStatusButton();
    }

    /**
     * Handles the action sheet's items; the activity parameter is not used, and the sheet is
     * dismissed after every action. For audio, an enabled TTS engine plays the current entry with
     * the bound PlayService. Otherwise, on Android 12 and later without READ_PHONE_STATE, it
     * requests that permission with code 1005 and skips the dialog, which onPermissionsGranted
     * then shows. Else it shows a dialog leading to settings.
     */
    public void onActionSelected(FragmentActivity activity, BottomSheetLayout bottomSheet, int action, ArticleView data) {
        switch (action) {
            case R.id.action_share:
                shareLink();
                break;
            case R.id.action_copy_link:
                copyLink();
                break;
            case R.id.action_fonts:
                showStyleDialog();
                break;
            case R.id.action_open_in_browser:
                openInBrowser();
                break;
            case R.id.action_audio_play:
                if (Prefs.isTtsEngineEnabled(getContext())) {
                    MyApp.getInstance().playbackController.play(getCurrentEntry().id(), getPlayService());
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{
                                    Manifest.permission.READ_PHONE_STATE
                            }, 1005);
                            // This break leaves the switch, so dismissSheet still runs while the
                            // permission prompt is shown.
                            break;
                        }
                    }
                    new ConfirmDialog.Builder(1, getString(R.string.pref_tts_engine_setting_enable_tip))
                            .setConfirmText(getString(R.string.ok))
                            .setCancelText(getString(R.string.cancel))
                            .setListener(this::onTtsEnableConfirmedAudio)
                            .build()
                            .show(getFragmentManager(), null);
                }
                break;
            default:
                break;
        }
        bottomSheet.dismissSheet();
    }

    /**
     * Sends a text/plain ACTION_SEND aimed at the service's package, with the entry URL as default
     * text. For YOUDAO, WEIZHI and CUBOX the text becomes the full text, else the content, else
     * "title | url", with the title as EXTRA_TITLE; CUBOX receives the HTML converted to plain
     * text followed by " | " and the URL. NOTION, JOPLIN and GOOGLE_KEEP keep the URL and get the
     * title as subject. A null service falls back to the system share of shareLink.
     */
    public void quickShare(QuickShareService service) {
        Logger.debug("quickShare");
        if (service == null) {
            shareLink();
            return;
        }
        FeedEntry entry = getCurrentEntry();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setPackage(service.getPackageName());
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, entry.url());
        // A second putExtra with EXTRA_TEXT replaces the URL set above, so only one text value is
        // sent.
        if (service == QuickShareService.YOUDAO || service == QuickShareService.WEIZHI || service == QuickShareService.CUBOX) {
            if (!TextUtils.isEmpty(entry.fullText())) {
                if (service == QuickShareService.CUBOX) {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(entry.fullText()).toString() + " | " + entry.url());
                } else {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, entry.fullText());
                }
            } else if (!TextUtils.isEmpty(entry.content())) {
                if (service == QuickShareService.CUBOX) {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(entry.content()).toString() + " | " + entry.url());
                } else {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, entry.content());
                }
            } else {
                shareIntent.putExtra(Intent.EXTRA_TEXT, entry.title() + " | " + entry.url());
            }
            shareIntent.putExtra(Intent.EXTRA_TITLE, entry.title());
        } else if (service == QuickShareService.NOTION || service == QuickShareService.JOPLIN || service == QuickShareService.GOOGLE_KEEP) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, entry.title());
        }

        // If no activity accepts the intent, for example because the target app is missing, a
        // snack tells the user instead.
        boolean started = Intents.startActivitySafely(getActivity(), shareIntent);
        if (!started) {
            UiHelper.showSnack(getActivity(), R.string.app_not_installed, Toast.LENGTH_SHORT);
        }
    }

    /**
     * The icon shows what a tap switches to: with the AI summary shown it offers the original,
     * otherwise the AI text. The long-click listener is set again on each call, and nothing
     * changes while there is no current view.
     */
    public void updateAiButton() {
        ArticleView articleView = getCurrentArticleView();
        if (articleView != null) {
            if (articleView.isAiSummaryShown()) {
                aiButton.setImageResource(R.drawable.ai_summary);
                aiButton.setContentDescription(getString(R.string.get_orgin_text));
            } else {
                aiButton.setImageResource(R.drawable.ai_original);
                aiButton.setContentDescription(getString(R.string.get_ai_text));
            }
            aiButton.setOnLongClickListener(this::onAiLongClick);
        }
    }

    /**
     * The icon follows isFullTextLoading. The long-click listener looks up the current view when
     * it fires, so it acts on whichever page is shown then, not the one shown when it was set.
     */
    public void updateFullTextButton() {
        ArticleView articleView = getCurrentArticleView();
        if (articleView != null) {
            if (articleView.isFullTextLoading()) {
                fullTextButton.setImageResource(R.drawable.ic_action_orgin_text);
                fullTextButton.setContentDescription(getString(R.string.get_orgin_text));
            } else {
                fullTextButton.setImageResource(R.drawable.ic_action_full_text);
                fullTextButton.setContentDescription(getString(R.string.get_full_text));
            }
            fullTextButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    getCurrentArticleView().showFullTextWayDialog();
                    return true;
                }
            });
        }
    }

    /**
     * The permission state is checked again because EasyPermissions calls this with only the
     * granted subset; for 1004 one of two storage permissions may be missing. Code 1005 continues
     * the audio flow by showing the TTS settings dialog that onActionSelected skipped.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        if (requestCode == 1004) {
            if (PermissionUtils.hasStoragePermission(getActivity())) {
                ImageUtils.saveImageToGallery(getContext(), pendingImageUrl);
            }
        } else if (requestCode == 1005) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                new ConfirmDialog.Builder(1, getString(R.string.pref_tts_engine_setting_enable_tip))
                        .setConfirmText(getString(R.string.ok))
                        .setCancelText(getString(R.string.cancel))
                        .setListener(this::onTtsEnableConfirmedPermission)
                        .build()
                        .show(getFragmentManager(), null);
            }
        }
    }

    /**
     * Nothing happens on denial; pendingImageUrl keeps its value until the next saveImage call.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
    }

    /**
     * The icon shows the action a tap would perform: an unread entry gets the "done" icon and
     * "mark as read" description, a read one gets the unread icon.
     */
    public void updateReadStatusButton() {
        FeedEntry entry = getCurrentEntry();
        if (entry.unread()) {
            updateStatusButton.setImageResource(R.drawable.ic_action_done);
            updateStatusButton.setContentDescription(getString(R.string.mark_as_read));
        } else {
            updateStatusButton.setImageResource(R.drawable.ic_action_unread);
            updateStatusButton.setContentDescription(getString(R.string.mark_as_unread));
        }

        updateStarredStatusButton.invalidate();
    }
    /**
     * Reads the starred state from the local array copy, which updateStarredStatus has already
     * flipped.
     */
    public void updateStarredButton() {
        FeedEntry entry = getCurrentEntry();
        if (entry.starred()) {
            updateStarredStatusButton.setImageResource(R.drawable.ic_action_star);
        } else {
            updateStarredStatusButton.setImageResource(R.drawable.ic_action_un_star);
        }
    }

    /**
     * Runs when a swipe starts settling; lastSelectedPage still holds the page being left because
     * it only moves once the pager is idle.
     */
    public void refreshPreviousArticle() {
        ArticleView articleView;
        try {
            int position = pageChangeListener.lastSelectedPage;
            // The last settled page is the one being left. A page without a view throws, and that
            // exception is swallowed, like any other failure here.
            String tag = getArticleViewTag(position);
            articleView = (ArticleView) pager.findViewWithTag(tag);
            articleView.saveReadingProgress();
        } catch (final Exception e) {
        }
    }

    /**
     * Called from a one-shot pre-draw listener in onViewCreated.
     */
    public void setupPopupMenuAnchor() {
        popupMenuAnchor.setOnClickListener(this::onPopupMenuShow);
    }

    //设置上一篇和下一篇功能
    @OnClick(R.id.action_previous_entry)
    public void previousEntry() {
        // No-op on the first page; the move is animated, so onPageSelected fires for the new page.
        int position = pager.getCurrentItem();
        if (position > 0) {
            pager.setCurrentItem(position - 1, true);
        }
    }

    @OnClick(R.id.action_next_entry)
    public void nextEntry() {
        // Stops at the last page; adapter.getCount() equals the length of the loaded array.
        int position = pager.getCurrentItem();
        if (position < adapter.getCount() - 1) {
            pager.setCurrentItem(position + 1, true);
        }
    }

    @OnClick(R.id.action_ai)
    public void showAIContent() {
        // Does nothing while the current page has no view; the long press variant is
        // onAiLongClick.
        ArticleView view = getCurrentArticleView();
        if (null != view) {
            view.fetchContent(false, false);
        }
    }

    @OnClick(R.id.action_full_text)
    public void showReadableContent() {
        // The same call as the default double-tap action in GestureHandler.
        ArticleView view = getCurrentArticleView();
        if (null != view) {
            view.refreshContent(false);
        }
    }

    @OnClick(R.id.action_update_read_status)
    public void updateReadStatus() {
        // A snack is shown first, then the state flips. Marking read passes true as viaScroll, so
        // the local copy changes only when Prefs.isMarkReadOnOpen(true, …) allows it.
        FeedEntry entry = getCurrentEntry();
        if (entry.unread()) {
            UiHelper.showSnack(getActivity(), R.string.marked_as_read, Toast.LENGTH_SHORT);
            markCurrentRead(true);
        } else {
            UiHelper.showSnack(getActivity(), R.string.marked_as_unread, Toast.LENGTH_SHORT);
            markEntryAsUnread();
        }
    }

    @OnClick(R.id.action_update_starred_status)
    public void updateStarredStatus() {
        // The marker task runs in the background without waiting; the local entry's starred flag
        // is flipped right away and the button redrawn from it.
        FeedEntry entry = getCurrentEntry();
        Observable task;
        if (!entry.starred()) {
            task = ArticleMarker.markAsStarred(entry, database, syncService);
            UiHelper.showSnack(getActivity(), R.string.marked_as_starred, Toast.LENGTH_SHORT);
        } else {
            task = ArticleMarker.markAsUnstarred(entry, database, syncService);
            UiHelper.showSnack(getActivity(), R.string.marked_as_unstarred, Toast.LENGTH_SHORT);
        }
        task.subscribeOn(Schedulers.io()).subscribe();
        entries[pager.getCurrentItem()] = FeedEntry.builder(entry).starred(!entry.starred()).build();
        updateStarredButton();
    }

    /**
     * Replaces the first entry with the same id; with no match nothing changes. Pages already
     * instantiated and the buttons are not refreshed here.
     */
    public void replaceEntry(FeedEntry newEntry) {
        for (int i = 0; i < entries.length; i++) {
            FeedEntry entry = entries[i];
            if (entry.id().equals(newEntry.id())) {
                entries[i] = newEntry;
                break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The sheet lives in the activity's layout, so the host activity must contain
        // R.id.action_sheet.
        bottomSheet = (BottomSheetLayout) getActivity().findViewById(R.id.action_sheet);
        // Each item picked in the sheet is routed to onActionSelected, with the data cast back to
        // the ArticleView that onPopupMenuShow set.
        bottomSheetActions = new BottomSheetActions<>(getActivity(), R.menu.sheet_actions_article_info,
                (action, data) -> onActionSelected(getActivity(), getBottomSheet(ArticleFragment.this), action, (ArticleView) data), null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // System bar insets may change with the configuration, so the tint manager is rebuilt and
        // the overlay helper set up again.
        systemBarTint = new SystemBarTintManager(getActivity());
        setupOverlayHelper();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained across configuration changes, so this onCreate, with its
        // event-bus subscriptions and language identifier, runs once for the instance while views
        // are rebuilt.
        setRetainInstance(true);

        readingGroup = (ReadingGroup) getArguments().getParcelable("arg_reading_group");
        includeReadSince = getArguments().getLong("arg_include_read_since");
        account = (Account) getArguments().getParcelable("arg_account");
        selectedEntryId = getArguments().getString("arg_selected_entry");
        selectedEntryPosition = getArguments().getInt("arg_selected_entry_position");

        // account comes from the arguments and must not be null, since its id picks the sync
        // service.
        syncService = SyncService.forAccount(getActivity(), account.id());

        database = MyApp.getDatabase(getActivity());
        readFilter = MyApp.getPrefs(getActivity()).showReadItems;
        readingOrder = Prefs.getArticlesReadingOrder(getActivity());
        // 96dp in pixels, for example 288 px on a 3x density screen.
        swipeThreshold = (int) UiHelper.dpToPx(getContext(), 96.0F);

        final EventBus eventBus = MyApp.getEventBus(getActivity());
        subscriptions.add(eventBus.observe(SyncEvent.class)
                .subscribe(this::onNavigationRequested));
        subscriptions.add(eventBus.observe(ToggleEvent.class)
                .subscribe(this::onScrollPageRequested));
        subscriptions.add(eventBus.observe(SwitchEvent.class)
                .subscribe(this::onScrollTopRequested));

        // Registered as a lifecycle observer so the fragment's lifecycle manages the ML Kit
        // client.
        languageIdentifier = LanguageIdentification.getClient();
        getLifecycle().addObserver(languageIdentifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_article, container, false);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // entriesSubscription is assigned in onViewCreated, so this relies on the view having been
        // created at least once.
        entriesSubscription.unsubscribe();
        subscriptions.unsubscribe();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the current page's position in the article when the fragment goes to the
        // background; it is skipped when the page has no view.
        ArticleView articleView = getCurrentArticleView();
        if (articleView != null) {
            articleView.saveReadingProgress();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the raw result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE starts PlayService if it is not running; the flag records that a bind
        // was requested so onStop can unbind.
        if (Prefs.isTtsEngineEnabled(getContext())) {
            getActivity().bindService(new Intent(getActivity(), PlayService.class), playServiceConnection, Context.BIND_AUTO_CREATE);
            playServiceBound = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (Prefs.isTtsEngineEnabled(getContext())) {
                // Unbinds only after a bind was requested. The catch keeps an unbind
                // failure, such as IllegalArgumentException for an unregistered connection, from
                // escaping onStop.
                if (playServiceBound) {
                    playServiceBound = false;
                    getActivity().unbindService(playServiceConnection);
                }
            }
        } catch (Exception e) {
            Logger.error(e, "unbind audio service");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding must come first, since every @BindView field used below is null until then.
        ButterKnife.bind(this, view);
        // Direction 0 uses a paged pager with down arrows, anything else a scrolling pager with
        // right arrows; the previous button is the same arrow rotated 180 degrees, giving up or
        // left.
        if (Prefs.getNavigationDirection(getActivity()) == 0) {
            pager = ReadingPager.createPaged(getActivity());
            previousEntryView.setImageResource(R.drawable.ic_action_arrow_down);
            previousEntryView.setRotation(180);
            nextEntryView.setImageResource(R.drawable.ic_action_arrow_down);
        } else {
            pager = ReadingPager.createScroll(getActivity());
            previousEntryView.setImageResource(R.drawable.ic_action_arrow_right);
            previousEntryView.setRotation(180);
            nextEntryView.setImageResource(R.drawable.ic_action_arrow_right);
        }
        contentAnimator.addView(pager.getView());
        pager.addOnPageChangeListener(pageChangeListener);
        systemBarTint = new SystemBarTintManager(getActivity());
        setupOverlayHelper();
        QuickShareService service = Prefs.getQuickShareService(getActivity());
        // With no service configured the button shows the generic share icon and a tap falls back
        // to shareLink.
        quickShareButton.setImageResource(service != null ? service.getIconRes() : R.drawable.ic_action_share_bottom_menu);
        quickShareButton.setOnClickListener((v) ->
            onQuickShareClick(service, v)
        );
        ViewCollections.run(actionsIcons, (i, i1) -> {
            onQuickShareIconClick(service, i, i1);
        });
        // On large screens the bar's bottom padding grows by the system bar inset so its buttons
        // stay clear of the navigation bar.
        if (DeviceUtils.isLargeScreen()) {
            int paddingBottom = systemBarTint.getConfig().getPixelInsetBottom();
            actionsContainer.setPadding(
                    actionsContainer.getPaddingLeft(),
                    actionsContainer.getPaddingTop(),
                    actionsContainer.getPaddingRight(),
                    actionsContainer.getPaddingBottom() + paddingBottom);
        }
        actionsContainer.setBackground(ReadingGradients.createBackground(getContext()));
        actionsContainer.setVisibility(Prefs.isArticleViewBottomBar(getContext()) ? View.VISIBLE : View.GONE);

        // set up the popup menu anchor once it is about to be drawn
        popupMenuAnchor.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself before anything else, so the anchor is set
                        // up only once, on the first draw.
                        popupMenuAnchor.getViewTreeObserver().removeOnPreDrawListener(this);
                        setupPopupMenuAnchor();
                        return true;
                    }
                });

        boolean groupByFeed = Prefs.isShowArticleGroupBy(getContext());

        int pageSize = 90;
        // The query window starts one block of 30 before the block holding the selected position.
        // Example: position 75 gives 75 / 30 = 2, so offset (2 - 1) * 30 = 30 and rows 30 to 119
        // load, covering 75; positions 0 to 29 give -30.
        int offset = ((selectedEntryPosition / 30) - 1) * 30;

        // first() takes only the first emission, so later database changes do not reload the
        // pager; the query runs on the IO scheduler and onEntriesLoaded on the main thread.
        entriesSubscription = readingGroup
                .queryEntries(
                        database,
                        account,
                        pageSize,
                        offset,
                        readFilter.getValue(),
                        includeReadSince,
                        readingOrder,
                        groupByFeed
                )
                .first()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onEntriesLoaded);
        // Runs the showcase tutorial and button visibility setup after the bottom-bar buttons are
        // bound, since both refer to them.
        showFirstUseTutorial();
        applyBottomBarVisibility();
    }

    /**
     * Creates one ArticleView per entry when the ViewPager asks for it, reading from the
     * fragment's array.
     */
    public class ReadingAdapter extends PagerAdapter {

        private final FeedEntry[] entries;
        private final ArticleView.OnScrollListener scrollListener;
        private final View.OnTouchListener touchListener;
        private final int bottomPadding;
        private final int topPadding;

        private final LayoutInflater inflater;

        /**
         * The GestureDetector is wrapped as a touch listener whose return value is the detector's
         * own, so all pages feed the same GestureHandler.
         */
        public ReadingAdapter(Context context, FeedEntry[] entries, int bottomPadding, int topPadding, ArticleView.OnScrollListener scrollListener, GestureDetector gestureDetector) {
            this.entries = entries;
            this.scrollListener = scrollListener;
            this.touchListener = (v, ev) -> gestureDetector.onTouchEvent(ev);
            this.bottomPadding = bottomPadding;
            this.topPadding = topPadding;

            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            // The logged tag is the "article-view-N" value set in instantiateItem.
            Logger.info("destroy item %s", view.getTag());
            container.removeView(view);
        }

        @Override
        public int getCount() {
            return entries.length;
        }

        /**
         * Reads entries[position] at creation time, so a page built after a local read or star
         * change shows the updated entry. The tag set here is what getCurrentArticleView and
         * refreshPreviousArticle search for.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Logger.debug("instantiating view at position %d", position);

            ArticleView articleView = (ArticleView) inflater.inflate(R.layout.article_view, container, false);
            articleView.setContentBottomPadding(bottomPadding);
            articleView.setContentTopPadding(topPadding);
            articleView.setFeedEntry(entries[position]);
            articleView.setOnScrollListener(scrollListener);
            articleView.setOnTouchListener(touchListener);
            articleView.setTag(getArticleViewTag(position));
            articleView.setFragment(ArticleFragment.this);

            container.addView(articleView);

            return articleView;
        }

        /**
         * instantiateItem returns the view itself as the page key, so identity comparison is
         * enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * Attached to every page's touch events through ReadingAdapter, so it always acts on the
     * current page.
     */
    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            ArticleView view = getCurrentArticleView();
            // A double tap that consumes an image selection does nothing else.
            if (view != null && !view.consumeImageSelected()) {
                // The default value reloads the readable content, the browser value opens the
                // article in a custom tab, and any other value is ignored. The method always
                // returns true.
                String action = Prefs.getDoubleClickArticleAction(getContext());
                if (getContext().getString(R.string.pref_control_double_click_article_values_default).equals(action)) {
                    view.refreshContent(false);
                } else if (getContext().getString(R.string.pref_control_double_click_article_values_open_in_browser).equals(action)) {
                    view.openInCustomTab();
                } else {
                    Logger.debug("do nothing");
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            ArticleView view = getCurrentArticleView();

            // A tap that only ends an image selection returns true without toggling the bar.
            if (view != null && view.consumeImageSelected()) {
                return true;
            }

            // Toggles the action bar; it is shown again only when the bottom-bar preference is on.
            // Returns false when the tap toggled the bar or did nothing.
            if (actionsContainer.getVisibility() == View.VISIBLE) {
                FooterAnimator.animateFooter(false, actionsContainer, getContext());
            } else if (actionsContainer.getVisibility() == View.GONE) {
                if (Prefs.isArticleViewBottomBar(getContext())) {
                    FooterAnimator.animateFooter(true, actionsContainer, getContext());
                }
            }
            return false;
        }
    }


    /**
     * Tracks the last settled page; it is -1 until setupPager sets it to the opening page.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {

        int lastSelectedPage = -1;

        @Override
        public void onPageScrollStateChanged(int state) {
            // State 2 is SCROLL_STATE_SETTLING. When idle, nothing happens if the pager is back on
            // the page it left from.
            Logger.info("onPageScrollStateChanged %d", state);
            // When scrolling settles on a page other than the last settled one, the clipboard is
            // reset. setupPager sets lastSelectedPage to the opening page.
            if (state == ViewPager.SCROLL_STATE_IDLE
                    && ArticleFragment.getPager(ArticleFragment.this).getCurrentItem() != lastSelectedPage) {
                UiHelper.resetClipboard(getContext());
                lastSelectedPage = ArticleFragment.getPager(ArticleFragment.this).getCurrentItem();
            } else if (2 == state) {
                refreshPreviousArticle();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Posts the current entry's id on the event bus and refreshes all four buttons. It reads
         * the entry from the pager's current item rather than the position argument; for an entry
         * still unread it marks it read with viaScroll false. setupPager calls it by hand for page
         * 0.
         */
        @Override
        public void onPageSelected(int position) {
            Logger.info("page selected %d", position);
            MyApp.getEventBus(getContext()).post(new ChapterPositionEvent(getCurrentEntry().id()));
            updateReadStatusButton();
            updateStarredButton();
            updateAiButton();
            updateFullTextButton();
            if (getCurrentEntry().unread()) {
                markCurrentRead(false);
            }
        }

    }
}
