/*
 * Shows a dialog with three radio choices, preselects the one whose index arrives in the "way"
 * argument, and on confirm posts the chosen index as a PositionIndexEvent on the app event bus.
 * Callers open it through showDialog, which puts the index into the arguments bundle.
 * onCreateDialog reads the index back and maps 0, 1 and 2 to the default, feedbin and advance
 * radios. saveWay maps the checked radio back to the same numbers.
 */
package allen.town.focus.reader.ui.fragment

import allen.town.focus.reader.MyApp
import allen.town.focus.reader.R
import allen.town.focus.reader.data.Account
import allen.town.focus.reader.data.db.ReaderDatabase
import allen.town.focus.reader.event.PositionIndexEvent
import allen.town.focus.reader.ui.dialog.ButtonColorHelper
import allen.town.focus.reader.util.BundleBuilder

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager

class SwitchFullTextGetWayFragment : AppCompatDialogFragment() {
    lateinit var filterRadioGroup: RadioGroup
    lateinit var feedbinRadio: RadioButton
    lateinit var defaultRadio: RadioButton
    lateinit var advanceRadio: RadioButton
    lateinit var database: ReaderDatabase
    lateinit var account: Account

    /**
     * Index of the option passed in; it stays 0 when the "way" argument is missing.
     */
    private var way = 0
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.layout_switch_full_text_way, null)
        database = MyApp.getDatabase(
            activity!!
        )
        // The account id comes from the current-account preference; activity!! and context!! throw
        // if the fragment is not attached.
        account = MyApp.getDatabase(activity!!).accountStore
            .getAccountById(MyApp.getPrefs(context!!).currentAccount.value)

        defaultRadio = view.findViewById(R.id.default_radio)
        advanceRadio = view.findViewById(R.id.advance_radio)
        feedbinRadio = view.findViewById(R.id.feedbin_radio)
        filterRadioGroup = view.findViewById(R.id.filter_radio_group)

        arguments?.let {
            val entryArg = it["way"]

            entryArg?.let {
                // The cast throws if "way" holds something other than an Int, and a value outside
                // 0..2 leaves every radio unchecked.
                way = it as Int

                when (way) {
                    0 -> defaultRadio.isChecked = true
                    1 -> feedbinRadio.isChecked = true
                    2 -> advanceRadio.isChecked = true
                }
            }
        }
        val dialog = AlertDialog.Builder(requireContext())
            .setView(view)
            .setNegativeButton(R.string.ok) { dialog, _ ->
                saveWay(dialog)
            }.create()
        ButtonColorHelper.applyButtonColors(dialog)
        return dialog
    }

    private fun saveWay(dialog: DialogInterface) {
        // Nothing is posted unless isPurchase(context, true) returns true, so in that case the
        // selection is dropped.
        if (MyApp.getInstance()
                .isPurchase(context, true)
        ) {
            val index = when (filterRadioGroup.checkedRadioButtonId) {
                R.id.default_radio -> {
                    0
                }
                R.id.feedbin_radio -> {
                    1
                }
                R.id.advance_radio -> {
                    2
                }
                else -> {
                    0
                }
            }
            MyApp.getEventBus(requireContext())
                .post(PositionIndexEvent(index))
        }
    }

    companion object {

        @JvmStatic
        fun showDialog(fragmentManager: FragmentManager, way: Int) {
            val fragment = SwitchFullTextGetWayFragment().also {
                val b =
                    BundleBuilder.create()
                        .addInt("way", way)
                it.arguments = b.bundle
            }
            fragment.show(fragmentManager, null)
        }
    }
}
