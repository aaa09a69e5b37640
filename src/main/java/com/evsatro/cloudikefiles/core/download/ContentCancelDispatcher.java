/*
 * Maps cancel() to one of eight static teardown calls picked by kind, each taking the target cast
 * to its own type. Kinds 0 to 6 have explicit cases, and every other value uses the default.
 */
package com.evsatro.cloudikefiles.core.download;

import com.evsatro.cloudikefiles.core.filebrowser.search.SearchContentOnSubs;
import com.evsatro.cloudikefiles.core.offline.OfflineStorageContentOnSubs;
import com.evsatro.cloudikefiles.core.offline.UploadItemOnSubs;
import com.evsatro.cloudikefiles.core.operation.TaskStatusMultiDeleteOnSubs;
import com.evsatro.cloudikefiles.util.ChangeObservableWrapper;
import com.evsatro.cloudikefiles.util.WaitExecutorOnSubs;

import xd.d;

public final class ContentCancelDispatcher implements d {
    // selects which call cancel() makes
    public final int kind;
    /**
     * Its runtime type must fit the cast for its kind. Kind 4 expects a vd.b_2 rather than an
     * instance of the class that owns the called method.
     */
    public final Object target;

    public ContentCancelDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // xd.d
    public final void cancel() {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                DownloadItemContentOnSubs.unsubscribe((DownloadItemContentOnSubs) target);
                return;
            case 1:
                SearchContentOnSubs.disposeResources((SearchContentOnSubs) target);
                return;
            case 2:
                OfflineStorageContentOnSubs.dispose((OfflineStorageContentOnSubs) target);
                return;
            case 3:
                UploadItemOnSubs.dispose((UploadItemOnSubs) target);
                return;
            case 4:
                TaskStatusMultiDeleteOnSubs.disposeSubscription((vd.b_2) target);
                return;
            case 5:
                ChangeObservableWrapper.unsubscribe((ChangeObservableWrapper) target);
                return;
            // Two classes share the simple name WaitExecutorOnSubs. Case 6 uses the one in this
            // module's util package, and the default uses the fully qualified one from the photos
            // core utils package.
            case 6:
                WaitExecutorOnSubs.interruptWaitingThread((WaitExecutorOnSubs) target);
                return;
            default:
                com.evsatro.cloudikephotos.core.utils.WaitExecutorOnSubs.cancelWaiting((com.evsatro.cloudikephotos.core.utils.WaitExecutorOnSubs) target);
                return;
        }
    }
}
