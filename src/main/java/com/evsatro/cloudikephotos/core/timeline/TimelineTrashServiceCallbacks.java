/*
 * Holds one owner object used in two roles: apply casts it to TimelineTrash to group monthly
 * sections by year, and log casts it to TimelineOperations to record an HTTP log line. Each path
 * therefore works only if the owner is an instance of the type that path casts to.
 */
package com.evsatro.cloudikephotos.core.timeline;

import java.util.List;

import okhttp3.logging.HttpLoggingInterceptor;

import xd.f_2;

public final class TimelineTrashServiceCallbacks implements HttpLoggingInterceptor.Logger, f_2 {
    public final Object owner;

    public TimelineTrashServiceCallbacks(Object owner) {
        this.owner = owner;
    }

    @Override // xd.f_2
    public final Object apply(Object obj) {
        return TimelineTrash.groupMonthlySectionsByYear((TimelineTrash) this.owner, (List) obj);
    }

    @Override // okhttp3.logging.HttpLoggingInterceptor.Logger
    public final void log(String str) {
        TimelineOperations$evsatroService$2.logMessage((TimelineOperations) this.owner, str);
    }
}
