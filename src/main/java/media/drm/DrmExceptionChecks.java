/*
 * Static instanceof tests that tell whether a DRM failure is a provisioning error or a server
 * denial. A null cause gives false.
 */
package media.drm;

import android.media.DeniedByServerException;
import android.media.NotProvisionedException;

/**
 * Type checks for DRM exceptions.
 */
public final class DrmExceptionChecks {

	public static boolean isNotProvisioned(Throwable cause) {
		return cause instanceof NotProvisionedException;
	}

	public static boolean isDeniedByServer(Throwable cause) {
		return cause instanceof DeniedByServerException;
	}
}
