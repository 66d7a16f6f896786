// Stand-in for the N6 platform server's module description.
package com.markit.n6platform.server.core.config;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class N6Module {
    private final String name;
    private final String resourcePath;
}
