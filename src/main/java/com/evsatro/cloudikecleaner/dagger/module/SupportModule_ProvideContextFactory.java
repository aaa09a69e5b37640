/*
 * Supplies the module's Context through Provider.get(). get() routes to the static provideContext,
 * so the module call and the null check happen in one place.
 */
package com.evsatro.cloudikecleaner.dagger.module;

import android.content.Context;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class SupportModule_ProvideContextFactory implements Provider<Context> {
  private final SupportModule module;

  public SupportModule_ProvideContextFactory(SupportModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return provideContext(module);
  }

  public static SupportModule_ProvideContextFactory create(SupportModule module) {
    return new SupportModule_ProvideContextFactory(module);
  }

  /**
   * The Context passes through Preconditions.checkNotNullFromProvides before callers receive it.
   */
  public static Context provideContext(SupportModule instance) {
    Context context = instance.provideContext();
    // Throws NullPointerException if the module returned null, so no caller of this factory ever
    // receives a null Context.
    Preconditions.checkNotNullFromProvides(context);
    return context;
  }
}
