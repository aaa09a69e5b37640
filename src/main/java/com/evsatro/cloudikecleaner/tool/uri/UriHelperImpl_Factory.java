/*
 * Provides a new UriHelperImpl on each get call; the helper takes no dependencies, so the one
 * factory returned by create serves every caller.
 */
package com.evsatro.cloudikecleaner.tool.uri;

import javax.inject.Provider;

public final class UriHelperImpl_Factory implements Provider {

    public static final class InstanceHolder {
        /**
         * Built once, on first access through create.
         */
        private static final UriHelperImpl_Factory INSTANCE = new UriHelperImpl_Factory();

        private InstanceHolder() {
        }
    }

    public static UriHelperImpl_Factory create() {
        return InstanceHolder.INSTANCE;
    }

    public static UriHelperImpl newInstance() {
        return new UriHelperImpl();
    }

    @Override // javax.inject.Provider
    public UriHelperImpl get() {
        return newInstance();
    }
}
