package com.evsatro.cloudikefiles.core.operation;

import com.evsatro.cloudikefiles.rest.dto.TaskStatus;

import io.reactivex.functions.Predicate;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Logs messages of the file service HTTP client and tests task statuses.
 */
public final class TaskStatusFilter implements HttpLoggingInterceptor.Logger, Predicate {
  @Override public final void log(String message) {
    FileOperations$evsatroService$2.log(message);
  }

  /**
   * Throws ClassCastException for anything but a TaskStatus. The result is whatever isRunning
   * reports for that status.
   */
  @Override public final boolean test(Object taskStatus) {
    return TaskStatusMultiDeleteOnSubs.isRunning((TaskStatus) taskStatus);
  }
}
