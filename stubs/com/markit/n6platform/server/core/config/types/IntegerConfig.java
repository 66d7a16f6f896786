// Stand-in for the N6 platform server's number setting, whose listeners hear each change.
package com.markit.n6platform.server.core.config.types;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IntegerConfig {
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private volatile int value;

    public IntegerConfig(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public void set(int value) {
        this.value = value;
        listeners.forEach(Runnable::run);
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }
}
