/*
 * At each get, the four dependencies are read from their providers and handed to the module in the
 * order token, user profile id, service, logger. The token and profile id are both plain Strings,
 * so they are told apart only by their position. The static provideBackendPhotoValidator is the
 * same path for callers that already hold the values.
 */
package com.evsatro.cloudikecleaner.dagger.module;

import com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors.Inspector;
import com.evsatro.cloudikecleaner.rest.EvsatroService;
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;

import javax.inject.Provider;

import dagger.internal.Preconditions;

/**
 * Supplies the Inspector<String, Boolean> built by PhotoCleanerModule.provideBackendPhotoValidator
 * from a token, a user profile id, a EvsatroService and a logger.
 */
public final class PhotoCleanerModule_ProvideBackendPhotoValidatorFactory
    implements
        Provider<Inspector<String, Boolean>> {
  private final PhotoCleanerModule module;

  /**
   * Provider<String> for the token; its type is the same as the profile id provider's.
   */
  private final Provider<String> tokenProvider;

  /**
   * Because this has the same type as tokenProvider, swapping the two in create or the constructor
   * still compiles, but the token would then be passed as the profile id.
   */
  private final Provider<String> userProfileIdProvider;

  private final Provider<EvsatroService> serviceProvider;

  private final Provider<LoggerWrapper> loggerProvider;

  public PhotoCleanerModule_ProvideBackendPhotoValidatorFactory(PhotoCleanerModule module,
      Provider<String> tokenProvider, Provider<String> userProfileIdProvider,
      Provider<EvsatroService> serviceProvider, Provider<LoggerWrapper> loggerProvider) {
    this.module = module;
    this.tokenProvider = tokenProvider;
    this.userProfileIdProvider = userProfileIdProvider;
    this.serviceProvider = serviceProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public Inspector<String, Boolean> get() {
    // Token and profile id are read fresh on every call, so each new Inspector gets the values the
    // providers return at that moment.
    return provideBackendPhotoValidator(module, tokenProvider.get(), userProfileIdProvider.get(), serviceProvider.get(), loggerProvider.get());
  }

  public static PhotoCleanerModule_ProvideBackendPhotoValidatorFactory create(PhotoCleanerModule module,
      Provider<String> tokenProvider, Provider<String> userProfileIdProvider,
      Provider<EvsatroService> serviceProvider, Provider<LoggerWrapper> loggerProvider) {
    return new PhotoCleanerModule_ProvideBackendPhotoValidatorFactory(module, tokenProvider, userProfileIdProvider, serviceProvider, loggerProvider);
  }

  public static Inspector<String, Boolean> provideBackendPhotoValidator(PhotoCleanerModule instance,
      String token, String userProfileId, EvsatroService service, LoggerWrapper logger) {
    Inspector<String, Boolean> inspector = instance.provideBackendPhotoValidator(token, userProfileId, service, logger);
    // A null Inspector from the module raises NullPointerException here instead of being injected.
    Preconditions.checkNotNullFromProvides(inspector);
    return inspector;
  }
}
