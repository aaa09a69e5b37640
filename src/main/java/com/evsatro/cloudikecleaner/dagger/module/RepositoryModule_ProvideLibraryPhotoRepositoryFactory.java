/*
 * Supplies a LibraryPhotoRepository from RepositoryModule.provideLibraryPhotoRepository, using an
 * Android Context, a UriHelper and a logger read from providers. The result type is
 * LibraryPhotoRepository, not GenericRepository, which matches the repository parameter of the
 * photo cleaner factory. Every get resolves the three providers and calls the module, and the
 * static method runs the same call and null check for values the caller already has.
 */
package com.evsatro.cloudikecleaner.dagger.module;

import android.content.Context;

import com.evsatro.cloudikecleaner.repository.photo.LibraryPhotoRepository;
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;
import com.evsatro.cloudikecleaner.tool.uri.UriHelper;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class RepositoryModule_ProvideLibraryPhotoRepositoryFactory
    implements
        Provider<LibraryPhotoRepository> {
  private final RepositoryModule module;

  private final Provider<Context> contextProvider;

  /**
   * Provides the UriHelper that the module receives between the context and the logger.
   */
  private final Provider<UriHelper> uriHelperProvider;

  private final Provider<LoggerWrapper> loggerProvider;

  public RepositoryModule_ProvideLibraryPhotoRepositoryFactory(RepositoryModule module,
      Provider<Context> contextProvider, Provider<UriHelper> uriHelperProvider,
      Provider<LoggerWrapper> loggerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.uriHelperProvider = uriHelperProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public LibraryPhotoRepository get() {
    // Lookups run in the order context, UriHelper, logger, and a new module call is made on each
    // invocation.
    return provideLibraryPhotoRepository(module, contextProvider.get(), uriHelperProvider.get(), loggerProvider.get());
  }

  public static RepositoryModule_ProvideLibraryPhotoRepositoryFactory create(RepositoryModule module,
      Provider<Context> contextProvider, Provider<UriHelper> uriHelperProvider,
      Provider<LoggerWrapper> loggerProvider) {
    return new RepositoryModule_ProvideLibraryPhotoRepositoryFactory(module, contextProvider, uriHelperProvider, loggerProvider);
  }

  public static LibraryPhotoRepository provideLibraryPhotoRepository(RepositoryModule instance,
      Context context, UriHelper uriHelper, LoggerWrapper logger) {
    // Argument order must match the module's signature: context, then UriHelper, then logger.
    LibraryPhotoRepository repository = instance.provideLibraryPhotoRepository(context, uriHelper, logger);
    // A null repository from the module is reported as a NullPointerException rather than
    // injected.
    Preconditions.checkNotNullFromProvides(repository);
    return repository;
  }
}
