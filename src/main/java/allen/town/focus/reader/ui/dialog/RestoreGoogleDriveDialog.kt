/*
 * Shows a list of Google Drive backup files in a dialog and reports the one the user taps.
 * showDialog builds the fragment with the list and listener, onCreateDialog puts the list into a
 * GoogleDriveBackupAdapter, and tapping a row closes the dialog before the chosen File goes to the
 * listener.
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
import com.google.api.services.drive.model.File

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor, which
 * the fragment framework uses when it rebuilds the dialog; a rebuilt instance starts with an empty
 * list and a do-nothing listener.
 */
class RestoreGoogleDriveDialog(
    private val fileList: List<File> = emptyList(),
    val backupFileListener: DriveBackupActivity.OnGoogleDriveBackupFileSelectedListener = DriveBackupActivity.OnGoogleDriveBackupFileSelectedListener { },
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
        // The parent is null because the view is handed to the AlertDialog builder below, which
        // places it inside the dialog.
        contentView = LayoutInflater.from(activity).inflate(R.layout.restore_google_drive_dialog, null)
        val listView = contentView!!.findViewById<ListView>(R.id.list)
        listView.adapter = GoogleDriveBackupAdapter(requireContext(), fileList, backupFileListener)
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, view: View, i: Int, l: Long) {
                // The dialog closes first, then the listener receives the File at the tapped row;
                // the cast holds because getItem returns entries of fileList. With an empty list
                // there are no rows, so this never runs.
                dismiss()
                backupFileListener.onGoogleDriveBackupFileSelected(listView.adapter.getItem(i) as File)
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
            onGoogleDriveBackupFileSelectedListener: DriveBackupActivity.OnGoogleDriveBackupFileSelectedListener,
        ) {
            // With a null tag, the shown fragment cannot later be found by tag.
            RestoreGoogleDriveDialog(fileList, onGoogleDriveBackupFileSelectedListener).show(
                fragmentManager,
                null
            )
        }
    }

    class GoogleDriveBackupAdapter(
        context: Context,
        private val fileList: List<File>,
        private val backupFileListener: DriveBackupActivity.OnGoogleDriveBackupFileSelectedListener,
    ) : InflatingBaseAdapter<File>(context) {

        override fun createView(layoutInflater: LayoutInflater?, position: Int, parent: ViewGroup?): View {
            return layoutInflater!!.inflate(R.layout.remote_backup_list_item, parent, false)
        }

        override fun bindView(item: File?, position: Int, view: View?) {
            // The label is the file name read from fileList at this position; the item argument is
            // not used.
            view!!.findViewById<TextView>(R.id.name).text = getItem(position).name
        }

        override fun getItem(position: Int): File {
            return fileList[position]
        }

        override fun getCount(): Int {
            return fileList.size
        }

        /**
         * Row ids are simply positions, which stay consistent because fileList is never
         * reassigned.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }


    }
}
