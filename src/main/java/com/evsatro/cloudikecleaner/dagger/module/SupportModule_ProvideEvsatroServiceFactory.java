/*
 * Turns the module's service-building method into a Provider. get() draws a logger and a pin
 * builder from the two held providers, then passes both, with the module, to the static
 * provideEvsatroService. The providers are called in a fixed order, logger first, so any work done
 * while resolving them happens in that order.
 */
package com.evsatro.cloudikecleaner.dagger.module;

import com.evsatro.cloudikecleaner.rest.EvsatroService;
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapperImpl;

import javax.inject.Provider;

import dagger.internal.Preconditions;

import okhttp3.CertificatePinner;

/**
 * Builds the EvsatroService from a logger and the certificate pin builder, each taken fresh from
 * its provider on every get().
 */
public final class SupportModule_ProvideEvsatroServiceFactory implements Provider<EvsatroService> {
  private final SupportModule module;

  /**
   * Typed to the concrete LoggerWrapperImpl, unlike the repository factories, which ask for the
   * LoggerWrapper interface.
   */
  private final Provider<LoggerWrapperImpl> loggerProvider;

  /**
   * Asked for on every get(), so the module receives whatever this provider yields each time;
   * whether that is a new builder is up to the provider.
   */
  private final Provider<CertificatePinner.Builder> certPinBuilderProvider;

  public SupportModule_ProvideEvsatroServiceFactory(SupportModule module,
      Provider<LoggerWrapperImpl> loggerProvider,
      Provider<CertificatePinner.Builder> certPinBuilderProvider) {
    this.module = module;
    this.loggerProvider = loggerProvider;
    this.certPinBuilderProvider = certPinBuilderProvider;
  }

  @Override
  public EvsatroService get() {
    return provideEvsatroService(module, loggerProvider.get(), certPinBuilderProvider.get());
  }

  public static SupportModule_ProvideEvsatroServiceFactory create(SupportModule module,
      Provider<LoggerWrapperImpl> loggerProvider,
      Provider<CertificatePinner.Builder> certPinBuilderProvider) {
    return new SupportModule_ProvideEvsatroServiceFactory(module, loggerProvider, certPinBuilderProvider);
  }

  /**
   * The module's service passes through Preconditions.checkNotNullFromProvides before it is returned.
   */
  public static EvsatroService provideEvsatroService(SupportModule instance,
      LoggerWrapperImpl logger, CertificatePinner.Builder certPinBuilder) {
    EvsatroService service = instance.provideEvsatroService(logger, certPinBuilder);
    // A null service from the module raises NullPointerException here instead of being returned.
    Preconditions.checkNotNullFromProvides(service);
    return service;
  }
}
