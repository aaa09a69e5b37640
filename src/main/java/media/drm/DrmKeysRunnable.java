/*
 * Runnable that stores session, args and flags, so that session.h0 can be called later with
 * args.a, args.b and flags on whatever thread runs it.
 */
package media.drm;

/**
 * {@link Runnable} that calls {@code session.h0(int, args, int)}.
 */
public final class DrmKeysRunnable implements Runnable {
    public final com.google.android.exoplayer2.drm.b_2.a_2 args;
    public final com.google.android.exoplayer2.drm.b_2 session;
    public final int flags;
    public DrmKeysRunnable(com.google.android.exoplayer2.drm.b_2.a_2 args, com.google.android.exoplayer2.drm.b_2 session, int flags) {
        this.args = args; this.session = session; this.flags = flags;
    }
    @Override public void run() {
        session.h0(args.a, args.b, flags);
    }
}
