/*
 * Dispatches an incoming value to one of three static handlers that take no target, chosen by
 * caseIndex. Index 0 passes a Long to BackupProcessor.saveRemoteBackupDate, index 1 hands a
 * Throwable to Cache.logSyncError, and every other index hands it to SearchContentOnSubs.logError.
 */
package com.evsatro.cloudikecontacts.core.backup;

import com.evsatro.cloudikefiles.core.cache.Cache;
import com.evsatro.cloudikefiles.core.filebrowser.search.SearchContentOnSubs;

import xd.e_2;

public final class BackupCallbackConsumer implements e_2 {
    public final int caseIndex;

    public BackupCallbackConsumer(int caseIndex) {
        this.caseIndex = caseIndex;
    }

    @Override // xd.e_2
    public final void accept(Object obj) {
        switch (this.caseIndex) {
            case 0:
                BackupProcessor.saveRemoteBackupDate((Long) obj);
                return;
            case 1:
                Cache.logSyncError((Throwable) obj);
                return;
            default:
                SearchContentOnSubs.logError((Throwable) obj);
                return;
        }
    }
}
