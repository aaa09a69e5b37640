package com.evsatro.evsatro.tool;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * Handler-driven countdown: the owner sets stopTimeInFuture and sends message 1; each tick checks
 * the deadline, and onFinish runs once it has passed.
 */
public abstract class IntervalTimer {

    public boolean cancelled = false;

    public final Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            // cancelled is checked under the instance lock, so a cancelled timer posts no further
            // ticks.
            synchronized (IntervalTimer.this) {
                if (!IntervalTimer.this.cancelled) {
                    long elapsedRealtime = IntervalTimer.this.stopTimeInFuture - SystemClock.elapsedRealtime();
                    if (elapsedRealtime <= 0) {
                        IntervalTimer.this.onFinish();
                    } else {
                        long elapsedRealtime2 = SystemClock.elapsedRealtime();
                        long elapsedRealtime3 = SystemClock.elapsedRealtime() - elapsedRealtime2;
                        long delay = 0;
                        // With less than one interval left, the next tick waits only the remaining
                        // time. For example, 300 ms left gives a 300 ms delay.
                        if (elapsedRealtime < IntervalTimer.this.intervalMillis) {
                            long j = elapsedRealtime - elapsedRealtime3;
                            delay = j < 0 ? 0 : j;
                        } else {
                            // Skip ticks that were missed while handling this one.
                            for (delay = IntervalTimer.this.intervalMillis - elapsedRealtime3; delay < 0; delay += IntervalTimer.this.intervalMillis) {
                            }
                        }
                        sendMessageDelayed(obtainMessage(1), delay);
                    }
                }
            }
        }
    };

    /**
     * Deadline on the SystemClock.elapsedRealtime clock, and each tick compares against it.
     */
    public long stopTimeInFuture;

    public final long millisInFuture;

    public final long intervalMillis = 500;

    public IntervalTimer(long millisInFuture) {
        this.millisInFuture = millisInFuture;
    }

    /** Runs on the handler's thread once the deadline has passed. */
    public abstract void onFinish();
}
