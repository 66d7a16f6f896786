// Stand-in for the N6 platform server's life cycle manager.
package com.markit.n6platform.server.core.lifecycle;

import com.google.inject.Singleton;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Singleton
public class LifeCycleManager {
    private final List<LifeCycleComponent> components = new CopyOnWriteArrayList<>();
    private final CountDownLatch startupReady = new CountDownLatch(1);

    public void register(LifeCycleComponent component) {
        components.add(component);
    }

    public void start() throws Exception {
        for (LifeCycleComponent component : components) {
            component.start();
        }
        startupReady.countDown();
    }

    public void waitForStartupReady() throws InterruptedException {
        startupReady.await();
    }

    public void shutdown() {
        for (LifeCycleComponent component : components) {
            try {
                component.shutdown();
            } catch (Exception exception) {
                log.error("Shutdown of {} failed.", component, exception);
            }
        }
    }
}
