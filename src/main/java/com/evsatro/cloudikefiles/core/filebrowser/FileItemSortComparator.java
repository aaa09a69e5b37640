/*
 * Supplies several orderings behind one Comparator, picked by the type code given at construction.
 * They cover FileItem names, Listing entries by sort key, and TrackChooser lists and candidates.
 * Code 3 builds a chained comparison and creates new instances of this class with codes 4 and 5
 * for its inner steps.
 */
package com.evsatro.cloudikefiles.core.filebrowser;

import catalog.Listing;

import chain.CompareChain;

import com.evsatro.cloudikefiles.core.dto.FileItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ordering.ParamComparator;

import selection.TrackChooser;

import sorting.SelectableComparator;

public final class FileItemSortComparator implements Comparator {
    public final int type;

    public FileItemSortComparator(int type) {
        this.type = type;
    }

    @Override
    public final int compare(Object first, Object second) {
        // Code 1 and any unlisted code share the Listing.Entry branch, so an unknown type value
        // sorts by sortKey rather than failing.
        switch (this.type) {
            case 0:
                return ComparatorFactory.compareByName((FileItem) first, (FileItem) second);
            case 1:
            default:
                Listing.Entry entry = (Listing.Entry) first;
                Listing.Entry otherEntry = (Listing.Entry) second;
                return entry.sortKey().compareTo(otherEntry.sortKey());
            case 2:
                // Only the first element of each list is compared, so both lists must be non-empty
                // or get(0) throws IndexOutOfBoundsException.
                return ((TrackChooser.ScoredInfo) ((List) first).get(0)).compareTo((TrackChooser.ScoredInfo) ((List) second).get(0));
            case 3:
                List list = (List) first;
                List otherList = (List) second;
                // Each step is checked only when the one before it is tied. First the maximum
                // candidates from ParamComparator(5) and FileItemSortComparator(4) are compared
                // with SelectableComparator(2). Then the list sizes are compared. Last, the
                // maximum candidates from MultiTypeComparator(5) and ParamComparator(6) are
                // compared with FileItemSortComparator(5). Collections.max throws
                // NoSuchElementException on an empty list.
                return CompareChain.start(new SelectableComparator(2).compare((TrackChooser.CandidateInfo) Collections.max(list, new ParamComparator(5)), (TrackChooser.CandidateInfo) Collections.max(otherList, new FileItemSortComparator(4)))).compareCounts(list.size(), otherList.size()).compareWith((TrackChooser.CandidateInfo) Collections.max(list, new MultiTypeComparator(5)), (TrackChooser.CandidateInfo) Collections.max(otherList, new ParamComparator(6)), new FileItemSortComparator(5)).result();
            case 4:
                // Code 4 compares by CandidateInfo's primary ordering and code 5 by its secondary
                // ordering; code 3 uses both as building blocks.
                return TrackChooser.CandidateInfo.comparePrimary((TrackChooser.CandidateInfo) first, (TrackChooser.CandidateInfo) second);
            case 5:
                return TrackChooser.CandidateInfo.compareSecondary((TrackChooser.CandidateInfo) first, (TrackChooser.CandidateInfo) second);
        }
    }
}
