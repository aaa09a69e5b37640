package bucket

import com.evsatro.cloudikephotos.core.data.dto.BucketItem
import comparison.ComparisonUtils
import java.util.Comparator

/**
 * Orders buckets by name, delegating to ComparisonUtils.compareNames.
 */
class BucketNameComparator : Comparator<BucketItem> {
    override fun compare(bucket1: BucketItem, bucket2: BucketItem): Int {
        return ComparisonUtils.compareNames(
            bucket1.name, bucket2.name
        )
    }
}
