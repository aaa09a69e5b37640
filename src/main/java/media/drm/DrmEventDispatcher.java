/*
 * Turns each MediaDrm event into a message on the handler of the manager that owns the listener.
 * The event is then handled on that handler's thread instead of the caller's.
 */
package media.drm;

import android.media.MediaDrm;
import android.os.Handler;

import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;

/**
 * Forwards MediaDrm events as messages to the listener's handler.
 */
public final class DrmEventDispatcher implements MediaDrm.OnEventListener {

  public final com.google.android.exoplayer2.drm.g_2 sessionRef;
  public final com.google.android.exoplayer2.drm.f_2.b_2 listener;

  public DrmEventDispatcher(com.google.android.exoplayer2.drm.g_2 sessionRef, DefaultDrmSessionManager.a_2 listener) {
    this.sessionRef = sessionRef;
    this.listener = listener;
  }

  @Override
  public void onEvent(MediaDrm mediaDrm, byte[] sessionId, int event, int extra, byte[] data) {
    // Casts back to DefaultDrmSessionManager.a_2, the type the constructor takes, to reach its
    // outer manager's handler.
    Handler handler = ((DefaultDrmSessionManager.a_2) listener).this$0.y;
    // The message's what is the event type and its obj is the session id.
    handler.obtainMessage(event, sessionId).sendToTarget();
  }
}
