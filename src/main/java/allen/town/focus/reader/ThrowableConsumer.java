package allen.town.focus.reader;

/**
 * Stateless RxJava 2 consumer, shared through INSTANCE, that casts each emitted item to Throwable
 * and passes it to MyApp.reportAdmobFailure.
 */
public final class ThrowableConsumer implements io.reactivex.functions.Consumer {
    public static final ThrowableConsumer INSTANCE = new ThrowableConsumer();

    private ThrowableConsumer() {
    }

    @Override
    public final void accept(Object obj) {
        MyApp.reportAdmobFailure((Throwable) obj);
    }
}
