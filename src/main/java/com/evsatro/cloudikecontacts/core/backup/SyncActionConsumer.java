/*
 * Forwards each value given to accept to one of nine static methods, choosing by the caseIndex set
 * in the constructor. The targets belong to classes such as PlannedBackupWorker, BlackListImpl,
 * FileDownloader, Timeline and SummaryController. The target object is cast to the handler's class
 * and passed as the first argument, and the value is cast to the parameter type that handler
 * takes. Both fields are final, so one instance always calls the same handler.
 */
package com.evsatro.cloudikecontacts.core.backup;

import app.version.d;

import com.evsatro.cloudikecontacts.core.blacklist.BlackListImpl;
import com.evsatro.cloudikefiles.core.download.FileDownloader;
import com.evsatro.cloudikefiles.core.filebrowser.DirectoryContentOnSubs;
import com.evsatro.cloudikefiles.util.NetworkStateOnSubs;
import com.evsatro.cloudikephotos.core.data.dto.SuggestionContainer;
import com.evsatro.cloudikephotos.core.data.dto.TimelineSummary;
import com.evsatro.cloudikephotos.core.search.QueryChainBuilder;
import com.evsatro.cloudikephotos.core.timeline.OperationResult;
import com.evsatro.cloudikephotos.core.timeline.Timeline;
import com.evsatro.cloudikephotos.core.timeline.TimelineTrashOperations;
import com.evsatro.cloudikephotos.core.timeline.scanbackend.BackendScanInternal;
import com.evsatro.cloudikephotos.core.timeline.summary.SummaryController;

import java.util.List;

import sd.p_2;

import vd.b_2;

import xd.e_2;

public final class SyncActionConsumer implements e_2 {
    public final int caseIndex;
    public final Object target;

    /**
     * Takes the target before caseIndex; the index must match the target's class, or accept throws
     * ClassCastException.
     */
    public SyncActionConsumer(Object target, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override // xd.e_2
    public final void accept(Object obj) {
        switch (this.caseIndex) {
            case 0:
                PlannedBackupWorker.onBackupCancelled((PlannedBackupWorker) this.target, (d) obj);
                return;
            case 1:
                BlackListImpl.saveAccounts((BlackListImpl) this.target, (List) obj);
                return;
            case 2:
                FileDownloader.onNetworkStateChanged((FileDownloader) this.target, (NetworkStateOnSubs.NetworkState) obj);
                return;
            case 3:
                // Unlike the other cases, the target here is cast to p_2 rather than to the class
                // that owns the method.
                DirectoryContentOnSubs.emitContent((p_2) this.target, (List) obj);
                return;
            case 4:
                QueryChainBuilder.setEmptyQueryCache((QueryChainBuilder) this.target, (SuggestionContainer) obj);
                return;
            case 5:
                Timeline.markLocalScanRunning((Timeline) this.target, (b_2) obj);
                return;
            case 6:
                TimelineTrashOperations.restorePhotosResult((TimelineTrashOperations) this.target, (OperationResult) obj);
                return;
            case 7:
                BackendScanInternal.pushRunningStatus((BackendScanInternal) this.target, (b_2) obj);
                return;
            // Indexes outside 0 to 7 reach this branch, which expects a SummaryController target
            // and a TimelineSummary value.
            default:
                SummaryController.emitSummary((SummaryController) this.target, (TimelineSummary) obj);
                return;
        }
    }
}
