/*
 * Builds ApkCleaner objects from four dependencies, each supplied by its own Provider. get pulls
 * one value from each provider in constructor order and passes them to newInstance, which calls
 * the ApkCleaner constructor. create is a static shortcut for this factory's own constructor.
 */
package com.evsatro.cloudikecleaner.core.cleaner.generic;

import com.evsatro.cloudikecleaner.repository.generic.GenericRepository;
import com.evsatro.cloudikecleaner.tool.condition.ConditionManager;
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;
import com.evsatro.cloudikecleaner.tool.permission.PermissionInspector;

import javax.inject.Provider;

/**
 * Implements the raw Provider type, so code that sees only the interface gets Object from get. The
 * covariant override returns ApkCleaner to code that holds this class directly.
 */
public final class ApkCleaner_Factory implements Provider {
    private final Provider<LoggerWrapper> loggerProvider;

    private final Provider<PermissionInspector> permissionInspectorProvider;

    private final Provider<ConditionManager> conditionManagerProvider;

    private final Provider<GenericRepository> repositoryProvider;

    public ApkCleaner_Factory(
            Provider<LoggerWrapper> loggerProvider,
            Provider<PermissionInspector> permissionInspectorProvider,
            Provider<ConditionManager> conditionManagerProvider,
            Provider<GenericRepository> repositoryProvider) {
        this.loggerProvider = loggerProvider;
        this.permissionInspectorProvider = permissionInspectorProvider;
        this.conditionManagerProvider = conditionManagerProvider;
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public ApkCleaner get() {
        return ApkCleaner_Factory.newInstance(
                loggerProvider.get(),
                permissionInspectorProvider.get(),
                conditionManagerProvider.get(),
                repositoryProvider.get());
    }

    public static ApkCleaner_Factory create(
            Provider<LoggerWrapper> loggerProvider,
            Provider<PermissionInspector> permissionInspectorProvider,
            Provider<ConditionManager> conditionManagerProvider,
            Provider<GenericRepository> repositoryProvider) {
    return new ApkCleaner_Factory(
        loggerProvider,
        permissionInspectorProvider,
        conditionManagerProvider,
        repositoryProvider);
  }

    /**
     * Lets callers build an ApkCleaner from ready values, without any providers.
     */
    public static ApkCleaner newInstance(LoggerWrapper logger, PermissionInspector permissionInspector, ConditionManager conditionManager, GenericRepository repository) {
        return new ApkCleaner(logger, permissionInspector, conditionManager, repository);
    }
}
