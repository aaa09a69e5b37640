/*
 * Supplies LoggerWrapperImpl objects, which need no dependencies. create() returns the single
 * factory held in InstanceHolder, while get() builds a new logger on every call.
 */
package com.evsatro.cloudikecontacts.util.log;

import javax.inject.Provider;

public final class LoggerWrapperImpl_Factory implements Provider<LoggerWrapperImpl> {
    public static LoggerWrapperImpl_Factory create() {
        return InstanceHolder.INSTANCE;
    }

    public static LoggerWrapperImpl newInstance() {
        return new LoggerWrapperImpl();
    }

    public LoggerWrapperImpl get() {
        return newInstance();
    }

    /**
     * INSTANCE is created when this holder class is first initialized, which happens on the first
     * create() call.
     */
    public static final class InstanceHolder {
        private static final LoggerWrapperImpl_Factory INSTANCE = new LoggerWrapperImpl_Factory();

        private InstanceHolder() {
        }
    }
}
