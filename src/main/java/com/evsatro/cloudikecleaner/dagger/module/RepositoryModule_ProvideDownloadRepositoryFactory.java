/*
 * Supplies a GenericRepository from RepositoryModule.provideDownloadRepository. Unlike the apk and
 * thumbnail repository factories, it needs an Android Context as well as a logger. get resolves
 * both providers each time and calls the module, and the static method does the same for values
 * the caller already holds.
 */
package com.evsatro.cloudikecleaner.dagger.module;

import android.content.Context;

import com.evsatro.cloudikecleaner.repository.generic.GenericRepository;
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class RepositoryModule_ProvideDownloadRepositoryFactory
    implements
        Provider<GenericRepository> {
  private final RepositoryModule module;

  /**
   * Android Context handed to the module; this factory only reads it from the provider and passes
   * it on.
   */
  private final Provider<Context> contextProvider;

  private final Provider<LoggerWrapper> loggerProvider;

  public RepositoryModule_ProvideDownloadRepositoryFactory(RepositoryModule module,
      Provider<Context> contextProvider, Provider<LoggerWrapper> loggerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public GenericRepository get() {
    // The context is resolved before the logger, then both go to the module in that order.
    return provideDownloadRepository(module, contextProvider.get(), loggerProvider.get());
  }

  public static RepositoryModule_ProvideDownloadRepositoryFactory create(RepositoryModule module,
      Provider<Context> contextProvider, Provider<LoggerWrapper> loggerProvider) {
    return new RepositoryModule_ProvideDownloadRepositoryFactory(module, contextProvider, loggerProvider);
  }

  public static GenericRepository provideDownloadRepository(RepositoryModule instance,
      Context context, LoggerWrapper logger) {
    GenericRepository repository = instance.provideDownloadRepository(context, logger);
    // Throws NullPointerException if provideDownloadRepository returned null.
    Preconditions.checkNotNullFromProvides(repository);
    return repository;
  }
}
