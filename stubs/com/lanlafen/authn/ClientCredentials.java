// Stand-in for the sign-in library's client credentials: it keeps the secret's name and reads nothing from AWS.
package com.lanlafen.authn;

public record ClientCredentials(String secretName) {
    public static ClientCredentials fromAwsSecretTemplate(String template, String env) {
        return new ClientCredentials(template.formatted(env));
    }

    public static ClientCredentials fromAwsSecret(String secretName) {
        return new ClientCredentials(secretName);
    }
}
