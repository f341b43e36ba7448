/*
 * Sends the user to the sign-in flow for the chosen account type. Feedly and both Inoreader types
 * open an authorization URL through Intents.launchUrl. Six password-based services show
 * BasicAuthDialog, and every other type falls back to LocalRssLoginDialog.
 */
package allen.town.focus.reader.util

import allen.town.focus.reader.api.feedly.FeedlyProvider
import allen.town.focus.reader.api.inoreader.InoreaderApi
import allen.town.focus.reader.data.Account
import allen.town.focus.reader.ui.dialog.BasicAuthDialog
import allen.town.focus.reader.ui.dialog.LocalRssLoginDialog
import android.content.Context
import androidx.fragment.app.FragmentManager
import java.util.UUID

object AuthLauncher {

    @JvmStatic
    fun launch(context: Context, type: Account.Type, fragmentManager: FragmentManager?) {
        when {
            type == Account.Type.FEEDLY -> {
                val url = FeedlyProvider(context).authorizationUrl
                openAuthUrl(context, url)
            }

            type == Account.Type.INOREADER -> {
                val innoreaderApi = InoreaderApi(type)
                // Each launch makes a new random UUID string and passes it to
                // getAuthenticationUrl.
                val uuid = UUID.randomUUID().toString()
                val url = innoreaderApi.getAuthenticationUrl(uuid)
                openAuthUrl(context, url)
            }

            type == Account.Type.INOREADER2 -> {
                val innoreaderApi = InoreaderApi(type)
                val uuid = UUID.randomUUID().toString()
                // This type signs in as the second Inoreader app and appends a fixed suffix to the
                // random value.
                val url = innoreaderApi.getAuthenticationUrl(uuid + "FocusReader_innoreader")
                openAuthUrl(context, url)
            }

            // All six of these types share one dialog, which is told the type. The fragmentManager
            // is passed on as given, even when it is null.
            type == Account.Type.TTRSS
                    || type == Account.Type.FRESHRSS
                    || type == Account.Type.FEVER
                    || type == Account.Type.THEOLDREADER
                    || type == Account.Type.FEEDBIN
                    || type == Account.Type.BAZQUX -> {
                BasicAuthDialog.show(fragmentManager, type)
            }

            else -> {
                LocalRssLoginDialog.show(fragmentManager, type)
            }
        }
    }

    /**
     * Both URL-based branches end here, so changing how the browser is opened only needs this one
     * place.
     */
    private fun openAuthUrl(context: Context, url: String) {
        Intents.launchUrl(context, url)
    }
}
