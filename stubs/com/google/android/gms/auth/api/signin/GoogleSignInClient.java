// Stand-in for Google Sign-In (it needs Google Play services, which are not here): the sign-in screen's intent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    /** No app here answers it: whoever stands for the sign-in screen returns the account (see GoogleSignIn). */
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }
}
