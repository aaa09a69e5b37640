/*
 * Runs one action chosen by kind: 1 clears the Cache, while 0 and any other value only read a
 * static value and return.
 */
package app.connection;

import android.content.Context;

import com.evsatro.cloudikefiles.core.cache.Cache;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

public final class CleanupRunnable implements Runnable {
    public final int kind;

    public CleanupRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Context context = ConnectionManager.appContext;
                return;
            case 1:
                Cache.clear();
                return;
            default:
                int value = AlarmManagerSchedulerBroadcastReceiver.a;
                return;
        }
    }
}
