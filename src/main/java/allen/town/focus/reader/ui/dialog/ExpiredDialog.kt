/*
 * Shows an alert built from the auth_failed strings and the current account's type label. Its
 * confirm button hands that account type to AuthLauncher.
 */
package allen.town.focus.reader.ui.dialog

import allen.town.focus.reader.MyApp
import allen.town.focus.reader.R
import allen.town.focus.reader.data.Account
import allen.town.focus.reader.util.AuthLauncher
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity

class ExpiredDialog : AppCompatDialogFragment() {
    /**
     * An instance method that shows a fresh ExpiredDialog rather than this one.
     */
    fun showDialog(fragmentActivity: FragmentActivity) {
        ExpiredDialog().show(fragmentActivity.supportFragmentManager, null)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val accountProvider = MyApp.getDatabase(requireContext())
        val accountStore = accountProvider.accountStore
        val accountManagerFactory = MyApp.getPrefs(requireActivity())
        // Both this value and the account below are asserted non-null, so the dialog throws when
        // there is no current account or no stored account.
        val accountController = accountManagerFactory.currentAccount!!
        val account = accountStore.getAccountById(accountController.value)
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        val title = String.format(getString(R.string.auth_failed_title),
                account!!.type().label)
        val content = String.format(getString(R.string.auth_failed_content),
                account.type().label)
        val dialog: AlertDialog =
                builder.setTitle(title).setMessage(content)
                        .setPositiveButton(R.string.auth_failed_confirm) { di, i -> reauthorize(account, di, i) }.create()
        ButtonColorHelper.applyButtonColors(dialog)
        return dialog
    }

    private fun reauthorize(account: Account, di: DialogInterface, i: Int) {
        // Passes the fragment's fragmentManager along with the context and account type.
        AuthLauncher.launch(requireContext(), account.type(),
                fragmentManager)
    }
}
