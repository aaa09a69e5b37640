package bucket

import com.evsatro.cloudikephotos.core.data.dto.BucketItem
import java.util.Comparator

/**
 * Orders buckets by name, delegating to compareValues.
 */
class BucketNameComparator : Comparator<BucketItem> {
    override fun compare(bucket1: BucketItem, bucket2: BucketItem): Int {
        return compareValues(
            bucket1.name, bucket2.name
        )
    }
}
