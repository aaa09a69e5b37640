/*
 * Encoder for resources that reports its encode strategy for given options.
 */
package options;

import com.bumptech.glide.load.EncodeStrategy;

import resource.Resource;

public interface ResourceEncoder<T> extends Encoder<Resource<T>> {
    EncodeStrategy getEncodeStrategy(Options options);
}
