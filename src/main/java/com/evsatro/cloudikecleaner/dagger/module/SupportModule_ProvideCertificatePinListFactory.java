/*
 * Exposes the module's pin list as a Provider. get() and the static provideCertificatePinList both
 * call the module's provideCertificatePinList. The list is returned as is, with no null check and
 * no caching, so every get() calls the module again.
 */
package com.evsatro.cloudikecleaner.dagger.module;

import com.evsatro.cloudikecleaner.rest.dto.CertificatePinningConfig;

import java.util.List;

import javax.inject.Provider;

public final class SupportModule_ProvideCertificatePinListFactory implements Provider<List<CertificatePinningConfig>> {
  private final SupportModule module;

  public SupportModule_ProvideCertificatePinListFactory(SupportModule module) {
    this.module = module;
  }

  @Override
  public List<CertificatePinningConfig> get() {
    return provideCertificatePinList(module);
  }

  public static SupportModule_ProvideCertificatePinListFactory create(SupportModule module) {
    return new SupportModule_ProvideCertificatePinListFactory(module);
  }

  public static List<CertificatePinningConfig> provideCertificatePinList(SupportModule instance) {
    return instance.provideCertificatePinList();
  }
}
