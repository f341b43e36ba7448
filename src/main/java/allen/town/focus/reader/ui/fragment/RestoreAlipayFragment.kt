/*
 * Lets the user enter an Alipay order id, checks it through PurchaseClient and reports the outcome
 * to the Rx Subscriber handed in at construction. onCreateDialog builds a dialog that has its own
 * restore button instead of dialog buttons. A click runs the query on the io scheduler and handles
 * the result on the main thread. Success sends the Boolean result and then onCompleted; failure
 * logs the error, closes both dialogs and sends onError.
 */
package allen.town.focus.reader.ui.fragment

import allen.town.focus.reader.MyApp
import allen.town.focus.reader.R
import allen.town.focus.reader.data.db.ReaderDatabase
import allen.town.focus.reader.ui.dialog.ButtonColorHelper
import allen.town.focus_common.util.Logger
import allen.town.focus_purchase.PurchaseClient
import allen.town.focus_purchase.iap.SupporterException
import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import rx.android.schedulers.AndroidSchedulers
import rx.Subscriber
import rx.schedulers.Schedulers

/**
 * Restore Alipay dialog
 */
class RestoreAlipayFragment(val subscriber: Subscriber<in Boolean?>) :
    AppCompatDialogFragment() {

    lateinit var edit: EditText
    lateinit var dataManager: ReaderDatabase
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layoutInflater = LayoutInflater.from(activity)
        val view =
            layoutInflater.inflate(allen.town.focus.reader.R.layout.layout_restore_alipay, null)
        dataManager = MyApp.getDatabase(activity!!)
        edit = view.findViewById(R.id.ordId)
        val restoreBtn = view.findViewById<Button>(R.id.restore)
        restoreBtn.setOnClickListener { v: View -> onRestoreClick(v) }
        val alertDialog = AlertDialog.Builder(
            requireContext()
        )
            .setView(view)
            .setTitle(allen.town.focus.reader.R.string.restore_tip)
            .create()
        ButtonColorHelper.applyButtonColors(alertDialog)
        return alertDialog
    }

    private fun onRestoreClick(view: View) {
        // Empty or whitespace-only input is ignored: no progress dialog appears and no query runs.
        if (!TextUtils.isEmpty(edit.editableText.toString().trim())) {
            val progressDialog = ProgressDialog(context)
            progressDialog.show()
            // The spinner cannot be cancelled by the user; it is closed only in the success path
            // or the error path.
            progressDialog.setCancelable(false)
            progressDialog.isIndeterminate = true
            val checkAlipay = PurchaseClient(requireContext())
                .queryAlipayOrder(edit.editableText.toString().trim())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
            checkAlipay.subscribe({ result: Boolean? ->
                subscriber.onNext(result)
                subscriber.onCompleted()
                progressDialog.dismiss()
                dismiss()
            }) { e ->
                onRestoreError(
                    progressDialog,
                    e
                )
            }
        }
    }

    private fun onRestoreError(progressDialog: ProgressDialog, e1: Throwable) {
        Logger.error(e1, "There was an error while query alipay order info")
        progressDialog.dismiss()
        dismiss()
        // The subscriber receives a generic SupporterException, and the original throwable is only
        // logged, not passed on.
        subscriber.onError(SupporterException("There was an error while query alipay order info"))
    }

    /**
     * Shows the dialog without a tag.
     */
    fun show(fragmentManager: FragmentManager) {
        show(fragmentManager, null)
    }

    companion object
}
