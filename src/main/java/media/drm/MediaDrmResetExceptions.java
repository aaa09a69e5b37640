/*
 * Static instanceof test for MediaDrmResetException. A null cause yields false.
 */
package media.drm;

import android.media.MediaDrmResetException;

/**
 * Type check for {@link MediaDrmResetException}.
 */
public final class MediaDrmResetExceptions {

	public static boolean isMediaDrmReset(Throwable cause) {
		return cause instanceof MediaDrmResetException;
	}
}
