// Stand-in for the N6 platform server's list of installed modules.
package com.markit.n6platform.server.core.config.internal;

import com.markit.n6platform.server.core.config.N6Module;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class ModuleConfiguration {
    private final List<N6Module> modules;
}
