/*
 * Mapper whose apply chooses one of four conversions by kind: kind 0 extracts scan status from a
 * ScanStatusChangeEvent, kind 1 maps section items to photos, kind 2 maps paging data to photo
 * items, and any other kind maps a MediaItemContentDto to photo item content. The input's type
 * must fit the kind, or the cast throws.
 */
package com.evsatro.cloudikephotos.core.timeline;

import com.evsatro.cloudikephotos.core.events.data.InternalEvent;
import com.evsatro.cloudikephotos.core.rest.dto.MediaItemContentDto;

import i1.z_2;

import java.util.List;

import xd.f_2;

public final class TimelineResultMapper implements f_2 {
    public final int kind;

    public TimelineResultMapper(int kind) {
        this.kind = kind;
    }

    @Override // xd.f_2
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                return Timeline$scanStatusObservable$2.extractScanStatus((InternalEvent.ScanStatusChangeEvent) obj);
            case 1:
                return Timeline.mapSectionItemsToPhotos((List) obj);
            case 2:
                return TimelineTrash.mapPagingDataToPhotoItems((z_2) obj);
            default:
                return TimelineTrash.mapToPhotoItemContent((MediaItemContentDto) obj);
        }
    }
}
