/*
 * RxJava mapper that casts each response to TTRssResponse and passes it to
 * TTRssApiClient.wrapStrings along with the string array captured at construction.
 */
package allen.town.focus.reader.api.ttrss;

import rx.functions.Func1;

public final class StringArrayResponseMapper
        implements Func1 {

    @Override
    public final Object call(Object response) {
        return TTRssApiClient.wrapStrings(arguments, (TTRssResponse) response);
    }

    public final String arguments[];

    public StringArrayResponseMapper(String argument1[]) {
        arguments = argument1;
    }
}
