/*
 * Maps options to chosen values, acts as a cache key, and answers lookups with the option's
 * default when no value is set.
 */
package options;

import java.security.MessageDigest;

import maps.IndexedMap;

public final class Options implements Key {
    public final IndexedMap values = new IndexedMap<>();

    @Override
    public final void updateDiskCacheKey(MessageDigest messageDigest) {
        for (int i = 0; i < this.values.size; i++) {
            Option<Object> option = (Option)this.values.keyAt(i);
            Object value = this.values.valueAt(i);
            Option.CacheKeyUpdater<Object> updater = option.updater;
            // Encodes the key once and stores it on the Option, so later digests reuse it.
            if (option.keyBytes == null)
                option.keyBytes = option.key.getBytes(Key.CHARSET);
            updater.update(option.keyBytes, value, messageDigest);
        }
    }

    public final <T> T get(Option<T> option) {
        // containsKey comes first so that an explicitly stored null is returned instead of the
        // default.
        return this.values.containsKey(option) ? (T)this.values.getOrDefault(option, null) : option.value;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof Options) {
            Options other = (Options)o;
            return this.values.equals(other.values);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.values.hashCode();
    }

    @Override
    public final String toString() {
        return "Options{values=" + this.values + "}";
    }
}
