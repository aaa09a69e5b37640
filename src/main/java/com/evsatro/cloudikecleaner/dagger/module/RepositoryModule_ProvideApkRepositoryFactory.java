/*
 * Supplies a GenericRepository by passing a logger from its provider to
 * RepositoryModule.provideApkRepository. The repository is built on each get, with no caching in
 * this class. The static method gives the same null-checked result for a logger the caller already
 * has.
 */
package com.evsatro.cloudikecleaner.dagger.module;

import com.evsatro.cloudikecleaner.repository.generic.GenericRepository;
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class RepositoryModule_ProvideApkRepositoryFactory
    implements
        Provider<GenericRepository> {
  private final RepositoryModule module;

  private final Provider<LoggerWrapper> loggerProvider;

  public RepositoryModule_ProvideApkRepositoryFactory(RepositoryModule module,
      Provider<LoggerWrapper> loggerProvider) {
    this.module = module;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public GenericRepository get() {
    // Each call asks the logger provider and the module again.
    return provideApkRepository(module, loggerProvider.get());
  }

  public static RepositoryModule_ProvideApkRepositoryFactory create(RepositoryModule module,
      Provider<LoggerWrapper> loggerProvider) {
    return new RepositoryModule_ProvideApkRepositoryFactory(module, loggerProvider);
  }

  public static GenericRepository provideApkRepository(RepositoryModule instance,
      LoggerWrapper logger) {
    GenericRepository repository = instance.provideApkRepository(logger);
    // A null repository from the module becomes a NullPointerException here.
    Preconditions.checkNotNullFromProvides(repository);
    return repository;
  }
}
