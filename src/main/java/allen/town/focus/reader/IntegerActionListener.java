package allen.town.focus.reader;

/**
 * Stateless RxJava 1 Action1, shared through INSTANCE, that casts each emitted item to Integer and
 * passes it to MyApp.loadExternalFonts.
 */
public final class IntegerActionListener implements rx.functions.Action1 {
    public static final IntegerActionListener INSTANCE = new IntegerActionListener();

    private IntegerActionListener() {
    }

    @Override
    public final void call(Object obj) {
        MyApp.loadExternalFonts((Integer) obj);
    }
}
