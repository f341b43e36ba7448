/*
 * Google Reader style API client for Bazqux that tags ids with a Bazqux suffix and reports the
 * Bazqux account type.
 */
package allen.town.focus.reader.api.bazqux;

import allen.town.focus.reader.api.Gr.GoogleReaderApi;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.service.SyncService;

public class BazquxRssClient extends GoogleReaderApi {

	public BazquxRssClient(Account account, SyncService service) {
		super(account, service);
	}

	public BazquxRssClient(String username, String password) {
		// The focus.bazqux.url system property can override the default base URL.
		super(System.getProperty("focus.bazqux.url", "https://bazqux.com/"), username, password);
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
