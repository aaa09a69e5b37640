/*
 * A cache-keyed step that turns one resource into another at a target size.
 */
package options;

import resource.Resource;

public interface Transformation<T> extends Key {
    Resource transform(com.bumptech.glide.e_2 context, Resource resource, int outWidth, int outHeight);
}
