/*
 * Maps keys to values by object identity while holding keys only through weak references, so an
 * entry can disappear once its key is otherwise unreachable. Each stored key is wrapped in an
 * IdentityReference that is registered on one shared queue. Every public method takes the instance
 * lock and first drains that queue to drop dead entries, then works on the HashMap. Lookups build
 * a throwaway wrapper with no queue, which matches a stored wrapper only when both hold the same
 * object.
 */
package com.evbeza.common.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/** Thread-safe identity map that never retains its keys. */
public final class WeakIdentityMap<K, V> {
    private final ReferenceQueue<K> collected = new ReferenceQueue<>();
    private final Map<IdentityReference<K>, V> entries = new HashMap<>();

    public synchronized V get(K key) {
        clean();
        return entries.get(reference(key));
    }

    public synchronized V put(K key, V value) {
        clean();
        // A null key or value throws. If the key is already present, HashMap keeps its first
        // wrapper and only the value is replaced.
        return entries.put(new IdentityReference<>(Objects.requireNonNull(key), collected), Objects.requireNonNull(value));
    }

    public synchronized V remove(K key) {
        clean();
        return entries.remove(reference(key));
    }

    /** Atomically creates at most one value for the key while at least one external strong reference remains. */
    public synchronized V computeIfAbsent(K key, Function<? super K, ? extends V> factory) {
        clean();
        Objects.requireNonNull(key);
        Objects.requireNonNull(factory);
        V existing = entries.get(reference(key));
        if (existing != null) return existing;
        // The factory runs while the lock is held. A null result is returned without being stored,
        // so the next call runs the factory again.
        V created = factory.apply(key);
        if (created != null) entries.put(new IdentityReference<>(key, collected), created);
        return created;
    }

    public synchronized List<K> keys() {
        clean();
        List<K> keys = new ArrayList<>(entries.size());
        for (IdentityReference<K> reference : entries.keySet()) {
            K key = reference.get();
            if (key != null) keys.add(key);
        }
        // The result is an unmodifiable snapshot, and keys cleared after clean() are skipped
        // rather than returned as null.
        return List.copyOf(keys);
    }

    private IdentityReference<K> reference(K key) {
        return new IdentityReference<>(Objects.requireNonNull(key), null);
    }

    private void clean() {
        for (Reference<? extends K> reference = collected.poll(); reference != null; reference = collected.poll()) {
            // A cleared wrapper can still be removed: its cached hash locates the bucket, and the
            // this == other branch matches it, because its get() now returns null.
            entries.remove(reference);
        }
    }

    private static final class IdentityReference<K> extends WeakReference<K> {
        /**
         * The hash is taken when the wrapper is built, so it stays stable after the referent is
         * cleared.
         */
        private final int hash;

        IdentityReference(K key, ReferenceQueue<K> queue) {
            super(key, queue);
            hash = System.identityHashCode(key);
        }

        @Override public int hashCode() { return hash; }

        @Override public boolean equals(Object other) {
            if (this == other) return true;
            K key = get();
            return key != null && other instanceof IdentityReference<?> reference && key == reference.get();
        }
    }
}
