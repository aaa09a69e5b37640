/*
 * Defers the timeline summary fetch until call() runs: each call asks the controller's
 * createFetchSingle for the Single and passes it the held service, so the Single is not built when
 * the task is constructed.
 */
package com.evsatro.cloudikephotos.core.timeline.summary;

import com.evsatro.cloudikephotos.core.data.dto.TimelineSummary;
import com.evsatro.cloudikephotos.core.rest.EvsatroService;

import io.reactivex.Single;

import java.util.concurrent.Callable;

public final class SummaryComputeTask implements Callable<Single<TimelineSummary>> {
    public final SummaryController controller;

    public final EvsatroService service;

    /**
     * Both references are stored as given and neither is checked for null.
     */
    public SummaryComputeTask(SummaryController summaryController, EvsatroService evsatroService) {
        this.controller = summaryController;
        this.service = evsatroService;
    }

    @Override
    public final Single<TimelineSummary> call() {
        return this.controller.createFetchSingle(this.service);
    }
}
