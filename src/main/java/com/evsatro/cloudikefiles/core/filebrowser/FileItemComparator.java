/*
 * Orders FileItem objects by date through ComparatorFactory. Type 0 gives the ascending comparison
 * and every other value gives the descending variant, so each instance always produces one fixed
 * order.
 */
package com.evsatro.cloudikefiles.core.filebrowser;

import com.evsatro.cloudikefiles.core.dto.FileItem;

import java.util.Comparator;

public final class FileItemComparator implements Comparator {
    public final int type;

    public FileItemComparator(int type) {
        this.type = type;
    }

    @Override
    public final int compare(Object first, Object second) {
        // Both arguments must be FileItem instances; anything else throws ClassCastException
        // before ComparatorFactory is reached.
        switch (this.type) {
            case 0:
                return com.evsatro.cloudikefiles.core.filebrowser.ComparatorFactory.compareByDate((FileItem) first, (FileItem) second);
            default:
                return ComparatorFactory.compareByDateDescending((FileItem) first, (FileItem) second);
        }
    }
}
