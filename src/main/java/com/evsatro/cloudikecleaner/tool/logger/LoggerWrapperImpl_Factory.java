/*
 * Hands out a new LoggerWrapperImpl on every get call, from one shared factory that needs no
 * dependencies.
 */
package com.evsatro.cloudikecleaner.tool.logger;

import javax.inject.Provider;

public final class LoggerWrapperImpl_Factory implements Provider {

    public static final class InstanceHolder {
        /**
         * Created lazily on the first create call; JVM class initialization makes that creation
         * thread-safe.
         */
        private static final LoggerWrapperImpl_Factory INSTANCE = new LoggerWrapperImpl_Factory();

        private InstanceHolder() {
        }
    }

    public static LoggerWrapperImpl_Factory create() {
        return InstanceHolder.INSTANCE;
    }

    public static LoggerWrapperImpl newInstance() {
        return new LoggerWrapperImpl();
    }

    @Override // javax.inject.Provider
    public LoggerWrapperImpl get() {
        return newInstance();
    }
}
