/*
 * Runs one of three static calls, chosen by the kind fixed at construction.
 */
package com.evsatro.cloudikefiles.core;

import com.evsatro.cloudikefiles.core.filebrowser.search.SearchContentOnSubs;
import com.evsatro.cloudikephotos.PhotoManager;

import xd.a_2;

public final class CleanupRunnable implements a_2 {
    // selects which call run() makes
    public final int kind;

    public CleanupRunnable(int kind) {
        this.kind = kind;
    }

    @Override // xd.a_2
    public final void run() {
        int kind = this.kind;
        // Kind 0 calls FileManager.logLogoutMessage and 1 calls
        // SearchContentOnSubs.logCompletionWarning. Any other value, such as 2 or -1, calls
        // PhotoManager.clearUserData.
        if (kind == 0) {
            FileManager.logLogoutMessage();
        } else if (kind != 1) {
            PhotoManager.clearUserData();
        } else {
            SearchContentOnSubs.logCompletionWarning();
        }
    }
}
