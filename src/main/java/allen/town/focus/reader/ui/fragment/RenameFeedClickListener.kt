package allen.town.focus.reader.ui.fragment

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

/**
 * Forwards clicks to RenameFeedFragment.onDialogClick with the held fragment and ref.
 */
class RenameFeedClickListener(val fragment: RenameFeedFragment, val ref: Ref.ObjectRef<*>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        RenameFeedFragment.onDialogClick(fragment, ref, dialog, which)
    }
}
