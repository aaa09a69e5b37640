package com.evsatro.cloudikecleaner.dagger.module;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

import t1.ComparisonUtils;

/**
 * Supplies the module's custom work CoroutineScope. No scope is kept here, so any sharing depends
 * on what the module returns.
 */
public final class SupportModule_ProvideCustomWorkScopeFactory implements Provider<CoroutineScope> {
  private final SupportModule module;

  public SupportModule_ProvideCustomWorkScopeFactory(SupportModule module) {
    this.module = module;
  }

  @Override
  public CoroutineScope get() {
    return provideCustomWorkScope(module);
  }

  public static SupportModule_ProvideCustomWorkScopeFactory create(SupportModule module) {
    return new SupportModule_ProvideCustomWorkScopeFactory(module);
  }

  /**
   * The scope passes through ComparisonUtils.checkNotNull before return.
   */
  public static CoroutineScope provideCustomWorkScope(SupportModule instance) {
    CoroutineScope scope = instance.provideCustomWorkScope();
    ComparisonUtils.checkNotNull(scope);
    return scope;
  }
}
