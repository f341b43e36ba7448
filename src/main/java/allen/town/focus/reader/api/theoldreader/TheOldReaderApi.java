package allen.town.focus.reader.api.theoldreader;

import allen.town.focus.reader.api.Gr.GoogleReaderApi;
import allen.town.focus.reader.data.Account;

/**
 * Google Reader style client pointed at The Old Reader; only the base URL, suffix and account type
 * differ from the base API.
 */
public class TheOldReaderApi extends GoogleReaderApi {

    public TheOldReaderApi(String userName, String password) {
        super(System.getProperty("focus.theoldreader.url", "https://theoldreader.com/"), userName, password);
    }

    @Override
    public String getIdSuffix() {
        return "_TheOldReader";
    }

    @Override
    public Account.Type getType() {
        return Account.Type.THEOLDREADER;
    }
}
