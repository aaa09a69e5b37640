/*
 * Hands out the module's coroutine scope through Provider.get(), which delegates to the static
 * provideCustomWorkScope. No caching happens here, so whether callers share one scope depends on
 * what the module returns on each call.
 */
package com.evsatro.cloudikecleaner.dagger.module;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

import dagger.internal.Preconditions;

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
   * The scope passes through Preconditions.checkNotNullFromProvides before return.
   */
  public static CoroutineScope provideCustomWorkScope(SupportModule instance) {
    CoroutineScope scope = instance.provideCustomWorkScope();
    // A null scope fails here with NullPointerException instead of surfacing later in the code
    // that uses it.
    Preconditions.checkNotNullFromProvides(scope);
    return scope;
  }
}
