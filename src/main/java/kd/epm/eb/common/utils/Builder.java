/*
 * Records each with call as a deferred setter and replays them, in the order given, on a fresh
 * instance that the supplier creates at each build.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Builds an object from a constructor and a chain of setter calls.
 */
public class Builder<T> {

    private final Supplier<T> constructor;

    private final List<Consumer<T>> setters = new ArrayList<>();

    private Builder(Supplier<T> constructor) {
        this.constructor = constructor;
    }

    public static <T> Builder<T> of(Supplier<T> constructor) {
        return new Builder<>(constructor);
    }

    public <V> Builder<T> with(BiConsumer<T, V> setter, V value) {
        // The value is captured now, so every later build sets the same reference; a setter given
        // twice runs twice, in order.
        setters.add(instance -> setter.accept(instance, value));
        return this;
    }

    public T build() {
        T instance = constructor.get();
        for (Consumer<T> setter : setters) {
            setter.accept(instance);
        }
        return instance;
    }
}
