/*
 * Adapts the module's certificate pin builder method to a Provider. get() pulls the pin list from
 * the second provider and passes it, with the held module, to the static
 * provideCertificatePinBuilder, which calls the module's own method. The static create and
 * provideCertificatePinBuilder let callers build the factory, or get a builder without an
 * instance.
 */
package com.evsatro.cloudikecleaner.dagger.module;

import com.evsatro.cloudikecleaner.rest.dto.CertificatePinningConfig;

import java.util.List;

import javax.inject.Provider;

import okhttp3.CertificatePinner;

/**
 * Supplies the CertificatePinner.Builder from the module, fed with the pin list from
 * certificatePinListProvider. Nothing is cached here, so each get() resolves the list again.
 */
public final class SupportModule_ProvideCertificatePinBuilderFactory implements Provider<CertificatePinner.Builder> {
  /**
   * The module whose provideCertificatePinBuilder does the actual work; it is kept so get() can be
   * called any number of times.
   */
  private final SupportModule module;

  private final Provider<List<CertificatePinningConfig>> certificatePinListProvider;

  public SupportModule_ProvideCertificatePinBuilderFactory(SupportModule module,
      Provider<List<CertificatePinningConfig>> certificatePinListProvider) {
    this.module = module;
    this.certificatePinListProvider = certificatePinListProvider;
  }

  @Override
  public CertificatePinner.Builder get() {
    return provideCertificatePinBuilder(module, certificatePinListProvider.get());
  }

  public static SupportModule_ProvideCertificatePinBuilderFactory create(SupportModule module,
      Provider<List<CertificatePinningConfig>> certificatePinListProvider) {
    return new SupportModule_ProvideCertificatePinBuilderFactory(module, certificatePinListProvider);
  }

  public static CertificatePinner.Builder provideCertificatePinBuilder(SupportModule instance,
      List<CertificatePinningConfig> certificatePinList) {
    // No null check is applied here: whatever the module returns, null included, goes straight
    // back to the caller.
    return instance.provideCertificatePinBuilder(certificatePinList);
  }
}
