package allen.town.focus.reader.ui.fragment

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

/**
 * Forwards clicks to RenameFeedFragment.confirmRename with the held fragment and the title held in ref.
 */
class RenameFeedClickListener(val fragment: RenameFeedFragment, val ref: Ref.ObjectRef<*>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        fragment.confirmRename(ref.element as String?, dialog!!, which)
    }
}
