package media.drm;

import com.google.android.exoplayer2.q;

/**
 * Factory abstraction for ExoPlayer DRM sessions.
 */
public interface DrmSessionFactory {

    /**
     * Creates the DRM session object for the given input.
     *
     * @param contentFormat the input to create the session for
     * @return the DRM session object
     */
    com.google.android.exoplayer2.drm.c_2 createSession(q contentFormat);
}
