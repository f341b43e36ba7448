/*
 * Rx action that casts each emitted value to Integer and passes it, with the stored context, to
 * FontCache.applyValue.
 */
package allen.town.focus.reader.settings;

import android.content.Context;

import rx.functions.Action1;

public final class ContextIntegerAction implements Action1 {

  public final Context context;

  public ContextIntegerAction (Context context) {
    this.context = context;
  }

  @Override
  public final void call (Object value) {
    // A non-Integer value throws ClassCastException.
    FontCache.applyValue(context, (java.lang.Integer) value);
  }
}
