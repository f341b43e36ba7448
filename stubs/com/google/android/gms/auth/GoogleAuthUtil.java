// Stand-in for Google's token service (it needs Google Play services, which are not here): hands a token for the account.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /** The same token for an account each time, naming it, so the replacement server keeps its files apart. */
    public static String getToken(Context context, Account account, String scope) throws IOException {
        return "stand-in-" + account.name;
    }
}
