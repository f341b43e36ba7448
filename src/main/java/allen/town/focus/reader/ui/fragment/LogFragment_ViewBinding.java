/*
 * Finds the log TextView by id, stores it in the fragment's field, and clears it again on unbind.
 * Unbind may run once; a second call throws IllegalStateException.
 */
package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.R;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class LogFragment_ViewBinding implements Unbinder {
	private LogFragment target;

	@UiThread
	public LogFragment_ViewBinding(LogFragment target, View source) {
		this.target = target;

		// Fails at once if the layout lacks this id or the view is not a TextView.
		target.logText = Utils.findRequiredViewAsType(source, R.id.log_text, "field 'logText'", TextView.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		LogFragment target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.logText = null;
	}
}
