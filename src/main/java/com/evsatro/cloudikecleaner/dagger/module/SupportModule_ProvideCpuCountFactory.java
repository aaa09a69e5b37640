/*
 * Wraps the module's CPU count as a Provider<Integer>. The static provideCpuCount returns a
 * primitive int from the module and get() autoboxes it, so the value is never null.
 */
package com.evsatro.cloudikecleaner.dagger.module;

import javax.inject.Provider;

public final class SupportModule_ProvideCpuCountFactory implements Provider<Integer> {
  private final SupportModule module;

  public SupportModule_ProvideCpuCountFactory(SupportModule module) {
    this.module = module;
  }

  @Override
  public Integer get() {
    return provideCpuCount(module);
  }

  public static SupportModule_ProvideCpuCountFactory create(SupportModule module) {
    return new SupportModule_ProvideCpuCountFactory(module);
  }

  public static int provideCpuCount(SupportModule instance) {
    return instance.provideCpuCount();
  }
}
