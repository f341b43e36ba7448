// Stand-in for the Microsoft Authentication Library (sign-in needs Microsoft's servers, which are not here).
package com.microsoft.identity.client;

import android.app.Activity;

public interface ISingleAccountPublicClientApplication {
    void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback);
}
