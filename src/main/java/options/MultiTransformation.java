/*
 * Chains image transformations into one, applied and keyed in list order.
 */
package options;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import resource.Resource;

public final class MultiTransformation<T> implements Transformation<T> {
    public final List<Transformation<T>> transformations;

    @SafeVarargs
    public MultiTransformation(Transformation<T>... transformations) {
        // An empty chain is rejected, so transform always runs at least one step.
        if (transformations.length == 0)
            throw new IllegalArgumentException("MultiTransformation must contain at least one Transformation");
        this.transformations = Arrays.asList(transformations);
    }

    @Override
    public final Resource transform(com.bumptech.glide.e_2 context, Resource resource, int outWidth, int outHeight) {
        // Each step takes the previous output. An intermediate result is recycled once it is
        // replaced, but never the caller's input or a result that a step returned unchanged. With
        // steps A, B, C on input R: A gives R1 and R is kept, B gives R2 and R1 is recycled, C
        // gives R3 and R2 is recycled, and R3 is returned.
        Resource previous = resource;
        for (Transformation<T> transformation : this.transformations) {
            Resource transformed = transformation.transform(context, previous, outWidth, outHeight);
            if (previous != null && !previous.equals(resource) && !previous.equals(transformed))
                previous.recycle();
            previous = transformed;
        }
        return previous;
    }

    @Override
    public final void updateDiskCacheKey(MessageDigest messageDigest) {
        for (Transformation<T> transformation : this.transformations)
            transformation.updateDiskCacheKey(messageDigest);
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof MultiTransformation) {
            MultiTransformation<?> other = (MultiTransformation<?>) o;
            return this.transformations.equals(other.transformations);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.transformations.hashCode();
    }
}
