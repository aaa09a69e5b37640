/*
 * Supplies the Inspector that turns a MediaNodeDto into a List of LocalMediaFileDto by passing a
 * logger, an Inspector from String to Boolean, a ChecksumCalculator and a CPU count to
 * PhotoCleanerModule.provideMediaNodeValidator. The String-to-Boolean parameter has the type that
 * the backend photo validator factory produces. get reads all four providers and calls the module
 * on each invocation. The static method does the same for values the caller already holds.
 */
package com.evsatro.cloudikecleaner.dagger.module;

import com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors.Inspector;
import com.evsatro.cloudikecleaner.data.internaldto.LocalMediaFileDto;
import com.evsatro.cloudikecleaner.data.internaldto.MediaNodeDto;
import com.evsatro.cloudikecleaner.tool.checksum.ChecksumCalculator;
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;

import java.util.List;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class PhotoCleanerModule_ProvideMediaNodeValidatorFactory
    implements
        Provider<Inspector<MediaNodeDto, List<LocalMediaFileDto>>> {
  private final PhotoCleanerModule module;

  private final Provider<LoggerWrapper> loggerProvider;

  /**
   * Yields the String-to-Boolean Inspector passed into the node inspector; this factory only
   * forwards it.
   */
  private final Provider<Inspector<String, Boolean>> backendPhotoValidatorProvider;

  private final Provider<ChecksumCalculator> checksumCalculatorProvider;

  /**
   * Boxed Integer that get unboxes into the int coresCount parameter; if this provider returns
   * null, the unboxing throws NullPointerException inside get before the module is called.
   */
  private final Provider<Integer> cpuCountProvider;

  public PhotoCleanerModule_ProvideMediaNodeValidatorFactory(PhotoCleanerModule module,
      Provider<LoggerWrapper> loggerProvider,
      Provider<Inspector<String, Boolean>> backendPhotoValidatorProvider,
      Provider<ChecksumCalculator> checksumCalculatorProvider,
      Provider<Integer> cpuCountProvider) {
    this.module = module;
    this.loggerProvider = loggerProvider;
    this.backendPhotoValidatorProvider = backendPhotoValidatorProvider;
    this.checksumCalculatorProvider = checksumCalculatorProvider;
    this.cpuCountProvider = cpuCountProvider;
  }

  @Override
  public Inspector<MediaNodeDto, List<LocalMediaFileDto>> get() {
    // Providers are resolved left to right, so the logger and backend inspector are obtained
    // before the CPU count is unboxed.
    return provideMediaNodeValidator(module, loggerProvider.get(), backendPhotoValidatorProvider.get(), checksumCalculatorProvider.get(), cpuCountProvider.get());
  }

  public static PhotoCleanerModule_ProvideMediaNodeValidatorFactory create(PhotoCleanerModule module,
      Provider<LoggerWrapper> loggerProvider,
      Provider<Inspector<String, Boolean>> backendPhotoValidatorProvider,
      Provider<ChecksumCalculator> checksumCalculatorProvider,
      Provider<Integer> cpuCountProvider) {
    return new PhotoCleanerModule_ProvideMediaNodeValidatorFactory(module, loggerProvider, backendPhotoValidatorProvider, checksumCalculatorProvider, cpuCountProvider);
  }

  public static Inspector<MediaNodeDto, List<LocalMediaFileDto>> provideMediaNodeValidator(
      PhotoCleanerModule instance, LoggerWrapper logger,
      Inspector<String, Boolean> backendPhotoValidator, ChecksumCalculator checksumCalculator,
      int coresCount) {
    Inspector<MediaNodeDto, List<LocalMediaFileDto>> nodeValidator = instance.provideMediaNodeValidator(logger, backendPhotoValidator, checksumCalculator, coresCount);
    // Throws NullPointerException if the module returned a null Inspector.
    Preconditions.checkNotNullFromProvides(nodeValidator);
    return nodeValidator;
  }
}
