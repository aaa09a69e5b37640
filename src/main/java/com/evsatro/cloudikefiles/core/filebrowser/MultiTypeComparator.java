/*
 * Gathers many unrelated orderings into one Comparator class, picked by the type code given at
 * construction. They cover FileItem size, numeric fields, list maxima, samples, file-name prefixes
 * and strings compared from a fixed offset. Other classes keep instances of it, such as the one
 * SuiteCatalog exposes as nameOrder.
 */
package com.evsatro.cloudikefiles.core.filebrowser;

import com.evsatro.cloudikefiles.core.dto.FileItem;
import com.google.android.exoplayer2.n;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import reports.ReportFiles;

import selection.TrackChooser;

import stats.SampleWindow;

import tls.SuiteCatalog;

public final class MultiTypeComparator implements Comparator {
    public final int type;

    public MultiTypeComparator(int type) {
        this.type = type;
    }

    @Override
    public final int compare(Object first, Object second) {
        int selected = this.type;
        int equal = 0;
        switch (selected) {
            case 0:
                return ComparatorFactory.compareBySize((FileItem) first, (FileItem) second);
            case 1:
                return ComparatorFactory.compareBySizeDescending((FileItem) first, (FileItem) second);
            case 2:
                final n item = (n) first;
                final n otherItem = (n) second;
                // Descending by x: if the first item's x is 3 and the second's is 7, this returns
                // 4, so the item with 7 sorts first.
                return otherItem.x - item.x;
            case 3:
                final Integer value = (Integer) first;
                final Integer otherValue = (Integer) second;
                final com.google.common.collect.k_2<Integer> ordering = TrackChooser.integerOrdering;
                return 0;
            case 4:
                List list = (List) first;
                List otherList = (List) second;
                // Each list is reduced to its natural maximum before the comparison, so lists must
                // be non-empty and hold mutually comparable RankedInfo elements.
                return ((TrackChooser.RankedInfo) Collections.max(list)).compareTo((TrackChooser.RankedInfo) Collections.max(otherList));
            case 5:
                return TrackChooser.CandidateInfo.compareSecondary((TrackChooser.CandidateInfo) first, (TrackChooser.CandidateInfo) second);
            case 6:
                com.google.android.exoplayer2.ui.c_2.b_2 entry = (com.google.android.exoplayer2.ui.c_2.b_2) first;
                com.google.android.exoplayer2.ui.c_2.b_2 otherEntry = (com.google.android.exoplayer2.ui.c_2.b_2) second;
                // Swapping the arguments makes b descending; on a tie, c and then d break it in
                // ascending order.
                int result = Integer.compare(otherEntry.b, entry.b);
                if (result == 0 && (result = entry.c.compareTo(otherEntry.c)) == 0) {
                    result = entry.d.compareTo(otherEntry.d);
                }
                return result;
            case 7:
                SampleWindow.Sample sample = (SampleWindow.Sample) first;
                SampleWindow.Sample otherSample = (SampleWindow.Sample) second;
                // Ascending by index: index 2 against index 5 returns -3, so the sample with index
                // 2 sorts first.
                return sample.index - otherSample.index;
            case 8:
                File file = (File) first;
                File otherFile = (File) second;
                Charset charset = ReportFiles.charset;
                int prefixLength = ReportFiles.prefixLength;
                // Only the first prefixLength characters of each file name count, so names that
                // share that prefix compare equal. Any name shorter than prefixLength throws
                // StringIndexOutOfBoundsException.
                return file.getName().substring(0, prefixLength).compareTo(otherFile.getName().substring(0, prefixLength));
            default:
                String name = (String) first;
                String otherName = (String) second;
                MultiTypeComparator nameOrder = SuiteCatalog.nameOrder;
                // Characters are compared only up to the shorter length. For strings shorter than
                // four characters the loop ends at once and only the lengths decide.
                int min = Math.min(name.length(), otherName.length());
                // the first four characters are skipped
                int index = 4;
                while (true) {
                    // When one string runs out, the shorter one sorts first: "abcdef" against
                    // "abcdefg" returns -1, and equal lengths return 0.
                    if (index >= min) {
                        int length = name.length();
                        int otherLength = otherName.length();
                        if (length == otherLength) {
                            return equal;
                        }
                        if (length >= otherLength) {
                            break;
                        }
                        return -1;
                    }
                    char ch = name.charAt(index);
                    char otherCh = otherName.charAt(index);
                    if (ch == otherCh) {
                        index++;
                        continue;
                    }
                    // The first differing character decides by char value: "abcdX" against "wxyzA"
                    // differs at index 4, where 'X' is greater than 'A', so the result is 1.
                    if (ch >= otherCh) {
                        break;
                    }
                    return -1;
                }
                return 1;
        }
    }
}
