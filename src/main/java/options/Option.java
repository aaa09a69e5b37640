/*
 * Defines a named option with a default value and a hook that feeds it into a disk cache key;
 * identity is the key string alone.
 */
package options;

import android.text.TextUtils;

import java.security.MessageDigest;

public final class Option<T> {
    public static final CacheKeyUpdater<Object> EMPTY_UPDATER = new CacheKeyUpdater<Object>() {
        @Override
        public final void update(byte[] keyBytes, Object value, MessageDigest messageDigest) {}
    };

    /**
     * Cached encoding of key, filled lazily by Options.updateDiskCacheKey; volatile so other
     * threads see the filled array.
     */
    public volatile byte[] keyBytes;

    public final String key;

    public final T value;

    public final CacheKeyUpdater<T> updater;

    /**
     * The first argument is the key and must be non-empty.
     */
    public Option(String color, T valueWrapper, CacheKeyUpdater<T> name) {
        if (TextUtils.isEmpty(color))
            throw new IllegalArgumentException("Must not be null or empty");
        this.key = color;
        this.value = valueWrapper;
        this.updater = name;
    }

    /**
     * Note the argument order, value before key. The no-op updater means such an option never
     * changes a disk cache key.
     */
    public static Option of(Object value, String key) {
        return new Option<>(key, value, (CacheKeyUpdater)EMPTY_UPDATER);
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof Option) {
            Option<?> other = (Option)o;
            return this.key.equals(other.key);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.key.hashCode();
    }

    @Override
    public final String toString() {
        return androidx.activity.e_2.n(new StringBuilder("Option{key='"), this.key, "'}");
    }

    public static interface CacheKeyUpdater<T> {
        void update(byte[] keyBytes, T value, MessageDigest messageDigest);
    }
}
