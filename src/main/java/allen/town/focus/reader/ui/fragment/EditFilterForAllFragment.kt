/*
 * Edits one app-wide keyword string and whether matching entries are removed or kept, both held in
 * prefs. onCreateDialog reads keywordsList and keywordsListType, fills the text field and checks
 * the matching radio button, then builds an AlertDialog whose OK button writes both values back.
 * showFilterDialog is the entry point: it creates a new instance and shows it with no tag.
 */
package allen.town.focus.reader.ui.fragment

import allen.town.focus.reader.MyApp
import allen.town.focus.reader.R
import allen.town.focus.reader.data.FeedFilter
import allen.town.focus.reader.ui.dialog.ButtonColorHelper
import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager

class EditFilterForAllFragment : AppCompatDialogFragment() {
    lateinit var filterRadio: RadioButton
    lateinit var keepRadio: RadioButton
    lateinit var filterRadioGroup: RadioGroup
    lateinit var filterEdit: EditText

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = LayoutInflater.from(activity)
        val view = builder.inflate(R.layout.layout_edit_all_filter, null)
        filterRadio = view.findViewById(R.id.filter_radio)
        keepRadio = view.findViewById(R.id.keep_radio)
        filterRadioGroup = view.findViewById(R.id.filter_radio_group)
        filterEdit = view.findViewById(R.id.filter_edit)
        val filterText = MyApp.getPrefs(requireContext()).keywordsList.value
        val filterType = MyApp.getPrefs(requireContext()).keywordsListType.value
        filterEdit.setText(filterText)
        // Only the REMOVE ordinal checks the filter radio. KEEP, and any other stored value,
        // checks the keep radio.
        if (filterType == FeedFilter.FilterType.REMOVE.ordinal) {
            filterRadio.isChecked = true
        } else {
            keepRadio.isChecked = true
        }
        // The OK action sits in the negative-button slot, so it appears where a cancel button
        // normally would; the dialog dismisses after the click either way.
        val dialog = AlertDialog.Builder(requireContext())
            .setView(view)

            .setNegativeButton(R.string.ok) { _, _ ->
                val filterType = if (filterRadioGroup.checkedRadioButtonId == R.id.filter_radio) {
                    // Any checked id other than filter_radio maps to KEEP, including -1 when
                    // nothing is checked.
                    FeedFilter.FilterType.REMOVE.ordinal
                } else {
                    FeedFilter.FilterType.KEEP.ordinal
                }
                // Both prefs are written only when the pro check passes. Otherwise the dialog closes
                // with nothing saved.
                if (MyApp.getInstance().isPurchase(context, true)) {
                    MyApp.getPrefs(requireContext()).keywordsListType.setValue(filterType)
                    MyApp.getPrefs(requireContext()).keywordsList.setValue(filterEdit.text.toString())
                }
            }
            .create()
        // Colors are applied to the created dialog before it is returned and shown by the
        // fragment.
        ButtonColorHelper.applyButtonColors(dialog)
        return dialog
    }

    companion object {
        @JvmStatic
        fun showFilterDialog(
            fragmentManager: FragmentManager
        ) {
            EditFilterForAllFragment().show(fragmentManager, null)
        }
    }
}
