/*
 * Builds MediaNodeInspector objects from a logger, an Inspector<String, Boolean> that the
 * constructor takes as its backend photo validator, a ChecksumCalculator and a CPU count. create
 * only stores the four providers. get reads each provider once per call and passes the values to
 * newInstance, which invokes the constructor directly, so every get yields a new inspector.
 */
package com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors;

import com.evsatro.cloudikecleaner.tool.checksum.ChecksumCalculator;
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;

import javax.inject.Provider;

public final class MediaNodeInspector_Factory implements Provider {
  private final Provider<LoggerWrapper> loggerProvider;

  private final Provider<Inspector<String, Boolean>> backendPhotoInspectorProvider;

  private final Provider<ChecksumCalculator> checksumCalculatorProvider;

  private final Provider<Integer> cpuCountProvider;

  public MediaNodeInspector_Factory(Provider<LoggerWrapper> loggerProvider,
      Provider<Inspector<String, Boolean>> backendPhotoInspectorProvider,
      Provider<ChecksumCalculator> checksumCalculatorProvider,
      Provider<Integer> cpuCountProvider) {
    this.loggerProvider = loggerProvider;
    this.backendPhotoInspectorProvider = backendPhotoInspectorProvider;
    this.checksumCalculatorProvider = checksumCalculatorProvider;
    this.cpuCountProvider = cpuCountProvider;
  }

  public static MediaNodeInspector_Factory create(Provider<LoggerWrapper> loggerProvider,
      Provider<Inspector<String, Boolean>> backendPhotoInspectorProvider,
      Provider<ChecksumCalculator> checksumCalculatorProvider,
      Provider<Integer> cpuCountProvider) {
    return new MediaNodeInspector_Factory(loggerProvider, backendPhotoInspectorProvider, checksumCalculatorProvider, cpuCountProvider);
  }

  public static MediaNodeInspector newInstance(LoggerWrapper logger,
      Inspector<String, Boolean> backendPhotoValidator, ChecksumCalculator checksumCalculator,
      int cpuCount) {
    return new MediaNodeInspector(logger, backendPhotoValidator, checksumCalculator, cpuCount);
  }

  @Override
  public MediaNodeInspector get() {
    // cpuCountProvider yields an Integer that is unboxed to the int parameter of newInstance, so a
    // null from that provider throws NullPointerException here.
    return newInstance(loggerProvider.get(), backendPhotoInspectorProvider.get(), checksumCalculatorProvider.get(), cpuCountProvider.get());
  }
}
