/*
 * Serves as a multi-purpose callback whose behaviour depends on the interface method called and on
 * the type code. apply deletes a shared link. execute either loads events for a transport target
 * (code 3) or records dropped-event counts. i updates an offline file status (code 0) or cancels
 * uploads. invoke forwards a MediaUpdate to a PlaybackListener for code 6.
 */
package com.evsatro.cloudikefiles.core.offline;

import com.evsatro.cloudikefiles.core.entity.FileOfflineModel;
import com.evsatro.cloudikefiles.core.upload.FileUploader;
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger;
import com.evsatro.cloudikephotos.features.share.repositories.network.ShareNetworkRepositoryImpl;
import com.evsatro.cloudikephotos.features.share.repositories.network.ShareService;
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;

import config.ConfigProvider;

import io.realm.t_2;

import java.util.List;
import java.util.Map;
import java.util.Set;

import listeners.PlaybackListener;

import media.MediaUpdate;

import reactive.ValueFunction;

import scheduling.EventUploader;

import sync.SyncGuard;

import transport.TransportTarget;

public final class OfflineTaskRunner implements t_2.a_2, ValueFunction, SyncGuard.GuardedSection, ConfigProvider.ConfigListener {
    /**
     * The type is read by execute, i and invoke only; apply ignores it and always uses first as
     * ShareService and second as TargetLogger.
     */
    public final int type;

    public final Object first;

    public final Object second;

    public OfflineTaskRunner(Object first, int type, Object second) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object apply(Object value) {
        // The incoming value is the link identifier passed to deleteSharedLinkOnce, and its result
        // is returned unchanged.
        return ShareNetworkRepositoryImpl.deleteSharedLinkOnce((ShareService) this.first, (TargetLogger) this.second, (String) value);
    }

    @Override
    public final Object execute() {
        int selected = this.type;
        Object payload = this.second;
        Object owner = this.first;
        // Code 3 returns the backend's events for the target; every other code records
        // dropped-event counts and returns null.
        switch (selected) {
            case 3:
                EventUploader uploader = (EventUploader) owner;
                TransportTarget target = (TransportTarget) payload;
                return uploader.backend.loadEvents(target);
            default:
                EventUploader droppedUploader = (EventUploader) owner;
                Map counts = (Map) this.second;
                droppedUploader.getClass();
                for (Map.Entry entry : (Set<Map.Entry>) counts.entrySet()) {
                    // Each map value is an Integer count widened to long, and every key is
                    // recorded under the INVALID_PAYLOD reason.
                    long count = ((Integer) entry.getValue()).intValue();
                    LogEventDropped.Reason reason = LogEventDropped.Reason.INVALID_PAYLOD;
                    String key = (String) entry.getKey();
                    droppedUploader.metricsStore.recordDropped(count, reason, key);
                }
                return null;
        }
    }

    @Override
    public final void i(t_2 realm) {
        int selected = this.type;
        Object payload = this.second;
        Object owner = this.first;
        // Code 0 reads first as Inspector and second as a status; otherwise first is the List of
        // files and second the FileUploader.
        switch (selected) {
            case 0:
                Inspector.updateStatusInRealm((Inspector) owner, (FileOfflineModel.Status) payload, realm);
                return;
            default:
                FileUploader.cancelFilesInTransactionTask((List) owner, (FileUploader) payload, realm);
                return;
        }
    }

    @Override
    public final void invoke(Object listener) {
        int selected = this.type;
        Object payload = this.second;
        switch (selected) {
            case 5:
                ((PlaybackListener) listener).getClass();
                return;
            case 6:
                // Only code 6 hands data to the listener: the MediaUpdate held in second is passed
                // to onEvent.
                MediaUpdate update = (MediaUpdate) payload;
                ((PlaybackListener) listener).onEvent(update);
                return;
            case 7:
                ((PlaybackListener) listener).getClass();
                return;
            default:
                ((PlaybackListener) listener).getClass();
                return;
        }
    }
}
