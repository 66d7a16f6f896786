// Stand-in for the N6 platform server's build and environment information.
package com.markit.n6platform.server.core.config;

import com.markit.n6platform.server.core.config.types.StringConfig;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class ServerInfoProvider {
    private final String buildNumber;
    private final StringConfig environment;
}
