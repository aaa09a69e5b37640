/*
 * Builds BackendPhotoInspector objects from four providers: a token string, a user profile id
 * string, an EvsatroService and a LoggerWrapper. create only stores the providers. get pulls one
 * value from each provider on every call and hands them to newInstance, which calls the
 * constructor directly, so each get returns a new inspector.
 */
package com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors;

import com.evsatro.cloudikecleaner.rest.EvsatroService;
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;

import javax.inject.Provider;

public final class BackendPhotoInspector_Factory implements Provider {
  private final Provider<String> tokenProvider;

  private final Provider<String> userProfileIdProvider;

  private final Provider<EvsatroService> serviceProvider;

  private final Provider<LoggerWrapper> loggerProvider;

  public BackendPhotoInspector_Factory(Provider<String> tokenProvider,
      Provider<String> userProfileIdProvider, Provider<EvsatroService> serviceProvider,
      Provider<LoggerWrapper> loggerProvider) {
    this.tokenProvider = tokenProvider;
    this.userProfileIdProvider = userProfileIdProvider;
    this.serviceProvider = serviceProvider;
    this.loggerProvider = loggerProvider;
  }

  public static BackendPhotoInspector_Factory create(Provider<String> tokenProvider,
      Provider<String> userProfileIdProvider, Provider<EvsatroService> serviceProvider,
      Provider<LoggerWrapper> loggerProvider) {
    return new BackendPhotoInspector_Factory(tokenProvider, userProfileIdProvider, serviceProvider, loggerProvider);
  }

  public static BackendPhotoInspector newInstance(String token, String userProfileId,
      EvsatroService service, LoggerWrapper logger) {
    return new BackendPhotoInspector(token, userProfileId, service, logger);
  }

  @Override
  public BackendPhotoInspector get() {
    // The two String providers are told apart only by position, token first and then user profile
    // id, so swapping them in create would still compile.
    return newInstance(tokenProvider.get(), userProfileIdProvider.get(), serviceProvider.get(), loggerProvider.get());
  }
}
