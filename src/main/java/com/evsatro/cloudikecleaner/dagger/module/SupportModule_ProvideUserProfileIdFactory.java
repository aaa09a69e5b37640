/*
 * Supplies the module's user profile id String. get() delegates to the static
 * provideUserProfileId, which callers that already hold a module can also use without creating the
 * factory.
 */
package com.evsatro.cloudikecleaner.dagger.module;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class SupportModule_ProvideUserProfileIdFactory implements Provider<String> {
  private final SupportModule module;

  public SupportModule_ProvideUserProfileIdFactory(SupportModule module) {
    this.module = module;
  }

  @Override
  public String get() {
    return provideUserProfileId(module);
  }

  public static SupportModule_ProvideUserProfileIdFactory create(SupportModule module) {
    return new SupportModule_ProvideUserProfileIdFactory(module);
  }

  /**
   * The id passes through Preconditions.checkNotNullFromProvides before being returned.
   */
  public static String provideUserProfileId(SupportModule instance) {
    String userProfileId = instance.provideUserProfileId();
    // Rejects only null, with NullPointerException; any non-null string is returned unchanged.
    Preconditions.checkNotNullFromProvides(userProfileId);
    return userProfileId;
  }
}
