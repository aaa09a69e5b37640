/*
 * Fills an existing CleanerManagerImpl with values taken from a CleanerComponent. Builder requires
 * that component, and build wraps it in CleanerManagerComponentImpl. inject then asks it for the
 * condition manager, logger, cleaner set, launcher and work scope in that order and stores each
 * one through CleanerManagerImpl_MembersInjector. Nothing is cached here, so reuse of instances
 * depends entirely on the component passed in.
 */
package com.evsatro.cloudikecleaner.dagger.component;

import com.evsatro.cloudikecleaner.core.CleanerManagerImpl;
import com.evsatro.cloudikecleaner.core.CleanerManagerImpl_MembersInjector;
import com.evsatro.cloudikecleaner.core.cleaner.Cleaner;
import com.evsatro.cloudikecleaner.core.launcher.CleanerLauncher;
import com.evsatro.cloudikecleaner.tool.condition.ConditionManager;
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;

import java.util.Set;

import kotlinx.coroutines.CoroutineScope;

import dagger.internal.Preconditions;

/**
 * Has no instances; builder() is the only way in.
 */
public final class DaggerCleanerManagerComponent {
  private DaggerCleanerManagerComponent() {
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private CleanerComponent cleanerComponent;

    private Builder() {
    }

    /**
     * A null argument fails at once through getClass(). There is no default CleanerComponent;
     * build() checks that it was set (Preconditions.checkBuilderRequirement).
     */
    public Builder cleanerComponent(CleanerComponent cleanerComponent) {
      cleanerComponent.getClass();
      this.cleanerComponent = cleanerComponent;
      return this;
    }

    public CleanerManagerComponent build() {
      // build can run more than once, and each result wraps the same CleanerComponent, so they all
      // draw on one set of parent instances.
      Preconditions.checkBuilderRequirement(cleanerComponent, CleanerComponent.class);
      return new CleanerManagerComponentImpl(cleanerComponent);
    }
  }

  public static final class CleanerManagerComponentImpl implements CleanerManagerComponent {
    /**
     * Every injected value is requested from this component again on each inject call.
     */
    private final CleanerComponent cleanerComponent;

    private final CleanerManagerComponentImpl cleanerManagerComponentImpl = this;

    private CleanerManagerComponentImpl(CleanerComponent cleanerComponentParam) {
      this.cleanerComponent = cleanerComponentParam;
    }

    @Override
    public void inject(CleanerManagerImpl cleanerManager) {
      // The returned instance is discarded because the argument is modified in place.
      injectCleanerManagerImpl(cleanerManager);
    }

    /**
     * Fills five members of an existing CleanerManagerImpl from the parent component. Each value
     * is fetched and checked by Preconditions.checkNotNullFromComponent before it is injected, and the same instance is returned.
     */
    private CleanerManagerImpl injectCleanerManagerImpl(CleanerManagerImpl instance) {
      // Members are injected in the order of these calls, so if a later null check throws, the
      // members set before it stay injected on the instance.
      ConditionManager conditionManager = cleanerComponent.provideConditionManger();
      Preconditions.checkNotNullFromComponent(conditionManager);
      CleanerManagerImpl_MembersInjector.injectConditionManager(instance, conditionManager);
      LoggerWrapper logger = cleanerComponent.provideLoggerWrapper();
      Preconditions.checkNotNullFromComponent(logger);
      CleanerManagerImpl_MembersInjector.injectLogger(instance, logger);
      // With DaggerCleanerComponent's implementation, each call builds a new Set, so every
      // injected manager gets its own set object over the shared cleaners.
      Set<Cleaner> cleaners = cleanerComponent.provideCleanerSet();
      Preconditions.checkNotNullFromComponent(cleaners);
      CleanerManagerImpl_MembersInjector.injectCleaners(instance, cleaners);
      CleanerLauncher launcher = cleanerComponent.provideCleanerLauncher();
      Preconditions.checkNotNullFromComponent(launcher);
      CleanerManagerImpl_MembersInjector.injectLauncher(instance, launcher);
      CoroutineScope scope = cleanerComponent.provideWorkCoroutineScope();
      Preconditions.checkNotNullFromComponent(scope);
      CleanerManagerImpl_MembersInjector.injectScope(instance, scope);
      return instance;
    }
  }
}
