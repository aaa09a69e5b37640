package media.drm;

import java.util.UUID;

import k8.e0_2;

/**
 * Holds a DRM scheme UUID, its data bytes and a flag.
 */
public final class DrmSchemeInfo implements b7.b_2 {

  /** True for manufacturer "Amazon" with model "AFTM" or "AFTB". */
  public static final boolean isFireTvDevice =
      "Amazon".equals(e0_2.c) && ("AFTM".equals(e0_2.d) || "AFTB".equals(e0_2.d));

  public final UUID uuid;

  public final byte[] data;

  public final boolean flag;

  /**
   * data is kept as the given array, so later changes to it show through this object.
   */
  public DrmSchemeInfo(UUID uuid, byte[] data, boolean flag) {
    this.uuid = uuid;
    this.data = data;
    this.flag = flag;
  }
}
