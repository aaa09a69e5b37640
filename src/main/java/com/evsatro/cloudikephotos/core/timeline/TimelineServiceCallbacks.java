/*
 * Wraps one Timeline and serves two roles: apply groups a list of month sections by year through
 * Timeline, and as an OkHttp logging sink it hands each HTTP log line, with that Timeline, to
 * Timeline$evsatroService$2.
 */
package com.evsatro.cloudikephotos.core.timeline;

import java.util.List;

import okhttp3.logging.HttpLoggingInterceptor;

import xd.f_2;

public final class TimelineServiceCallbacks implements HttpLoggingInterceptor.Logger, f_2 {
    public final Timeline timeline;

    public TimelineServiceCallbacks(Timeline timeline) {
        this.timeline = timeline;
    }

    @Override // xd.f_2
    public final Object apply(Object obj) {
        return Timeline.groupMonthSectionsByYear(this.timeline, (List) obj);
    }

    @Override // okhttp3.logging.HttpLoggingInterceptor.Logger
    public final void log(String str) {
        Timeline$evsatroService$2.logHttpMessage(this.timeline, str);
    }
}
