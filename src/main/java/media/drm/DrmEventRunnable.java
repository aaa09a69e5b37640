package media.drm;

/**
 * {@link Runnable} that dispatches {@code session.i0} (event type 0)
 * or {@code session.c0} (any other event type) with the fields of {@code args}.
 */
public final class DrmEventRunnable implements Runnable {
    public final int eventType;
    public final com.google.android.exoplayer2.drm.b_2.a_2 args;
    public final com.google.android.exoplayer2.drm.b_2 session;
    public DrmEventRunnable(com.google.android.exoplayer2.drm.b_2.a_2 args, com.google.android.exoplayer2.drm.b_2 session, int eventType) {
        this.eventType = eventType; this.args = args; this.session = session;
    }
    @Override public void run() {
        // Only eventType 0 calls i0; every other value, including negative ones, calls c0 with the
        // same args.a and args.b.
        switch (eventType) {
            case 0: session.i0(args.a, args.b); break;
            default: session.c0(args.a, args.b); break;
        }
    }
}
