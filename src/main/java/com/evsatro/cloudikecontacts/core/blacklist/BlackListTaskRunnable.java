/*
 * Runs one of three static callbacks when run is invoked, choosing by caseIndex. Index 0 calls
 * BlackListImpl.clearReloadCompletable, index 1 calls FileDownloader.onDownloadsFinished, and any
 * other index calls BackendScanInternal.clearScanCompletable. Each call casts the target to that
 * method's class, so a target that does not match its index throws ClassCastException.
 */
package com.evsatro.cloudikecontacts.core.blacklist;

import com.evsatro.cloudikefiles.core.download.FileDownloader;
import com.evsatro.cloudikephotos.core.timeline.scanbackend.BackendScanInternal;

import xd.a_2;

public final class BlackListTaskRunnable implements a_2 {
    public final int caseIndex;
    public final Object target;

    public BlackListTaskRunnable(Object target, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override // xd.a_2
    public final void run() {
        switch (this.caseIndex) {
            case 0:
                BlackListImpl.clearReloadCompletable((BlackListImpl) this.target);
                return;
            case 1:
                FileDownloader.onDownloadsFinished((FileDownloader) this.target);
                return;
            default:
                BackendScanInternal.clearScanCompletable((BackendScanInternal) this.target);
                return;
        }
    }
}
