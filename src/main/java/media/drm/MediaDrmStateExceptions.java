package media.drm;

import android.media.MediaDrm;

/**
 * Helpers for {@link MediaDrm.MediaDrmStateException}: type check and
 * conversion of its diagnostic info to a code.
 */
public final class MediaDrmStateExceptions {

	public static boolean isMediaDrmStateException(Throwable cause) {
		return cause instanceof MediaDrm.MediaDrmStateException;
	}

	/**
	 * cause must be a MediaDrmStateException: other types throw ClassCastException, null throws
	 * NullPointerException.
	 */
	public static int getDiagnosticCode(Throwable cause) {
		MediaDrm.MediaDrmStateException diagCause =
				(MediaDrm.MediaDrmStateException) cause;
		return k8.e0_2.n(
				k8.e0_2.o(diagCause.getDiagnosticInfo()));
	}
}
