// Stand-in for the N6 platform server's life cycle component.
package com.markit.n6platform.server.core.lifecycle;

public interface LifeCycleComponent {
    void start() throws Exception;

    void shutdown() throws Exception;
}
