/*
 * Wires the cleaner object graph and exposes the launcher, the set of cleaners, the condition
 * manager, the logger and the work coroutine scope through CleanerComponent. Builder collects four
 * modules, and build turns them into a CleanerComponentImpl whose constructor runs initialize once
 * to link each provider to the ones it depends on. Most providers are wrapped in
 * DoubleCheck.provider, so such a dependency is created on its first get and then shared for the
 * life of the component. The public methods only call get on these fields. The four cleaners all
 * receive the same cached logger, permission inspector and condition manager providers.
 */
package com.evsatro.cloudikecleaner.dagger.component;

import android.content.Context;

import com.evsatro.cloudikecleaner.core.cleaner.Cleaner;
import com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors.Inspector;
import com.evsatro.cloudikecleaner.core.launcher.CleanerLauncher;
import com.evsatro.cloudikecleaner.dagger.module.FeatureModule;
import com.evsatro.cloudikecleaner.dagger.module.FeatureModule_ProvideApkCleanerFactory;
import com.evsatro.cloudikecleaner.dagger.module.FeatureModule_ProvideCleanerLauncherFactory;
import com.evsatro.cloudikecleaner.dagger.module.FeatureModule_ProvideDownloadCleanerFactory;
import com.evsatro.cloudikecleaner.dagger.module.FeatureModule_ProvidePhotoCleanerFactory;
import com.evsatro.cloudikecleaner.dagger.module.FeatureModule_ProvideThumbnailCleanerFactory;
import com.evsatro.cloudikecleaner.dagger.module.PhotoCleanerModule;
import com.evsatro.cloudikecleaner.dagger.module.PhotoCleanerModule_ProvideBackendPhotoValidatorFactory;
import com.evsatro.cloudikecleaner.dagger.module.PhotoCleanerModule_ProvideMediaNodeValidatorFactory;
import com.evsatro.cloudikecleaner.dagger.module.RepositoryModule;
import com.evsatro.cloudikecleaner.dagger.module.RepositoryModule_ProvideApkRepositoryFactory;
import com.evsatro.cloudikecleaner.dagger.module.RepositoryModule_ProvideDownloadRepositoryFactory;
import com.evsatro.cloudikecleaner.dagger.module.RepositoryModule_ProvideLibraryPhotoRepositoryFactory;
import com.evsatro.cloudikecleaner.dagger.module.RepositoryModule_ProvideThumbnailRepositoryFactory;
import com.evsatro.cloudikecleaner.dagger.module.SupportModule;
import com.evsatro.cloudikecleaner.dagger.module.SupportModule_ProvideCertificatePinBuilderFactory;
import com.evsatro.cloudikecleaner.dagger.module.SupportModule_ProvideCertificatePinListFactory;
import com.evsatro.cloudikecleaner.dagger.module.SupportModule_ProvideEvsatroServiceFactory;
import com.evsatro.cloudikecleaner.dagger.module.SupportModule_ProvideContextFactory;
import com.evsatro.cloudikecleaner.dagger.module.SupportModule_ProvideCpuCountFactory;
import com.evsatro.cloudikecleaner.dagger.module.SupportModule_ProvideCustomWorkScopeFactory;
import com.evsatro.cloudikecleaner.dagger.module.SupportModule_ProvideTokenFactory;
import com.evsatro.cloudikecleaner.dagger.module.SupportModule_ProvideUserProfileIdFactory;
import com.evsatro.cloudikecleaner.data.internaldto.LocalMediaFileDto;
import com.evsatro.cloudikecleaner.data.internaldto.MediaNodeDto;
import com.evsatro.cloudikecleaner.repository.generic.GenericRepository;
import com.evsatro.cloudikecleaner.repository.photo.LibraryPhotoRepository;
import com.evsatro.cloudikecleaner.rest.EvsatroService;
import com.evsatro.cloudikecleaner.rest.dto.CertificatePinningConfig;
import com.evsatro.cloudikecleaner.tool.checksum.ChecksumCalculator;
import com.evsatro.cloudikecleaner.tool.checksum.ChecksumCalculatorImpl;
import com.evsatro.cloudikecleaner.tool.checksum.ChecksumCalculatorImpl_Factory;
import com.evsatro.cloudikecleaner.tool.condition.ConditionManager;
import com.evsatro.cloudikecleaner.tool.condition.ConditionManagerImpl;
import com.evsatro.cloudikecleaner.tool.condition.ConditionManagerImpl_Factory;
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapperImpl_Factory;
import com.evsatro.cloudikecleaner.tool.permission.PermissionInspector;
import com.evsatro.cloudikecleaner.tool.permission.PermissionInspectorImpl;
import com.evsatro.cloudikecleaner.tool.permission.PermissionInspectorImpl_Factory;
import com.evsatro.cloudikecleaner.tool.roaming.RoamingInspector;
import com.evsatro.cloudikecleaner.tool.roaming.RoamingInspectorImpl;
import com.evsatro.cloudikecleaner.tool.roaming.RoamingInspectorImpl_Factory;
import com.evsatro.cloudikecleaner.tool.uri.UriHelper;
import com.evsatro.cloudikecleaner.tool.uri.UriHelperImpl_Factory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import okhttp3.CertificatePinner;

/**
 * Holds no state; the private constructor leaves builder() as the only way in.
 */
public final class DaggerCleanerComponent {
  private DaggerCleanerComponent() {
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Each module setter stores its argument and returns this for chaining; setters can be called in
   * any order, and a repeated call replaces the earlier module.
   */
  public static final class Builder {
    private FeatureModule featureModule;

    private SupportModule supportModule;

    private PhotoCleanerModule photoCleanerModule;

    private RepositoryModule repositoryModule;

    private Builder() {
    }

    public Builder featureModule(FeatureModule featureModule) {
      // getClass() is called only to fail fast: a null module throws NullPointerException here
      // instead of leaving the field unset, which build would then quietly replace with a default.
      featureModule.getClass();
      this.featureModule = featureModule;
      return this;
    }

    public Builder supportModule(SupportModule supportModule) {
      // For SupportModule this early null check matters more, since build has no default for it
      // and would otherwise only report it as missing later.
      supportModule.getClass();
      this.supportModule = supportModule;
      return this;
    }

    public Builder photoCleanerModule(PhotoCleanerModule photoCleanerModule) {
      photoCleanerModule.getClass();
      this.photoCleanerModule = photoCleanerModule;
      return this;
    }

    public Builder repositoryModule(RepositoryModule repositoryModule) {
      repositoryModule.getClass();
      this.repositoryModule = repositoryModule;
      return this;
    }

    /**
     * Feature, photo cleaner and repository modules fall back to new default instances when unset.
     * SupportModule gets no default and must have been set (Preconditions.checkBuilderRequirement).
     */
    public CleanerComponent build() {
      if(featureModule == null) {
        this.featureModule = new FeatureModule();
      }
      // Throws IllegalStateException when SupportModule is unset, before any provider is created.
      Preconditions.checkBuilderRequirement(supportModule, SupportModule.class);
      if(photoCleanerModule == null) {
        this.photoCleanerModule = new PhotoCleanerModule();
      }
      if(repositoryModule == null) {
        this.repositoryModule = new RepositoryModule();
      }
      // Each build call makes a separate component with its own DoubleCheck caches, so the shared
      // instances are per component, even when the same module objects are reused.
      return new CleanerComponentImpl(featureModule, supportModule, photoCleanerModule, repositoryModule);
    }
  }

  /**
   * All provider fields are set once, inside initialize during construction, and are not
   * reassigned afterward.
   */
  public static final class CleanerComponentImpl implements CleanerComponent {
    private final CleanerComponentImpl cleanerComponentImpl = this;

    private Provider<Context> provideContextProvider;

    private Provider<RoamingInspectorImpl> roamingInspectorImplProvider;

    private Provider<RoamingInspector> provideRoamingInspectorProvider;

    private Provider<ConditionManagerImpl> conditionManagerImplProvider;

    private Provider<ConditionManager> provideConditionManagerProvider;

    private Provider<CleanerLauncher> provideCleanerLauncherProvider;

    private Provider<PermissionInspectorImpl> permissionInspectorImplProvider;

    private Provider<PermissionInspector> bindPermissionInspectorImplProvider;

    private Provider<LoggerWrapper> bindLoggerProvider;

    private Provider<GenericRepository> provideDownloadRepositoryProvider;

    private Provider<Cleaner> provideDownloadCleanerProvider;

    private Provider<GenericRepository> provideApkRepositoryProvider;

    private Provider<Cleaner> provideApkCleanerProvider;

    private Provider<GenericRepository> provideThumbnailRepositoryProvider;

    private Provider<Cleaner> provideThumbnailCleanerProvider;

    private Provider<String> provideTokenProvider;

    private Provider<String> provideUserProfileIdProvider;

    private Provider<List<CertificatePinningConfig>> provideCertificatePinListProvider;

    private Provider<CertificatePinner.Builder> provideCertificatePinBuilderProvider;

    private Provider<EvsatroService> provideEvsatroServiceProvider;

    private Provider<Inspector<String, Boolean>> provideBackendPhotoValidatorProvider;

    private Provider<ChecksumCalculatorImpl> checksumCalculatorImplProvider;

    private Provider<ChecksumCalculator> bindChecksumCalculatorImplProvider;

    private Provider<Integer> provideCpuCountProvider;

    private Provider<Inspector<MediaNodeDto, List<LocalMediaFileDto>>> provideMediaNodeValidatorProvider;

    private Provider<UriHelper> bindUriHelperImplProvider;

    private Provider<LibraryPhotoRepository> provideLibraryPhotoRepositoryProvider;

    private Provider<Cleaner> providePhotoCleanerProvider;

    private Provider<CoroutineScope> provideCustomWorkScopeProvider;

    private CleanerComponentImpl(FeatureModule featureModuleParam, SupportModule supportModuleParam,
        PhotoCleanerModule photoCleanerModuleParam, RepositoryModule repositoryModuleParam) {
      initialize(featureModuleParam, supportModuleParam, photoCleanerModuleParam, repositoryModuleParam);
    }

    private void initialize(final FeatureModule featureModuleParam,
        final SupportModule supportModuleParam, final PhotoCleanerModule photoCleanerModuleParam,
        final RepositoryModule repositoryModuleParam) {
      // Fields are assigned in dependency order. Each factory's create receives provider fields,
      // so a provider must be assigned before any line that passes it on; moving a line above its
      // dependencies would hand a null provider to that factory.
      this.provideCustomWorkScopeProvider = DoubleCheck.provider(SupportModule_ProvideCustomWorkScopeFactory.create(supportModuleParam));
      // One cached LoggerWrapper for the component; bindLoggerProvider is passed to many of the
      // providers below.
      this.bindLoggerProvider = DoubleCheck.provider(LoggerWrapperImpl_Factory.create());
      this.provideContextProvider = DoubleCheck.provider(SupportModule_ProvideContextFactory.create(supportModuleParam));
      // roamingInspectorImplProvider and conditionManagerImplProvider stay unwrapped; only their
      // DoubleCheck-wrapped forms are handed onward.
      this.roamingInspectorImplProvider = RoamingInspectorImpl_Factory.create(provideContextProvider, bindLoggerProvider);
      // The raw Provider cast lets the implementation-typed provider stand in for the interface
      // type, and the wrap makes RoamingInspector one shared instance, which ConditionManagerImpl
      // then receives.
      this.provideRoamingInspectorProvider = DoubleCheck.provider((Provider) roamingInspectorImplProvider);
      this.conditionManagerImplProvider = ConditionManagerImpl_Factory.create(bindLoggerProvider, provideRoamingInspectorProvider);
      // The launcher and all four cleaners receive this one cached ConditionManager provider.
      this.provideConditionManagerProvider = DoubleCheck.provider((Provider) conditionManagerImplProvider);
      this.provideCleanerLauncherProvider = DoubleCheck.provider(FeatureModule_ProvideCleanerLauncherFactory.create(featureModuleParam, bindLoggerProvider, provideConditionManagerProvider));
      this.permissionInspectorImplProvider = PermissionInspectorImpl_Factory.create(provideContextProvider);
      // Depends only on the Context, and the same cached permission inspector provider goes to
      // each of the four cleaners.
      this.bindPermissionInspectorImplProvider = DoubleCheck.provider((Provider) permissionInspectorImplProvider);
      // Each cleaner is paired with its own repository provider: the download and library photo
      // repositories take the Context, while the APK and thumbnail repositories take only the
      // logger.
      this.provideDownloadRepositoryProvider = DoubleCheck.provider(RepositoryModule_ProvideDownloadRepositoryFactory.create(repositoryModuleParam, provideContextProvider, bindLoggerProvider));
      this.provideDownloadCleanerProvider = DoubleCheck.provider(FeatureModule_ProvideDownloadCleanerFactory.create(featureModuleParam, bindLoggerProvider, bindPermissionInspectorImplProvider, provideConditionManagerProvider, provideDownloadRepositoryProvider));
      this.provideApkRepositoryProvider = DoubleCheck.provider(RepositoryModule_ProvideApkRepositoryFactory.create(repositoryModuleParam, bindLoggerProvider));
      this.provideApkCleanerProvider = DoubleCheck.provider(FeatureModule_ProvideApkCleanerFactory.create(featureModuleParam, bindLoggerProvider, bindPermissionInspectorImplProvider, provideConditionManagerProvider, provideApkRepositoryProvider));
      this.provideThumbnailRepositoryProvider = DoubleCheck.provider(RepositoryModule_ProvideThumbnailRepositoryFactory.create(repositoryModuleParam, bindLoggerProvider));
      this.provideThumbnailCleanerProvider = DoubleCheck.provider(FeatureModule_ProvideThumbnailCleanerFactory.create(featureModuleParam, bindLoggerProvider, bindPermissionInspectorImplProvider, provideConditionManagerProvider, provideThumbnailRepositoryProvider));
      // Token and user profile id come from SupportModule and are cached after the first read, so
      // the values seen on the first get stay for this component's lifetime even if the module
      // would later return different ones.
      this.provideTokenProvider = DoubleCheck.provider(SupportModule_ProvideTokenFactory.create(supportModuleParam));
      this.provideUserProfileIdProvider = DoubleCheck.provider(SupportModule_ProvideUserProfileIdFactory.create(supportModuleParam));
      this.provideCertificatePinListProvider = DoubleCheck.provider(SupportModule_ProvideCertificatePinListFactory.create(supportModuleParam));
      // Depends on the cached certificate pin list, so the list is read from SupportModule once
      // however many builders are made.
      this.provideCertificatePinBuilderProvider = SupportModule_ProvideCertificatePinBuilderFactory.create(supportModuleParam, provideCertificatePinListProvider);
      // The service takes LoggerWrapperImpl_Factory.create() directly rather than
      // bindLoggerProvider. Neither this provider nor the pin builder provider is passed through
      // DoubleCheck.provider.
      this.provideEvsatroServiceProvider = SupportModule_ProvideEvsatroServiceFactory.create(supportModuleParam, LoggerWrapperImpl_Factory.create(), provideCertificatePinBuilderProvider);
      // Feeds the media node validator below; both validators are cached for the component's
      // lifetime.
      this.provideBackendPhotoValidatorProvider = DoubleCheck.provider(PhotoCleanerModule_ProvideBackendPhotoValidatorFactory.create(photoCleanerModuleParam, provideTokenProvider, provideUserProfileIdProvider, provideEvsatroServiceProvider, bindLoggerProvider));
      // ChecksumCalculatorImpl gets a fresh UriHelperImpl_Factory rather than
      // bindUriHelperImplProvider, which is only assigned further down; the cached UriHelper goes
      // to the library photo repository instead.
      this.checksumCalculatorImplProvider = ChecksumCalculatorImpl_Factory.create(provideContextProvider, UriHelperImpl_Factory.create());
      this.bindChecksumCalculatorImplProvider = DoubleCheck.provider((Provider) checksumCalculatorImplProvider);
      // Cached like the rest, and the media node validator receives the CPU count only through
      // this provider.
      this.provideCpuCountProvider = DoubleCheck.provider(SupportModule_ProvideCpuCountFactory.create(supportModuleParam));
      this.provideMediaNodeValidatorProvider = DoubleCheck.provider(PhotoCleanerModule_ProvideMediaNodeValidatorFactory.create(photoCleanerModuleParam, bindLoggerProvider, provideBackendPhotoValidatorProvider, bindChecksumCalculatorImplProvider, provideCpuCountProvider));
      this.bindUriHelperImplProvider = DoubleCheck.provider(UriHelperImpl_Factory.create());
      this.provideLibraryPhotoRepositoryProvider = DoubleCheck.provider(RepositoryModule_ProvideLibraryPhotoRepositoryFactory.create(repositoryModuleParam, provideContextProvider, bindUriHelperImplProvider, bindLoggerProvider));
      // The photo cleaner is the deepest provider. It needs the media node validator, which in
      // turn needs the backend validator, the service, the pin builder and the checksum
      // calculator, so it has to be assigned after all of them.
      this.providePhotoCleanerProvider = DoubleCheck.provider(FeatureModule_ProvidePhotoCleanerFactory.create(featureModuleParam, bindLoggerProvider, bindPermissionInspectorImplProvider, provideConditionManagerProvider, provideMediaNodeValidatorProvider, provideLibraryPhotoRepositoryProvider));
    }

    @Override
    public CleanerLauncher provideCleanerLauncher() {
      // Returns the same launcher on every call; it is created on the first one.
      return provideCleanerLauncherProvider.get();
    }

    @Override
    public Set<Cleaner> provideCleanerSet() {
      // Capacity 4 matches the four cleaner contributions below. Each is fetched from its cached
      // provider and rejected with NullPointerException if null, so one null contribution aborts
      // the whole set.
      List<Cleaner> list = new ArrayList<>(4);
      Cleaner downloadCleaner = provideDownloadCleanerProvider.get();
      if(downloadCleaner == null) {
        throw new NullPointerException("Set contributions cannot be null");
      }
      list.add(downloadCleaner);
      Cleaner apkCleaner = provideApkCleanerProvider.get();
      if(apkCleaner == null) {
        throw new NullPointerException("Set contributions cannot be null");
      }
      list.add(apkCleaner);
      Cleaner thumbnailCleaner = provideThumbnailCleanerProvider.get();
      if(thumbnailCleaner == null) {
        throw new NullPointerException("Set contributions cannot be null");
      }
      list.add(thumbnailCleaner);
      Cleaner photoCleaner = providePhotoCleanerProvider.get();
      if(photoCleaner == null) {
        throw new NullPointerException("Set contributions cannot be null");
      }
      list.add(photoCleaner);
      // With four entries added, the size test takes the last branch: the list is copied into a
      // new HashSet behind an unmodifiable view. Equal elements collapse, so if two providers
      // returned equal cleaners the set would hold fewer than four. A new Set is built on each
      // call, but its elements are the cached cleaners.
      return list.isEmpty() ? Collections.emptySet()
          : list.size() == 1 ? Collections.singleton(list.get(0))
          : Collections.unmodifiableSet(new HashSet<>(list));
    }

    @Override
    public ConditionManager provideConditionManger() {
      // Hands out the same cached ConditionManager that the launcher and the cleaners were built
      // with.
      return provideConditionManagerProvider.get();
    }

    @Override
    public LoggerWrapper provideLoggerWrapper() {
      return bindLoggerProvider.get();
    }

    @Override
    public CoroutineScope provideWorkCoroutineScope() {
      // The work scope is the first provider assigned in initialize and depends only on
      // SupportModule; since it is cached, all callers share one CoroutineScope.
      return provideCustomWorkScopeProvider.get();
    }
  }
}
