package allen.town.focus.reader;

import allen.town.focus_common.http.LeanQueryResponseBase;

/**
 * RxJava 2 consumer bound to one MyApp instance; each emitted LeanQueryResponseBase is handed,
 * together with that app, to the static MyApp.handleFeedlyResponse.
 */
public final class QueryResponseConsumer  implements io.reactivex.functions.Consumer {
    public final MyApp app;

    public QueryResponseConsumer(MyApp myApp) {
        this.app = myApp;
    }

    @Override
    public final void accept(Object obj) {
        MyApp.handleFeedlyResponse(this.app, (LeanQueryResponseBase) obj);
    }
}
