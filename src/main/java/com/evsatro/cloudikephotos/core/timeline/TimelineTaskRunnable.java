/*
 * Runnable whose task is fixed by the constructor that built it. The (boolean, PhotoDatabase)
 * constructor sets kind 0, which enables or disables all buckets in the database. The other
 * constructor sets kind 1, which calls o(enabled) on the target's field b.
 */
package com.evsatro.cloudikephotos.core.timeline;

import com.evsatro.cloudikephotos.core.data.PhotoDatabase;

import k8.e0_2;

public final class TimelineTaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean enabled;

    public TimelineTaskRunnable(com.google.android.exoplayer2.audio.b_2.a_2 target, boolean enabled) {
        this.kind = 1;
        this.target = target;
        this.enabled = enabled;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        boolean enabled = this.enabled;
        Object target = this.target;
        switch (kind) {
            case 0:
                Timeline.setAllBucketsEnabledInDb(enabled, (PhotoDatabase) target);
                return;
            default:
                com.google.android.exoplayer2.audio.b_2.a_2 dispatcher = (com.google.android.exoplayer2.audio.b_2.a_2) target;
                // getClass() throws NullPointerException when the target is null, before field b
                // is touched.
                dispatcher.getClass();
                int ignoredValue = e0_2.a;
                dispatcher.b.o(enabled);
                return;
        }
    }

    public TimelineTaskRunnable(boolean enabled, PhotoDatabase photoDatabase) {
        this.kind = 0;
        this.enabled = enabled;
        this.target = photoDatabase;
    }
}
