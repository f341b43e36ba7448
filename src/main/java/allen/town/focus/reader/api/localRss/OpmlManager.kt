/*
 * Imports and exports subscription lists as OPML through the platform document picker and the app
 * database. For export, startExportDocumentPicker opens a create-document picker with request code
 * 2, and the caller hands the resulting Uri to exportOpml, which has writeOpml emit folders as
 * top-level outlines with their feeds as children. For import, startOpmlImportPicker opens a
 * picker with request code 3, and importOpml passes the Uri to parseOpml, which assigns ids and
 * inserts the categories and subscriptions for the given account, or for a new local account.
 * Every method that reads the content resolver or database needs the Activity from the first
 * constructor.
 */
package allen.town.focus.reader.api.localRss

import allen.town.focus.reader.MyApp
import allen.town.focus.reader.R
import allen.town.focus.reader.SyncApi
import allen.town.focus.reader.data.AccessToken
import allen.town.focus.reader.data.Account
import allen.town.focus.reader.data.Category
import allen.town.focus.reader.data.FeedEntry
import allen.town.focus.reader.data.Subscription
import allen.town.focus.reader.service.SyncService
import allen.town.focus.reader.util.ListUtils
import allen.town.focus.reader.util.UiHelper
import allen.town.focus_common.util.Logger

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns

import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.rometools.opml.feed.opml.Opml
import com.rometools.opml.feed.opml.Outline
import com.rometools.opml.io.impl.OPML20Generator
import com.rometools.rome.io.FeedException
import com.rometools.rome.io.WireFeedInput
import com.rometools.rome.io.WireFeedOutput

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.Reader
import java.io.StringReader
import java.io.Writer
import java.net.URL
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.UUID

import rx.Observable

/**
 * That's where all the opml magic happens.
 */
class OpmlManager : SyncApi {

    /**
     * Set only by the Activity constructor; all content-resolver and database access goes through
     * it.
     */
    private var activity: Activity? = null
    private var syncManager: SyncService? = null

    constructor (context: Activity) {
        this.activity = context
    }

    constructor (account: Account, syncManager: SyncService?) {
        this.syncManager = syncManager
    }

    override fun refreshAccessToken(accessToken2: AccessToken): AccessToken {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    override fun login(activity: Activity?): Observable<Account>? {
        return null
    }

    override fun fetchTagEntries(account: Account, streamId: String): List<FeedEntry> {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    /**
     * Each call builds a distinct account with a random UUID id and a fixed "rss"/"rss" token;
     * parseOpml uses it when no account is passed.
     */
    fun createLocalAccount(): Account {
        val type = Account.Type.LOCALRSS
        return Account.builder(type)
                .id(UUID.randomUUID().toString())
                .label(type.label)
                .accessToken(AccessToken.from("rss", "rss"))
                .build()
    }

    /**
     * The writer is closed by use before the query, so the document is complete when its display
     * name is read for the success message. An empty cursor shows no message, and any exception,
     * including a null stream or a malformed feed URL, ends in the error snackbar.
     */
    fun exportOpml(uri: Uri, account: Account?) {
        try {
            OutputStreamWriter(activity?.contentResolver?.openOutputStream(uri)!!, Charsets.UTF_8).use { writer -> writeOpml(writer, account) }
            activity!!.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    UiHelper.showSnack(activity!!, activity!!.getString(R.string.message_exported_to, displayName), Snackbar.LENGTH_LONG)
                }
            }
        } catch (e: Exception) {
            Logger.error(e, "exportOpml")
            UiHelper.showSnack(activity, R.string.error_feed_export, Snackbar.LENGTH_LONG)
        }
    }

    /**
     * The caller's result handler must match request code 2 and pass the returned Uri to
     * exportOpml.
     */
    fun startExportDocumentPicker(fragment: Fragment) {
        val createIntent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        createIntent.type = "text/opml"
        createIntent.addCategory(Intent.CATEGORY_OPENABLE)
        createIntent.putExtra(Intent.EXTRA_TITLE, "FocusReader.opml")
        fragment.startActivityForResult(createIntent, 2)
    }

    /**
     * The first attempt decodes with the platform default charset, and a return inside use exits
     * the whole method with the account. On any exception, the stream is opened again, because the
     * first one was closed by use, and read as UTF-8 with the version attribute removed. Returns
     * null when that retry also fails.
     */
    fun importOpml(uri: Uri, account: Account?): Account? {
        return try {
            InputStreamReader(activity?.contentResolver?.openInputStream(uri)!!).use { reader ->
                return parseOpml(reader, account)
            }
        } catch (e: Exception) {
            // Retry with the version attribute stripped from the opml tag
            try {
                val reader = BufferedReader(InputStreamReader(BufferedInputStream(activity?.contentResolver?.openInputStream(uri)!!), Charsets.UTF_8), 8192)
                // Only an opml tag whose single attribute is a digit.digit version matches, so
                // <opml version="2.0"> becomes <opml>; a tag with other attributes stays unchanged
                // and may fail again.
                val opmlString = reader.use { br -> br.readText() }
                        .replace("<opml version=['\"][0-9]\\.[0-9]['\"]>".toRegex(), "<opml>")
                return parseOpml(StringReader(opmlString), account)
            } catch (ex: Exception) {
                // Only the retry's exception is logged; the first one is dropped.
                Logger.error(ex, "importOpml")
                UiHelper.showSnack(activity, R.string.cannot_find_feeds, Snackbar.LENGTH_LONG)
            }
            null
        }
    }

    /**
     * Groups everything in outlineMap by parent key. The key "" holds the top-level items: one
     * pseudo-subscription per category plus each uncategorized subscription. A category id holds
     * the subscriptions filed under that category. For example, folder "5" with feeds X and Y plus
     * uncategorized Z gives {"": [folder5, Z], "5": [X, Y]}, which becomes outlines folder5(X, Y)
     * and Z.
     */
    @Throws(IOException::class, FeedException::class)
    private fun writeOpml(opmlWriter: Writer, account: Account?) {
        val subscriptions = MyApp.getDatabase(activity!!).entryStore.getSubscriptions(account)

        val outlineMap = HashMap<String, MutableList<Subscription>>()
        for (category in MyApp.getDatabase(activity!!).categoryStore.getCategories(account)) {
            if (("" !in outlineMap)) {
                outlineMap[""] = ArrayList()
            }
            // The category becomes a pseudo-subscription carrying the category id and label; its
            // blank feedUrl later yields an outline with no URL, which marks it as a folder.
            outlineMap[""]!!.add(Subscription.builder(category.id(), "id2").
            unread(1).
            feedUrl("").
                title(category.label()).build())
        }

        for (subscription in subscriptions) {
            val parentList: MutableList<String> = ArrayList()
            // A subscription with several categories is filed under each of them, so it appears
            // once in every folder.
            val categoryIds = MyApp.getDatabase(activity!!).categoryStore.getCategoriesForSubscription(account, subscription.id())
            if (categoryIds.size > 0) {
                for (orgCategory in categoryIds) {
                    Logger.debug("orginCategoryId:${orgCategory.id()}")
                    parentList.add(orgCategory.id())
                }
            }


         // Uncategorized subscriptions go to the top level.
         if (parentList.isEmpty()) {
             if (("" !in outlineMap)) {
                 outlineMap[""] = ArrayList()
             }
             outlineMap[""]!!.add(subscription)
            }else{
                for (id in parentList) {
                    if (id !in outlineMap) {
                        outlineMap[id] = ArrayList()
                    }
                    outlineMap[id]!!.add(subscription)
                }
              }
        }

        // Null when there are neither categories nor subscriptions, which leaves outlines null.
        val outlineList = outlineMap[""]

        val opml = Opml().apply {
            feedType = OPML20Generator().type
            encoding = "utf-8"
            created = java.util.Date()
            // A blank feedUrl gives a null URL, while a non-blank but malformed one makes URL
            // throw and aborts the export.
            outlines = outlineList?.map { subscription ->
                Outline(subscription.title(), subscription.feedUrl().takeIf { feedUrl -> feedUrl.isNotBlank() }?.let { URL(subscription.feedUrl()) }, null).apply {
                    // Children are looked up by the top-level entry's id, which for a folder is
                    // its category id; null when nothing is filed there.
                    children = outlineMap[subscription.id()]?.map {
                        Outline(it.title(), it.feedUrl().takeIf { feedUrl -> feedUrl.isNotBlank()}?.let { URL(it) }, null)
                    }
                }
            }
        }

        // The feedType set above selects the OPML 2.0 generator.
        WireFeedOutput().output(opml, opmlWriter)
    }

    @Throws(FeedException::class)
    private fun parseOpml(opmlReader: Reader?, account: Account?): Account {
        // When a new account is created here, it is only returned; its id is what the inserted
        // rows are keyed by.
        val localAccount = account ?: createLocalAccount()

        val allCategories = HashSet<Category>()
        val subscriptions = ListUtils.newArrayList<Subscription>()

        // One counter numbers categories and feeds alike, continuing after the account's highest
        // numeric id, so ids stay unique across imports.
        // For example, a folder gets "1", its two feeds "2" and "3", and the next folder "4".
        val existingCategories = MyApp.getDatabase(activity!!).categoryStore.getCategories(localAccount)
        val existingIds = existingCategories.map { it.id() } +
                MyApp.getDatabase(activity!!).entryStore.getSubscriptions(localAccount).map { it.id() }
        // Non-numeric ids are ignored: existing ids "3", "abc" and "7" start the counter at 8, and
        // with no numeric ids it starts at 1.
        var itemId = existingIds.mapNotNull { it.toLongOrNull() }.fold(0L) { acc, id -> maxOf(acc, id) } + 1
        val opml = WireFeedInput().build(opmlReader) as Opml
        for (outline in opml.outlines) {
            // Outlines with neither a feed URL nor children are skipped without consuming an id.
            if (outline.xmlUrl != null || !outline.children.isEmpty()) {
                val categories: MutableList<Category> = ListUtils.newArrayList()
                if (outline.xmlUrl == null) {
                    // Title falls back to the outline's text attribute; the same fallback applies
                    // to feeds below.
                    val label = if (outline.title == null) outline.text else outline.title
                    // A folder already stored under this label keeps its id: insertMissingCategories skips it.
                    val defaultId = existingCategories.firstOrNull { it.label() == label }?.id() ?: itemId++.toString()

                    categories.add(Category.from(defaultId, localAccount.id(), label, ""))

                    allCategories.addAll(categories)

                    val subOutlines = outline.children


                    // Nested folders, which have no xmlUrl, are filtered out here together with
                    // the skipped Google News URLs.
                    val filteredSubOutlines =  subOutlines.filter { item1 -> item1.xmlUrl != null
                            && !item1.xmlUrl.startsWith("http://news.google.com/news?")}

                    for (subOutline in filteredSubOutlines) {
                        // Every feed under a folder carries that folder's one-item category list
                        // and gets a fresh id, so the same URL in two folders yields two
                        // subscription records. The website falls back to the feed URL when
                        // htmlUrl is missing.
                        subscriptions.add(Subscription.builder(itemId++.toString(), localAccount.id())
                                .title(if (subOutline.title == null) subOutline.text else subOutline.title)
                                .website(if (subOutline.htmlUrl == null) subOutline.xmlUrl else subOutline.htmlUrl)
                                .feedUrl(subOutline.xmlUrl)
                                .categories(categories)
                                .unread(0)
                                .build())
                    }
                } else if(!outline.xmlUrl.startsWith("http://news.google.com/news?")) {
                    // Top-level feeds carry an empty category list, so they are imported as
                    // uncategorized.
                    subscriptions.add(
                        Subscription.builder(itemId++.toString(), localAccount.id())
                            .title(if (outline.title == null) outline.text else outline.title)
                            .website(if (outline.htmlUrl == null) outline.xmlUrl else outline.htmlUrl)
                            .feedUrl(outline.xmlUrl)
                            .categories(categories)
                            .unread(0)
                            .build()
                    )
                }

            }
        }

        // Categories are written before the subscriptions that reference them; the set is copied
        // into a list for the store call.
        MyApp.getDatabase(activity!!).categoryStore.insertMissingCategories(localAccount, ArrayList(allCategories))
        MyApp.getDatabase(activity!!).entryStore.insertMissingSubscriptions(localAccount, subscriptions)


        return localAccount
    }

    /**
     * Any MIME type is accepted; the caller routes the request-code-3 result Uri to importOpml.
     */
    fun startOpmlImportPicker(fragment: Fragment) {
        val openIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        openIntent.type = "*/*"
        openIntent.addCategory(Intent.CATEGORY_OPENABLE)
        fragment.startActivityForResult(openIntent, 3)
    }

    /**
     * Emits the list, copied into an array, once and then completes; wrapStringArray does the
     * same.
     */
    fun toStringArrayObservable(list: List<String>): Observable<Array<String>> {
        return Observable.just(list.toTypedArray())
    }

    /**
     * Emits the string once and completes, the same as wrapString.
     */
    fun stringToObservable(str: String): Observable<String>{
        return Observable.just(str)
    }

    fun wrapStringArray(list: List<String>): Observable<Array<String>> {
        return Observable.just(list.toTypedArray())
    }

    fun wrapString(str: String): Observable<String> {
        return Observable.just(str)
    }

    companion object
}
