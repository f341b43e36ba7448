/*
 * Presents a settings bottom sheet for entries that opens expanded at half the screen height.
 * onCreateView inflates the sheet's content. onStart resizes the Material bottom sheet container
 * and expands it. onDestroyView removes the fragment registered as settings_fragment from the
 * activity's fragment manager, so it goes away together with the sheet.
 */
package allen.town.focus.reader.ui.fragment

import allen.town.focus.reader.R

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class EntriesSettingsDialogFragment : BottomSheetDialogFragment() {

    companion object {
        private const val TAG = "EntriesSettingFragment"
    }

    /**
     * Integer division of the display height in pixels, so 2400 gives 1200 and 2401 also gives
     * 1200.
     */
    protected val halfScreenHeight: Int
        get() {
            val desiredHeight = resources.displayMetrics.heightPixels
            return desiredHeight / 2
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the dialog framework adds the returned view itself.
        return inflater.inflate(R.layout.entries_setting_dialog, container, false)
    }

    /**
     * Looks up settings_fragment in the activity's manager and removes it before
     * super.onDestroyView. commitAllowingStateLoss lets the removal run even after the activity's
     * state has been saved, where commit() would throw.
     */
    override fun onDestroyView() {
        val fragment =
            requireActivity().supportFragmentManager.findFragmentById(R.id.settings_fragment)
        if (fragment != null) {
            fragment.requireActivity().supportFragmentManager.beginTransaction().remove(fragment)
                .commitAllowingStateLoss()
        }
        super.onDestroyView()
    }

    /**
     * Runs after super.onStart, which shows the dialog, so the bottom sheet container view exists
     * by then.
     */
    override fun onStart() {
        super.onStart()
        // Show the sheet expanded at half the screen height
        val dialog = dialog as BottomSheetDialog?
        val bottomSheet = dialog!!.delegate.findViewById<View>(
            com.google.android.material.R.id.design_bottom_sheet
        ) as FrameLayout?
        val behavior = BottomSheetBehavior.from<FrameLayout?>(bottomSheet!!)
        // The cast holds because the Material bottom sheet dialog places design_bottom_sheet
        // inside a CoordinatorLayout.
        val layoutParams = bottomSheet.getLayoutParams()
        val params = layoutParams as CoordinatorLayout.LayoutParams
        params.height = halfScreenHeight
        // Setting the params back triggers a new layout pass, so the fixed height takes effect.
        bottomSheet.setLayoutParams(params)
        // Expanding opens the sheet at its full fixed height instead of at the peek height.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
    }
}
