/*
 * Google Reader API client for Bazqux accounts. The credentials constructor takes its base URL
 * from the system property focus.bazqux.url and falls back to a built-in default. The overrides
 * return the id suffix _Bazqux and the BAZQUX account type.
 */
package allen.town.focus.reader.api.bazqux;

import allen.town.focus.reader.api.Gr.GoogleReaderApi;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.service.SyncService;

public class BazquxApi extends GoogleReaderApi {

    public BazquxApi(String userName, String password) {
        super(System.getProperty("focus.bazqux.url", "https://bazqux.com/"), userName, password);
    }

    public BazquxApi(Account account, SyncService service) {
        super(account, service);
    }

    @Override
    public String getIdSuffix() {
        return "_Bazqux";
    }

    @Override
    public Account.Type getType() {
        return Account.Type.BAZQUX;
    }
}
