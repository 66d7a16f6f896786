// Stand-in for the N6 platform's lazily made single item.
package com.markit.n6platform.util.cache;

import java.util.function.Supplier;

public class SingleItemCache<T> {
    private final Supplier<T> supplier;
    private T item;

    public SingleItemCache(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public synchronized T get() {
        if (item == null) {
            item = supplier.get();
        }
        return item;
    }
}
