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
                    long millisLeft = IntervalTimer.this.stopTimeInFuture - SystemClock.elapsedRealtime();
                    if (millisLeft <= 0) {
                        IntervalTimer.this.onFinish();
                    } else {
                        long tickStart = SystemClock.elapsedRealtime();
                        long tickDuration = SystemClock.elapsedRealtime() - tickStart;
                        long delay = 0;
                        // With less than one interval left, the next tick waits only the remaining
                        // time. For example, 300 ms left gives a 300 ms delay.
                        if (millisLeft < IntervalTimer.this.intervalMillis) {
                            long leftAfterTick = millisLeft - tickDuration;
                            delay = leftAfterTick < 0 ? 0 : leftAfterTick;
                        } else {
                            // Skip ticks that were missed while handling this one.
                            for (delay = IntervalTimer.this.intervalMillis - tickDuration; delay < 0; delay += IntervalTimer.this.intervalMillis) {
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
