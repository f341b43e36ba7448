/*
 * getRoot hands back the plain View kept in root, meeting the ViewBinding interface without
 * offering any narrower type.
 */
package allen.town.focus.reader.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class ViewColorPickerSwatchBinding implements ViewBinding {
    @NonNull
    private View root;

    @Override
    @NonNull
    public View getRoot() {
        return this.root;
    }
}
