/*
 * Binds WelcomeFragment's fields and click handlers to views in its inflated layout.
 * ButterKnife.bind constructs it with the fragment as target. It assigns the logo, the second
 * Inoreader row and the icon list. For each of the ten provider rows it installs a debouncing
 * click listener that calls the matching public handler on the fragment. Every lookup is required,
 * so a missing id or wrong view type throws with the given description instead of leaving a null
 * field. The provider views are also kept in this object's own fields for as long as the binding
 * exists.
 */
package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.R;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class WelcomeFragment_ViewBinding implements Unbinder {
    private WelcomeFragment target;

    /**
     * Each field holds the row view that received a click listener. Only inoreader2 is also
     * assigned to a field on the fragment.
     */
    private View inoreader2;
    private View bazqux;
    private View feedbin;
    private View theold;
    private View fever;
    private View local;
    private View feedly;
    private View inoreader;
    private View freshrss;
    private View ttrss;

    /**
     * Must run on the UI thread, before the fragment reads logo, inoreader2 or icons in
     * onViewCreated.
     */
    @UiThread
    public WelcomeFragment_ViewBinding(WelcomeFragment target, View source) {
        this.target = target;

        target.logo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'logo'", ImageView.class);
        // The chained assignment stores the same view both here and on the fragment. That is why
        // the description names both the field and the method.
        inoreader2 = target.inoreader2 = Utils.findRequiredView(source, R.id.add_inoreader_account2, "field 'inoreader2' and method 'addInoreaderAccount2'");
        // The debouncing listener drops a second click that comes in before its reset runs. That
        // reset is posted after the first click, so a quick double tap starts only one sign-in
        // flow.
        inoreader2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.addInoreaderAccount2(v);
            }
        });
        // From here on, the rows are looked up only to attach listeners. The fragment has no
        // fields for them.
        bazqux = Utils.findRequiredView(source, R.id.add_bazqux_account, "method 'addBazquxAccount'");
        bazqux.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.addBazquxAccount(v);
            }
        });
        feedbin = Utils.findRequiredView(source, R.id.add_feedbin_account, "method 'addFeedBinAccount'");
        feedbin.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.addFeedBinAccount(v);
            }
        });
        theold = Utils.findRequiredView(source, R.id.add_theold_account, "method 'addTheOldAccount'");
        theold.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.addTheOldAccount(v);
            }
        });
        fever = Utils.findRequiredView(source, R.id.add_fever_account, "method 'addFeverAccount'");
        fever.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.addFeverAccount(v);
            }
        });
        local = Utils.findRequiredView(source, R.id.add_local_account, "method 'addLocalAccount'");
        local.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.addLocalAccount(v);
            }
        });
        // The Feedly row is routed to the handler named addAccount.
        feedly = Utils.findRequiredView(source, R.id.add_feedly_account, "method 'addAccount'");
        feedly.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.addAccount(v);
            }
        });
        // The first Inoreader row, which is always wired. The second one was wired at the top of
        // the constructor.
        inoreader = Utils.findRequiredView(source, R.id.add_inoreader_account, "method 'addInoreaderAccount'");
        inoreader.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.addInoreaderAccount(v);
            }
        });
        freshrss = Utils.findRequiredView(source, R.id.add_freshrss_account, "method 'addFreshRssAccount'");
        freshrss.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.addFreshRssAccount(v);
            }
        });
        // The last provider row. Its handler starts the TTRSS sign-in.
        ttrss = Utils.findRequiredView(source, R.id.add_ttrss_account, "method 'addTTrssAccount'");
        ttrss.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.addTTrssAccount(v);
            }
        });
        // listFilteringNull builds the list and drops null entries. Because each lookup here is
        // required, all ten icons end up in it, in the order declared by @BindViews.
        target.icons = Utils.listFilteringNull(
                Utils.findRequiredViewAsType(source, R.id.add_inoreader_account_icon, "field 'icons'", ImageView.class),
                Utils.findRequiredViewAsType(source, R.id.add_feedly_account_icon, "field 'icons'", ImageView.class),
                Utils.findRequiredViewAsType(source, R.id.add_freshrss_account_icon, "field 'icons'", ImageView.class),
                Utils.findRequiredViewAsType(source, R.id.add_ttrss_account_icon, "field 'icons'", ImageView.class),
                Utils.findRequiredViewAsType(source, R.id.add_local_account_icon, "field 'icons'", ImageView.class),
                Utils.findRequiredViewAsType(source, R.id.add_fever_account_icon, "field 'icons'", ImageView.class),
                Utils.findRequiredViewAsType(source, R.id.add_theold_account_icon, "field 'icons'", ImageView.class),
                Utils.findRequiredViewAsType(source, R.id.add_feedbin_account_icon, "field 'icons'", ImageView.class),
                Utils.findRequiredViewAsType(source, R.id.add_inoreader_account_icon2, "field 'icons'", ImageView.class),
                Utils.findRequiredViewAsType(source, R.id.add_bazqux_account_icon, "field 'icons'", ImageView.class)
        );
    }

    /**
     * Runs when the binding is released. Its body is empty, so the fields here and on the fragment
     * keep their view references.
     */
    @Override
    public void unbind() {

    }
}
