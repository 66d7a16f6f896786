// Stand-in for the N6 platform server's text setting.
package com.markit.n6platform.server.core.config.types;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class StringConfig {
    private final String value;

    public String get() {
        return value;
    }
}
