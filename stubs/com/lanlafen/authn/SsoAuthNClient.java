// Stand-in for the sign-in library's SSO client: it accepts a JWT-shaped token with a "sub" claim and checks no signature.
package com.lanlafen.authn;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Base64;

public record SsoAuthNClient(ClientCredentials credentials) {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public boolean validateToken(String token) {
        String[] parts = token.split("\\.");
        try {
            return parts.length == 3 && MAPPER.readTree(Base64.getUrlDecoder().decode(parts[1])).hasNonNull("sub");
        } catch (IOException | IllegalArgumentException exception) {
            return false;
        }
    }
}
