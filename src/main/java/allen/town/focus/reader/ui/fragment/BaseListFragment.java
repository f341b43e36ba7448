/*
 * Base for list screens that ties a shared show-read-items preference, app-wide events and
 * optional toolbar buttons together. onCreate registers a preference listener that forwards
 * changes to the abstract onShowReadItemsChanged. It also takes the database and subscribes to
 * reset and error events on the event bus. onDestroy removes the listener and ends the
 * subscriptions. onViewCreated binds the refresh and switch buttons, which a layout may lack, so
 * every use null-checks them. The header and footer views are plain holders that subclasses set
 * and read.
 */
package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.data.db.ReaderDatabase;
import allen.town.focus.reader.event.ErrorMessageEvent;
import allen.town.focus.reader.event.ResetEvent;
import allen.town.focus.reader.settings.Preference2;
import allen.town.focus.reader.ui.dialog.ExpiredDialog;
import allen.town.focus.reader.util.UiHelper;
import allen.town.focus_common.util.Logger;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import rx.subscriptions.CompositeSubscription;

public abstract class BaseListFragment extends ThemedFragment {

    /**
     * This is assigned in onCreate, so it is null before that call. Both the toggle and the switch
     * button read it.
     */
    protected Preference2<Boolean> showReadItems;

    private ReaderDatabase database;

    @BindView(R.id.action_refresh)
    @Nullable
    ImageButton refreshButton;

    @BindView(R.id.action_switch_read_articles)
    @Nullable
    ImageButton switchReadArticlesButton;

    private View headerView, footerView;

    /**
     * Collects the event bus subscriptions so onDestroy can end them all in one call. Once
     * unsubscribed, a CompositeSubscription stays unsubscribed.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    public BaseListFragment() {
    }

    /**
     * Routes preference change notifications to the subclass. It is registered in onCreate and
     * removed in onDestroy with this same instance.
     */
    private Preference2.PrefListener showReadItemsListener = new Preference2.PrefListener() {
        @Override
        public final void onChanged() {
            onShowReadItemsChanged();
        }
    };

    /**
     * The refresh animation is stopped first so the button does not keep spinning while the error
     * message is shown.
     */
    private void onChooseFolderError(ErrorMessageEvent event) {
        Logger.debug("chooseFolderError,%s", getActivity().toString());
        stopRefreshAnimation();
        UiHelper.showSnack(getActivity(), event.getMessage(), 0);
    }

    /**
     * Subclasses react here to a new value of showReadItems. It is invoked through
     * showReadItemsListener.
     */
    abstract public void onShowReadItemsChanged();

    private void showExpiredDialog() {
        ExpiredDialog dialog = new ExpiredDialog();
        dialog.showDialog(getActivity());
    }

    private void onExpired(ResetEvent event) {
        showExpiredDialog();
    }

    public ReaderDatabase getDatabase() {
        return database;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showReadItems = MyApp.getPrefs(getActivity()).showReadItems;
        showReadItems.addListener(showReadItemsListener);

        this.database = MyApp.getDatabase(getActivity());
        // A reset event shows the expired dialog. Both subscriptions stay active until onDestroy.
        subscriptions.add(
                MyApp.getEventBus(getActivity()).observe(ResetEvent.class)
                        .subscribe(this::onExpired)
        );
        subscriptions.add(MyApp.getEventBus(getActivity()).observe(ErrorMessageEvent.class)
                .subscribe(this::onChooseFolderError));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        showReadItems.removeListener(showReadItemsListener);
        subscriptions.unsubscribe();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The button is refreshed on every resume, so a value changed on another screen is shown
        // correctly.
        updateSwitchReadButton();
    }

    @Override
    @CallSuper
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding here fills refreshButton and switchReadArticlesButton. Both are null before this
        // call, and they stay null if the layout lacks them.
        ButterKnife.bind(this, view);
    }

    public View getHeaderView() {
        return headerView;
    }

    public View getFooterView() {
        return footerView;
    }

    public void setHeaderView(View header) {
        headerView = header;
    }

    @OnClick(value = R.id.action_switch_read_articles)
    @Optional
    public void toggleShowReadItems() {
        // The stored value is flipped, for example true becomes false, and the button is then
        // redrawn right away.
        showReadItems.setValue(!showReadItems.getValue());
        updateSwitchReadButton();
    }

    public void setFooterView(View footer) {
        footerView = footer;
    }

    public boolean isShowReadItems() {
        return showReadItems.getValue();
    }


    public void startRefreshAnimation() {
        if (refreshButton != null) {
            // Posting with a zero delay queues the animation start on the view's message queue
            // instead of starting it during the current call.
            refreshButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_refresh_progress));
                }
            }, 0);

        }
    }

    public void stopRefreshAnimation() {
        if (refreshButton != null) {
            refreshButton.clearAnimation();
        }
    }

    public void updateSwitchReadButton() {
        if(switchReadArticlesButton != null) {
            // true shows the all-articles icon and label, and false shows the unread icon and
            // label. The content description keeps screen readers in step with the icon.
            if (showReadItems.getValue()) {
                switchReadArticlesButton.setImageResource(R.drawable.ic_action_switch_all);
                switchReadArticlesButton.setContentDescription(getString(R.string.all_articles));
            } else {
                switchReadArticlesButton.setImageResource(R.drawable.ic_action_unread);
                switchReadArticlesButton.setContentDescription(getString(R.string.unread_articles));
            }
        }
    }
}
