/*
 * Runnable that picks one of four tasks by kind, casting the three stored objects to the types
 * that task needs. Kind 0 hands a FamilyDto, a member list and a FamilyDao to
 * FetchFamilyWithMembersOnSubs.updateFamilyAndClearCaches. Kind 2 wraps a runnable and a callback
 * in r_2 and passes that to execute on field b of the first object. The default case gives a
 * callback either the response or a failure, depending on whether the call was cancelled.
 */
package com.evsatro.cloudikephotos.core.family;

import com.evsatro.cloudikephotos.core.data.dao.FamilyDao;
import com.evsatro.cloudikephotos.core.rest.dto.FamilyDto;
import com.evsatro.cloudikephotos.core.rest.dto.FamilyMemberListDto;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;

import task.r_2;

import java.io.IOException;

import qg.g_2$b_2$a;
import qg.t_2;

import zb.f_2;
import zb.g_2;

public final class FamilyTaskRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * The runtime types of first, second and third must fit the kind; otherwise the casts in run
     * throw ClassCastException.
     */
    public FamilyTaskRunnable(int kind, Object first, Object second, Object third) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            case 0:
                FetchFamilyWithMembersOnSubs.updateFamilyAndClearCaches((FamilyDto) first, (FamilyMemberListDto) second, (FamilyDao) third);
                return;
            case 1:
                ((AdsMediaSource.a_2) first).getClass();
                int ignoredValue = AdsMediaSource.k;
                throw null;
            case 2:
                f_2 finalizeFileTransaction = (f_2) first;
                Runnable runnable = (Runnable) second;
                g_2.b_2 taskCallback = (g_2.b_2) third;
                // getClass() throws NullPointerException here when first is null, so the task
                // fails before anything is submitted.
                finalizeFileTransaction.getClass();
                finalizeFileTransaction.b.execute(new r_2(runnable, taskCallback));
                return;
            default:
                g_2$b_2$a callbackWrapper = (g_2$b_2$a) first;
                qg.d callback = (qg.d) second;
                t_2 response = (t_2) third;
                qg.g_2.b_2 call = callbackWrapper.this$0;
                // A cancelled call is reported through onFailure with an IOException("Canceled")
                // even though a response object is present, so here the callback gets no response
                // after cancellation.
                if (call.r.isCanceled()) {
                    callback.onFailure(call, new IOException("Canceled"));
                } else {
                    callback.onResponse(call, response);
                }
                return;
        }
    }
}
