/*
 * Supplies the module's token String through Provider.get(), which delegates to the static
 * provideToken.
 */
package com.evsatro.cloudikecleaner.dagger.module;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class SupportModule_ProvideTokenFactory implements Provider<String> {
  private final SupportModule module;

  public SupportModule_ProvideTokenFactory(SupportModule module) {
    this.module = module;
  }

  @Override
  public String get() {
    return provideToken(module);
  }

  public static SupportModule_ProvideTokenFactory create(SupportModule module) {
    return new SupportModule_ProvideTokenFactory(module);
  }

  public static String provideToken(SupportModule instance) {
    String token = instance.provideToken();
    // Only null is rejected, with NullPointerException; the string's content is not checked.
    Preconditions.checkNotNullFromProvides(token);
    return token;
  }
}
