/*
 * When run() is invoked, runs one of four static reset calls on the stored target, with kind
 * choosing which. Each call receives the target cast to its own manager or controller type.
 */
package com.evsatro.cloudikefiles.core;

import com.evsatro.cloudikephotos.core.family.FamilyManager;
import com.evsatro.cloudikephotos.core.timeline.summary.SummaryController;
import com.evsatro.cloudikephotos.core.user.UserManager;

import xd.a_2;

public final class DispatchRunnable implements a_2 {
    // selects which call run() makes
    public final int kind;
    /**
     * Must be the type the kind expects, otherwise run() fails with ClassCastException.
     */
    public final Object target;

    public DispatchRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // xd.a_2
    public final void run() {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                FileManager.resetTlsConfig((FileManager) target);
                return;
            case 1:
                FamilyManager.clearFetchCompletable((FamilyManager) target);
                return;
            case 2:
                SummaryController.resetFetchBackendCompletable((SummaryController) target);
                return;
            // Reached for every kind except 0, 1 and 2, for example 3.
            default:
                UserManager.clearFetchBackendCompletable((UserManager) target);
                return;
        }
    }
}
