/*
 * Shared, stateless Rx action that casts each emitted error to Throwable and passes it to
 * FontCache.logError.
 */
package allen.town.focus.reader.settings;

import rx.functions.Action1;

public final class ErrorLogAction implements Action1 {

  public static final ErrorLogAction INSTANCE = new ErrorLogAction();

  private ErrorLogAction () {
  }

  @Override
  public final void call (Object error) {
    FontCache.logError((java.lang.Throwable) error);
  }
}
