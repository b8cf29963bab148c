package app.auth;

import com.google.android.gms.common.api.Scope;

import api.Api;
import client.SignInClient;

public final class SignInConstants {
    /** Builds the sign-in client for {@link NoAuthOptions}. */
    public static final Api.ClientBuilder<SignInClient, NoAuthOptions> SIGN_IN_API =
            new SignInClientBuilder();

    // The scopes are created but not kept.
    static {
        // This runs once at class initialization, after SIGN_IN_API is assigned.
        new Scope("profile");
        new Scope("email");
    }


}
