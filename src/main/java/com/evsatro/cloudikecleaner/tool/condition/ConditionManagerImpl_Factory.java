/*
 * Builds ConditionManagerImpl objects for injection from a logger provider and a roaming inspector
 * provider kept in final fields. The constructor and create only store the two providers, so no
 * dependency is resolved until get runs. At that point get pulls one LoggerWrapper and one
 * RoamingInspector and hands them to newInstance.
 */
package com.evsatro.cloudikecleaner.tool.condition;

import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;
import com.evsatro.cloudikecleaner.tool.roaming.RoamingInspector;

import javax.inject.Provider;

public final class ConditionManagerImpl_Factory implements Provider {
    private final Provider<LoggerWrapper> loggerProvider;
    private final Provider<RoamingInspector> roamingInspectorProvider;

    public ConditionManagerImpl_Factory(Provider<LoggerWrapper> loggerProvider, Provider<RoamingInspector> roamingInspectorProvider) {
        this.loggerProvider = loggerProvider;
        this.roamingInspectorProvider = roamingInspectorProvider;
    }

    public static ConditionManagerImpl_Factory create(Provider<LoggerWrapper> loggerProvider, Provider<RoamingInspector> roamingInspectorProvider) {
        return new ConditionManagerImpl_Factory(loggerProvider, roamingInspectorProvider);
    }

    /**
     * Static entry point that bypasses the providers, for callers that already hold both
     * dependencies.
     */
    public static ConditionManagerImpl newInstance(LoggerWrapper loggerWrapper, RoamingInspector roamingInspector) {
        return new ConditionManagerImpl(loggerWrapper, roamingInspector);
    }

    @Override // javax.inject.Provider
    public ConditionManagerImpl get() {
        return newInstance(this.loggerProvider.get(), this.roamingInspectorProvider.get());
    }
}
