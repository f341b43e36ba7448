/*
 * RxJava mapper that casts each response to TTRssResponse and hands it, with the string captured
 * at construction, to TTRssApiClient.wrapString.
 */
package allen.town.focus.reader.api.ttrss;

import rx.functions.Func1;

public final class StringArgResponseMapper
        implements Func1 {

    @Override
    public final Object call(Object response) {
        return TTRssApiClient.wrapString(argument, (TTRssResponse) response);
    }

    public final String argument;

    public StringArgResponseMapper(String arg) {
        argument = arg;
    }
}
