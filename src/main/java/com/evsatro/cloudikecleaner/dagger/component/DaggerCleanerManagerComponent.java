package com.evsatro.cloudikecleaner.dagger.component;

import com.evsatro.cloudikecleaner.core.CleanerManagerImpl;
import com.evsatro.cloudikecleaner.core.CleanerManagerImpl_MembersInjector;
import com.evsatro.cloudikecleaner.core.cleaner.Cleaner;
import com.evsatro.cloudikecleaner.core.launcher.CleanerLauncher;
import com.evsatro.cloudikecleaner.tool.condition.ConditionManager;
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;

import java.util.Set;

import kotlinx.coroutines.CoroutineScope;

import t1.a_2;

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
     * build() hands the stored value to a_2.a together with its class.
     */
    public Builder cleanerComponent(CleanerComponent cleanerComponent) {
      cleanerComponent.getClass();
      this.cleanerComponent = cleanerComponent;
      return this;
    }

    public CleanerManagerComponent build() {
      a_2.a(CleanerComponent.class, cleanerComponent);
      return new CleanerManagerComponentImpl(cleanerComponent);
    }
  }

  public static final class CleanerManagerComponentImpl implements CleanerManagerComponent {
    private final CleanerComponent cleanerComponent;

    private final CleanerManagerComponentImpl cleanerManagerComponentImpl = this;

    private CleanerManagerComponentImpl(CleanerComponent cleanerComponentParam) {
      this.cleanerComponent = cleanerComponentParam;
    }

    @Override
    public void inject(CleanerManagerImpl cleanerManager) {
      injectCleanerManagerImpl(cleanerManager);
    }

    /**
     * Fills five members of an existing CleanerManagerImpl from the parent component. Each value
     * is fetched and passed to a_2.d before it is injected, and the same instance is returned.
     */
    private CleanerManagerImpl injectCleanerManagerImpl(CleanerManagerImpl instance) {
      ConditionManager conditionManager = cleanerComponent.provideConditionManger();
      a_2.d(conditionManager);
      CleanerManagerImpl_MembersInjector.injectConditionManager(instance, conditionManager);
      LoggerWrapper logger = cleanerComponent.provideLoggerWrapper();
      a_2.d(logger);
      CleanerManagerImpl_MembersInjector.injectLogger(instance, logger);
      // provideCleanerSet builds a new set on every call, so each injected manager receives its
      // own set.
      Set<Cleaner> cleaners = cleanerComponent.provideCleanerSet();
      a_2.d(cleaners);
      CleanerManagerImpl_MembersInjector.injectCleaners(instance, cleaners);
      CleanerLauncher launcher = cleanerComponent.provideCleanerLauncher();
      a_2.d(launcher);
      CleanerManagerImpl_MembersInjector.injectLauncher(instance, launcher);
      CoroutineScope scope = cleanerComponent.provideWorkCoroutineScope();
      a_2.d(scope);
      CleanerManagerImpl_MembersInjector.injectScope(instance, scope);
      return instance;
    }
  }
}
