package com.evsatro.cloudikecleaner.tool.condition;

import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;
import com.evsatro.cloudikecleaner.tool.roaming.RoamingInspector;

import javax.inject.Provider;

/**
 * Provider for ConditionManagerImpl. Each get() builds a fresh instance from the logger and
 * roaming inspector providers.
 */
public final class ConditionManagerImpl_Factory implements Provider {
    private final Provider<LoggerWrapper> loggerProvider;
    private final Provider<RoamingInspector> roamingInspectorProvider;

    public ConditionManagerImpl_Factory(Provider<LoggerWrapper> provider, Provider<RoamingInspector> provider2) {
        this.loggerProvider = provider;
        this.roamingInspectorProvider = provider2;
    }

    public static ConditionManagerImpl_Factory create(Provider<LoggerWrapper> provider, Provider<RoamingInspector> provider2) {
        return new ConditionManagerImpl_Factory(provider, provider2);
    }

    /**
     * This static path needs no factory instance, and get() delegates here, so both routes build
     * the object the same way.
     */
    public static ConditionManagerImpl newInstance(LoggerWrapper loggerWrapper, RoamingInspector roamingInspector) {
        return new ConditionManagerImpl(loggerWrapper, roamingInspector);
    }

    @Override // javax.inject.Provider
    public ConditionManagerImpl get() {
        return newInstance(this.loggerProvider.get(), this.roamingInspectorProvider.get());
    }
}
