/*
 * Supplies a GenericRepository by passing a logger from its provider to
 * RepositoryModule.provideThumbnailRepository. Its shape is the same as the apk repository
 * factory; only the module method differs. get calls the module on every invocation, and the
 * static method applies the same null check to a logger the caller already has.
 */
package com.evsatro.cloudikecleaner.dagger.module;

import com.evsatro.cloudikecleaner.repository.generic.GenericRepository;
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class RepositoryModule_ProvideThumbnailRepositoryFactory
    implements
        Provider<GenericRepository> {
  private final RepositoryModule module;

  private final Provider<LoggerWrapper> loggerProvider;

  public RepositoryModule_ProvideThumbnailRepositoryFactory(RepositoryModule module,
      Provider<LoggerWrapper> loggerProvider) {
    this.module = module;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public GenericRepository get() {
    // Nothing is cached; each get resolves the logger and asks the module again.
    return provideThumbnailRepository(module, loggerProvider.get());
  }

  public static RepositoryModule_ProvideThumbnailRepositoryFactory create(RepositoryModule module,
      Provider<LoggerWrapper> loggerProvider) {
    return new RepositoryModule_ProvideThumbnailRepositoryFactory(module, loggerProvider);
  }

  public static GenericRepository provideThumbnailRepository(RepositoryModule instance,
      LoggerWrapper logger) {
    GenericRepository repository = instance.provideThumbnailRepository(logger);
    // Throws NullPointerException if provideThumbnailRepository returned null.
    Preconditions.checkNotNullFromProvides(repository);
    return repository;
  }
}
