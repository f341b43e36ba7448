/*
 * Drives a navigation-drawer panel that lists the reader's accounts and offers account switching,
 * removal, renaming, theme choice, settings, feedback links and purchase entry points. ButterKnife
 * binds the views in onViewCreated. onActivityCreated then wires the database, preferences,
 * purchase manager, colors and the AccountAdapter, and starts the account stream. That stream
 * comes from the account store, is observed on an IO thread and is delivered on the main thread to
 * AccountAdapter.call, which swaps its list and redraws every row. Opening the drawer restarts the
 * stream and refreshes the supporter label, and the shared CompositeSubscription releases every
 * stream in onDestroy.
 */
package allen.town.focus.reader.ui.fragment

import allen.town.core.service.GooglePayService
import allen.town.focus.reader.MyApp
import allen.town.focus.reader.R
import allen.town.focus.reader.data.Account
import allen.town.focus.reader.data.db.ReaderDatabase
import allen.town.focus.reader.event.DownloadEvent
import allen.town.focus.reader.livecolor.view.LiveImageView
import allen.town.focus.reader.service.WorkScheduler
import allen.town.focus.reader.settings.Prefs
import allen.town.focus.reader.ui.activity.HomeActivity
import allen.town.focus.reader.ui.activity.LoginActivity
import allen.town.focus.reader.ui.activity.PurchaseActivity
import allen.town.focus.reader.ui.activity.SettingsActivity
import allen.town.focus.reader.ui.customtabs.CustomTabHelper
import allen.town.focus.reader.ui.dialog.ConfirmDialog
import allen.town.focus.reader.ui.dialog.ThemePickerDialog
import allen.town.focus.reader.util.ListUtils
import allen.town.focus.reader.util.ThemeUtils
import allen.town.focus.reader.util.UiHelper
import allen.town.focus_common.common.prefs.supportv7.dialogs.SingleListDialogFragmentCompat
import allen.town.focus_common.util.Logger
import allen.town.focus_purchase.iap.PurchaseManager
import allen.town.focus_purchase.iap.PurchaseManagerProvider

import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import butterknife.BindView
import butterknife.BindViews
import butterknife.ButterKnife
import butterknife.OnClick
import butterknife.ViewCollections

import com.android.billingclient.api.SkuDetails
import com.wyjson.router.GoRouter

import java.util.Locale

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

/**
 * Listens to drawer events so it can refresh when the drawer opens; the host activity is cast to
 * HomeActivity throughout, so any other host would fail with a ClassCastException.
 */
class AccountsFragment : ThemedFragment(), DrawerLayout.DrawerListener {
    @BindView(R.id.add_account)
    lateinit var addAccountButton: View
    @BindView(R.id.supporter_text_view)
    lateinit var supportTextView: TextView
    /**
     * Six icons tinted together with the primary text color in onActivityCreated; settings_icon
     * and right_supporter_image are also bound singly below.
     */
    @BindViews(R.id.settings_icon, R.id.right_supporter_image, R.id.new_features_image, R.id.choose_theme_image, R.id.feedback_image, R.id.right_remove_ad_image)
    lateinit var imageViewList: List<ImageView>
    @BindView(R.id.account_list)
    lateinit var accountListView: RecyclerView
    @BindView(R.id.supporter_view)
    lateinit var supporterView: View
    @BindView(R.id.remove_ad_view)
    lateinit var removeAdView: View
    @BindView(R.id.settings_icon)
    lateinit var settingsIcon: ImageView
    @BindView(R.id.right_supporter_image)
    lateinit var supporterIcons: ImageView
    private lateinit var database: ReaderDatabase
    private lateinit var prefs: Prefs
    private lateinit var adapter: AccountAdapter
    /**
     * Owns every account stream the fragment starts; unsubscribing it in onDestroy stops them all,
     * and in RxJava 1 any subscription added after that is unsubscribed at once.
     */
    private val subscriptions = CompositeSubscription()
    /**
     * The stream currently feeding the adapter, kept so the next refresh can drop it before
     * starting another.
     */
    private var accountsSubscription: Subscription? = null
    private lateinit var supporterManager: PurchaseManager

    /**
     * Looks up the account synchronously to build the prompt from its type label and its own
     * label, and removes the account only when the user confirms.
     */
    private fun showRemoveAccountDialog(accountId: String) {
        val account = database.accountStore.getAccountById(accountId)
        val dialog = ConfirmDialog.Builder(
                0, getString(R.string.confirm_remove_account, account.type().label, account.label())
        )
                .setConfirmText(getString(R.string.remove))
                .setCancelText(getString(R.string.cancel))
                .setListener(ConfirmDialog.ResultListener { _, _ -> removeAccount(accountId) })
                .build()
        dialog.show(requireActivity().supportFragmentManager, null)
    }

    /**
     * Each call replaces the previous observeAccounts subscription feeding the adapter. The
     * current one is released in onDestroy.
     */
    private fun refreshSupporterState() {
        supportTextView.setText(if (MyApp.getInstance().isPurchase(null, false)) R.string.already_pro else R.string.become_pro)
        val activity = requireActivity()
        val accountId = MyApp.getDatabase(activity)
                .accountStore.observeAccounts()
        // CompositeSubscription.remove also unsubscribes the removed stream, so only one stream
        // updates the adapter at a time; on the first call there is nothing to remove.
        accountsSubscription?.let { subscriptions.remove(it) }
        val subscription = accountId
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adapter)
        accountsSubscription = subscription
        subscriptions.add(subscription)
    }

    /**
     * Deletes the account's stored data and its last-sync record, then fixes up the
     * current-account preference. Removing an account that is not current changes nothing else. If
     * the current one is removed and others remain, the first account in the store's list becomes
     * current. If none remain, the preference is cleared, background sync stops and the login
     * screen opens as a fresh task.
     */
    private fun removeAccount(accountId: String) {
        database.deleteAccountData(accountId)
        prefs.feedPreferences.clearLastSync(accountId)
        if (accountId == prefs.currentAccount.value) {
            val accounts = database.accountStore.allAccounts
            if (accounts.isNullOrEmpty()) {
                prefs.currentAccount.clear()
            } else {
                prefs.currentAccount.value = accounts[0].id()
                // Returning here skips stopping sync and the login redirect, which apply only when
                // no account is left.
                return
            }
            WorkScheduler.stopBackgroundSync(requireActivity().applicationContext)
            val intent = Intent(activity, LoginActivity::class.java)
            // CLEAR_TASK together with NEW_TASK empties the existing task, so Back from the login
            // screen cannot return to the home screen.
            intent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    /**
     * Called on every resume and after a successful purchase, so the entry follows the current
     * ad-free state.
     */
    private fun updateRemoveAdView() {
        if (MyApp.getInstance().isAdFree()) {
            removeAdView.visibility = View.GONE
        } else {
            removeAdView.visibility = View.VISIBLE
        }
    }

    /**
     * The fragment lifecycle runs onViewCreated, where ButterKnife binds the views, before this
     * method, so the lateinit views are set by now.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        database = MyApp.getDatabase(requireActivity())
        prefs = MyApp.getPrefs(requireActivity())
        supporterManager = PurchaseManagerProvider.create(requireContext())
        val accentColor = ThemeUtils.getAccentColor(activity)
        val textColorPrimary = ThemeUtils.getAttrColor(activity, android.R.attr.textColorPrimary)
        addAccountButton.backgroundTintList = ColorStateList.valueOf(accentColor)
        // SRC_IN keeps each icon's shape and replaces its color with the primary text color.
        ViewCollections.run(imageViewList) { view: View, i: Int ->
            (view as ImageView).setColorFilter(
                    textColorPrimary, PorterDuff.Mode.SRC_IN
            )
        }
        val dp4 = UiHelper.dpToPx(requireActivity(), 4f).toFloat()
        val rrectShape = RoundRectShape(floatArrayOf(dp4, dp4, dp4, dp4, dp4, dp4, dp4, dp4), null, null)
        val paintDrawable = ShapeDrawable(rrectShape)
        paintDrawable.colorFilter = PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN)
        // The adapter must exist before refreshSupporterState subscribes it to the account stream
        // at the end of this method.
        adapter = AccountAdapter()
        accountListView.layoutManager = LinearLayoutManager(activity)
        accountListView.adapter = adapter
        // Opening the login page is gated on isPurchase; without a purchase the click goes to the
        // purchase screen instead. The extra asks LoginActivity to stay on its login page.
        addAccountButton.setOnClickListener {
            if (MyApp.getInstance().isPurchase(null, false)) {
                val intent = Intent(activity, LoginActivity::class.java)
                intent.putExtra(LoginActivity.stayLoginPageExtra, true)
                startActivity(intent)
            } else {
                openPurchase()
            }
        }
        supporterView.setOnClickListener {
            openPurchase()
        }
        refreshSupporterState()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_accounts, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        subscriptions.unsubscribe()
    }

    override fun onDrawerClosed(drawerView: View) {}
    /**
     * Each opening refreshes the host's account views and restarts the account stream; it needs
     * onActivityCreated to have run, because the adapter and views are lateinit.
     */
    override fun onDrawerOpened(drawerView: View) {
        (activity as HomeActivity).updateAccountViews()
        refreshSupporterState()
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
    override fun onDrawerStateChanged(newState: Int) {}
    override fun onResume() {
        super.onResume()
        updateRemoveAdView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ButterKnife.bind(this, view)
    }

    /**
     * The Alipay flavor hands ad removal to PurchaseActivity; otherwise the user picks one of
     * three labelled tiers in a dialog and the matching billing SKU is bought.
     */
    @OnClick(R.id.remove_ad_view)
    fun removeAds() {
        (activity as HomeActivity).closeDrawer()
        if (MyApp.getInstance().isAlipayFlavor()) {
            (requireActivity() as HomeActivity).closeDrawer()
            val intent = Intent(activity, PurchaseActivity::class.java)
            intent.putExtra("alipayRemoveAd", true)
            startActivity(intent)
        } else {
            // The picked row index is used directly as an index into skus, so these labels must be
            // in the same order as the SKUs returned by the service.
            val googleSkuNames: MutableList<String> = ArrayList()
            googleSkuNames.add(getString(allen.town.focus_common.R.string.remove_ads_modest))
            googleSkuNames.add(getString(allen.town.focus_common.R.string.remove_ads_suggested))
            googleSkuNames.add(getString(allen.town.focus_common.R.string.remove_ads_generous))
            val purchaseService =
                    GoRouter.getInstance().getService(GooglePayService::class.java)
            val skus = purchaseService!!.getSkus()
            // Preselect the middle option when enough SKUs are available
            val selection = if (skus.size > 2) skus.size - 2 else 0
            val dialog = SingleListDialogFragmentCompat.newInstance(
                    selection,
                    googleSkuNames.toTypedArray(),
                    { _: DialogInterface?, which: Int ->
                        val sku = skus[which]
                        // Fetches details for the purchase manager's products on an IO thread and
                        // compares each returned detail to the chosen SKU; only the match is
                        // bought, and every other detail logs a warning.
                        supporterManager.querySkuDetails()
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        { skuDetails: List<SkuDetails> ->
                                            for (skuItemDetails in skuDetails) {
                                                if (sku == skuItemDetails.sku) {
                                                    supporterManager.purchase(activity, skuItemDetails, "remove_ads")
                                                            .subscribeOn(Schedulers.io())
                                                            .observeOn(AndroidSchedulers.mainThread())
                                                            .subscribe(
                                                                    { purchaseSuccessful ->
                                                                        if (purchaseSuccessful) {
                                                                            // Only a true result reaches this branch; a false
                                                                            // result does nothing, and errors from the purchase
                                                                            // are only logged.
                                                                            UiHelper.showSnack(
                                                                                    activity,
                                                                                    R.string.thanks_purchase,
                                                                                    Toast.LENGTH_LONG
                                                                            )
                                                                            // Re-reads isAdFree at once instead of waiting for
                                                                            // the next resume, then posts a DownloadEvent on the
                                                                            // app's event bus.
                                                                            updateRemoveAdView()
                                                                            MyApp.getEventBus(requireContext())
                                                                                    .post(DownloadEvent())
                                                                        }
                                                                    }
                                                            ) { t: Throwable ->
                                                                Logger.error(
                                                                        t, "There was an error while purchasing remove ads supporter item"
                                                                )
                                                            }
                                                } else {
                                                    Logger.warn("unknown remove ads sku %s", skuItemDetails.sku)
                                                }
                                            }
                                        }
                                ) { t: Throwable? ->
                                    Logger.debug(
                                            t, "There was an error while retrieving remove ads supporter sub item"
                                    )
                                }
                    },
                    getString(allen.town.focus_common.R.string.remove_ads_tip)
            )
            dialog.show(requireFragmentManager(), null)
        }
    }

    @OnClick(R.id.choose_theme_view)
    fun chooseTheme() {
        // Shows the theme picker, then closes the drawer.
        ThemePickerDialog().show(requireFragmentManager(), null)
        (activity as HomeActivity).closeDrawer()
    }

    @OnClick(R.id.new_features_view)
    fun features() {
        val language = Locale.getDefault().language
        CustomTabHelper.openUrl(activity, "https://feedback.example/changelog")
        (activity as HomeActivity).closeDrawer()
    }

    @OnClick(R.id.feedback_view)
    fun feedback() {
        CustomTabHelper.openUrl(activity, "https://feedback.example/")
        (activity as HomeActivity).closeDrawer()
    }

    @OnClick(R.id.settings_container)
    fun settings() {
        (activity as HomeActivity).closeDrawer()
        startActivity(Intent(activity, SettingsActivity::class.java))
    }

    /**
     * Binds one account row; the icon tint filter is built once per holder in init from the
     * theme's icon color and is shared by the delete and edit buttons.
     */
    inner class MainContentViewHolder(itemView: View, viewType: Int) :
            RecyclerView.ViewHolder(itemView) {
        private val colorFilter: ColorFilter
        fun bind(account: Account) {
            itemView.setOnClickListener {
                // itemView.tag holds the id set by the latest bind, so the check uses the row's
                // current account even after the holder is recycled. Switching to another account
                // requires isPurchase(context, true); tapping the current account only rewrites
                // the same id and closes the drawer.
                val changingAccount = MyApp.getPrefs(requireContext()).currentAccount.value != itemView.tag
                if (changingAccount) {
                    if (MyApp.getInstance().isPurchase(context, true)) {
                        UiHelper.showSnack(context, R.string.account_switched, Toast.LENGTH_SHORT)
                    } else {
                        return@setOnClickListener
                    }
                }
                MyApp.getPrefs(requireContext()).currentAccount.value = account.id()
                (activity as HomeActivity).closeDrawer()
            }
            // The tag is rewritten on every bind because holders are reused for different
            // accounts.
            itemView.tag = account.id()
            val accountDeleteButton = itemView.findViewById<ImageButton>(R.id.account_delete)
            val unreadCountTextView = itemView.findViewById<TextView>(R.id.account_unread_count)
            val accountSubscriptionsCountTextView = itemView.findViewById<TextView>(R.id.account_subscriptions_count)
            unreadCountTextView.text = getString(R.string.account_unread_count, account.unreadCount())
            accountSubscriptionsCountTextView.text = getString(R.string.account_subscriptions_count, account.subscriptionsCount())
            accountDeleteButton.colorFilter = colorFilter
            val accountEditButton = itemView.findViewById<ImageButton>(R.id.account_edit_name)
            accountEditButton.colorFilter = colorFilter
            accountEditButton.setOnClickListener {
                RenameAccountNameFragment.showDialog(
                        requireActivity(), requireFragmentManager(), account
                )
            }
            // Renaming is only offered for LOCALRSS accounts.
            accountEditButton.visibility =
                    if (account.type() === Account.Type.LOCALRSS) View.VISIBLE else View.GONE
            val accountIcon = requireContext().resources.getDrawable(
                    account.type().iconRes
            )
            // Shows the indicator only on the row whose id equals the current-account preference.
            itemView.findViewById<View>(R.id.current_account_indicator).visibility = if (MyApp.getPrefs(
                            requireContext()
                    ).currentAccount.value == account.id()
            ) View.VISIBLE else View.GONE
            itemView.findViewById<LiveImageView>(R.id.account_logo)
                    .setImageDrawable(accountIcon)
            itemView.findViewById<TextView>(R.id.account_name).text =
                    account.label()
            // The last-sync text is read per account id from the feed preferences, which
            // removeAccount clears for a deleted account.
            itemView.findViewById<TextView>(R.id.account_last_sync_time).text = getString(
                    R.string.last_sync_format, MyApp.getPrefs(
                    requireContext()
            ).feedPreferences.getLastSyncText(context, account.id())
            )
            accountDeleteButton.setOnClickListener { showRemoveAccountDialog(account.id()) }
        }

        init {
            val color = ThemeUtils.getIconColor(context)
            colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Also acts as the Rx callback: each emitted list replaces the whole list and
     * notifyDataSetChanged redraws every row, with no diffing. It starts empty, so the list shows
     * nothing until the first emission.
     */
    inner class AccountAdapter : RecyclerView.Adapter<MainContentViewHolder>(),
            Action1<List<Account>> {
        private var accounts: List<Account> = ListUtils.newArrayList()
        override fun getItemCount(): Int {
            return accounts.size
        }

        override fun getItemId(position: Int): Long {
            // The id is the row position, so it identifies a slot rather than an account.
            return position.toLong()
        }

        override fun call(list: List<Account>) {
            accounts = list
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(mainContentViewHolder: MainContentViewHolder, position: Int) {
            mainContentViewHolder.bind(accounts[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainContentViewHolder {
            val rowView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_account, parent, false)
            // Only one row layout exists, so the view type passed to the holder is always 0.
            return MainContentViewHolder(rowView, 0)
        }

    }

    /**
     * Closes the drawer before opening the purchase screen; the supporter row uses it, and so does
     * the add-account button for users without a purchase.
     */
    private fun openPurchase() {
        (activity as HomeActivity).closeDrawer()
        startActivity(Intent(activity, PurchaseActivity::class.java))
    }

    companion object
}
