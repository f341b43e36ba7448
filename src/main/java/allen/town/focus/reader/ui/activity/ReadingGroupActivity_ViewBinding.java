package allen.town.focus.reader.ui.activity;

import allen.town.focus.reader.R;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import com.flipboard.bottomsheet.BottomSheetLayout;

/**
 * super binds the optional toolbar first; then this class binds its own fields.
 */
public class ReadingGroupActivity_ViewBinding extends ThemedActivity_ViewBinding {
    private ReadingGroupActivity target;

    @UiThread
    public ReadingGroupActivity_ViewBinding(ReadingGroupActivity target, View source) {
        super(target, source);

        this.target = target;

        // All three are required, so binding fails if the layout lacks any of these ids.
        target.actionSheet = Utils.findRequiredViewAsType(source, R.id.action_sheet, "field 'actionSheet'", BottomSheetLayout.class);
        target.logo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'logo'", ImageView.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    }
}
