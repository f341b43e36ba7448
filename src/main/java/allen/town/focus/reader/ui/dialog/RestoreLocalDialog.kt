/*
 * Shows a list of local backup files in a dialog and reports the path of the one the user taps.
 * showDialog builds the fragment with the files and listener, onCreateDialog puts them into a
 * LocalBackupAdapter, and tapping a row closes the dialog before the file's absolute path goes to
 * the listener.
 */
package allen.town.focus.reader.ui.dialog

import allen.town.focus.reader.R
import allen.town.focus.reader.ui.activity.DriveBackupActivity
import allen.town.focus.reader.ui.adapter.InflatingBaseAdapter
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import java.io.File

/**
 * Because each parameter has a default, a no-argument constructor exists for the fragment
 * framework to use when it rebuilds the dialog; such an instance holds no files and a listener
 * that does nothing.
 */
class RestoreLocalDialog(
    private val fileList: List<File> = emptyList(),
    val backupFileListener: DriveBackupActivity.OnLocalBackupFileSelectedListener = DriveBackupActivity.OnLocalBackupFileSelectedListener { },
) : AppCompatDialogFragment() {

    private var contentView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The list and the listener are not kept when the system rebuilds the dialog, so a
        // rebuilt one closes.
        if (savedInstanceState != null) {
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated without a parent because the AlertDialog builder below takes this view as its
        // content.
        contentView = LayoutInflater.from(activity).inflate(R.layout.restore_google_drive_dialog, null)
        val listView = contentView!!.findViewById<ListView>(R.id.list)
        listView.adapter = LocalBackupAdapter(requireContext(), fileList, backupFileListener)
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, view: View, i: Int, l: Long) {
                // Closing happens before the callback. The listener gets a path string, not the
                // File, made absolute so it does not depend on the working directory; a tap can
                // only reach a row that exists in fileList.
                dismiss()
                backupFileListener.onLocalBackupFileSelected((listView.adapter.getItem(i) as File).absolutePath)
            }

        }
        val dialog =
            AlertDialog.Builder(requireActivity()).setView(contentView).create()
        ButtonColorHelper.applyButtonColors(dialog)
        return dialog
    }

    companion object {
        fun showDialog(
            fragmentManager: FragmentManager,
            fileList: List<File>,
            onLocalBackupFileSelectedListener: DriveBackupActivity.OnLocalBackupFileSelectedListener,
        ) {
            // No tag is given, so the fragment cannot later be looked up by tag.
            RestoreLocalDialog(fileList, onLocalBackupFileSelectedListener).show(
                fragmentManager,
                null
            )
        }
    }

    class LocalBackupAdapter(
        context: Context,
        private val fileList: List<File>,
        private val backupFileListener: DriveBackupActivity.OnLocalBackupFileSelectedListener,
    ) : InflatingBaseAdapter<File>(context) {

        override fun createView(layoutInflater: LayoutInflater?, position: Int, parent: ViewGroup?): View {
            return layoutInflater!!.inflate(R.layout.remote_backup_list_item, parent, false)
        }

        override fun bindView(item: File?, position: Int, view: View?) {
            // The row shows only the file's last name component, read from fileList by position
            // rather than from the item argument.
            view!!.findViewById<TextView>(R.id.name).text = getItem(position).name
        }

        override fun getItem(position: Int): File {
            return fileList[position]
        }

        override fun getCount(): Int {
            return fileList.size
        }

        override fun getItemId(position: Int): Long {
            // Positions serve as ids; fileList is never reassigned, so an id keeps pointing at the
            // same file.
            return position.toLong()
        }


    }
}
