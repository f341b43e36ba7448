package allen.town.focus.reader;

/**
 * Stateless RxJava 1 Action1, shared through INSTANCE, that casts each emitted item to Throwable
 * and passes it to MyApp.reportFontLoadError.
 */
public final class ThrowableActionListener implements rx.functions.Action1 {
    public static final ThrowableActionListener INSTANCE = new ThrowableActionListener();

    private ThrowableActionListener() {
    }

    @Override
    public final void call(Object obj) {
        MyApp.reportFontLoadError((Throwable) obj);
    }
}
