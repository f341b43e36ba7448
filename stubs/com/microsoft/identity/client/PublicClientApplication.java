// Stand-in for the Microsoft Authentication Library (sign-in needs Microsoft's servers, which are not here): signs in at once.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;

public class PublicClientApplication implements ISingleAccountPublicClientApplication {

    public static ISingleAccountPublicClientApplication createSingleAccountPublicClientApplication(Context context, int configFileResourceId) {
        return new PublicClientApplication();
    }

    /** The account is the login hint, or a fixed one; its token is the same each time and names it. */
    @Override
    public void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback) {
        String account = loginHint != null ? loginHint : "user@outlook.com";
        callback.onSuccess(() -> "stand-in-" + account);
    }
}
