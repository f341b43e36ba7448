package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.R;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Binds the list and the switch from the dialog's content view. unbind clears both fields and may
 * run only once; a second call throws IllegalStateException.
 */
public class EditCustomDomainFragment_ViewBinding implements Unbinder {
    private EditCustomDomainFragment target;
    
    @UiThread
    public EditCustomDomainFragment_ViewBinding(EditCustomDomainFragment target, View source) {
        this.target = target;
        
        target.listView = Utils.findRequiredViewAsType(source, R.id.list, "field 'listView'", ListView.class);
        target.switchBtn = Utils.findRequiredViewAsType(source, R.id.switch_btn, "field 'switchBtn'", SwitchCompat.class);
    }
    
    @CallSuper
    @Override
    public void unbind() {
        EditCustomDomainFragment target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared before the fields so that a repeat call hits the guard above.
        this.target = null;
        
        target.listView = null;
        target.switchBtn = null;
    }
}
