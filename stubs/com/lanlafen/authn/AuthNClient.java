// Stand-in for the sign-in library's client builder.
package com.lanlafen.authn;

public class AuthNClient {
    private final ClientCredentials credentials;

    private AuthNClient(ClientCredentials credentials) {
        this.credentials = credentials;
    }

    public static AuthNClient buildExternalSsoClient(ClientCredentials credentials) {
        return new AuthNClient(credentials);
    }

    public static AuthNClient buildExternalSsoClientUat(ClientCredentials credentials) {
        return new AuthNClient(credentials);
    }

    public SsoAuthNClient build() {
        return new SsoAuthNClient(credentials);
    }
}
