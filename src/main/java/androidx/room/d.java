/*
 * Bundles several callbacks into one class selected by the constructor's int, with apply and
 * fromBundle both switching on that kind. apply mostly forwards its argument to static helpers,
 * while some branches work on a Cursor directly, answering whether it has rows or joining its
 * blobs. fromBundle rebuilds player objects from Bundle keys with defaults for absent ones. The
 * remaining callbacks either do nothing or, in invoke, report a timeout playback error to a
 * listener.
 */
package androidx.room;

import android.database.Cursor;
import android.os.Bundle;

import com.evsatro.cloudikecontacts.rest.RestHelperKt;
import com.evsatro.cloudikefiles.core.cache.Cache;
import com.evsatro.cloudikefiles.core.entity.FileCacheModel;
import com.evsatro.cloudikefiles.core.operation.FileOperations;
import com.evsatro.cloudikefiles.rest.dto.FileGetResp;
import com.evsatro.cloudikephotos.core.events.data.InternalEvent;
import com.evsatro.cloudikephotos.core.search.Search;
import com.evsatro.cloudikephotos.core.upload.controller.UploadControllerImpl;
import com.evsatro.cloudikephotos.features.albums.repositories.database.AlbumsDatabaseRepositoryImpl;
import com.google.android.datatransport.runtime.synchronization.SynchronizationException;
import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoTimeoutException;
import com.google.common.primitives.Ints;

import eventstore.CursorUtils;
import mapping.Mapper;
import paging.PagingData;
import playerutil.ConfigProvider;
import rx.Consumer;
import selection.TrackSelectionOverride;
import sqlite.DatabaseHandle;
import tracks.TrackGroup;
import transport.CompletionCallback;
import transport.Tag;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

public final class d implements Mapper, Consumer, CompletionCallback, CursorUtils.Mapper, Bundleable.Creator, ConfigProvider.ConfigListener, com.google.android.exoplayer2.drm.c_2.b_2 {

    // Selects which of the merged callbacks this instance runs.
    public final int b;
    public d(int kind) {
        b = kind;
    }
    /**
     * Does nothing, whatever the kind.
     */
    @Override
    public final void noop() {
    }
    /**
     * Kinds 8, 9, 17 and any value from 20 upward are not listed, so they reach the default branch
     * and read the argument as a Cursor of blobs.
     */
    @Override
    public final Object apply(final Object o) {
        final int kind = this.b;
        switch (kind) {
            case 0:
                // Kind 0 returns null without using the handle.
                final DatabaseHandle database = (DatabaseHandle)o;
                return null;
            case 1:
                return ((DatabaseHandle)o).getPath();
            case 2:
                return RestHelperKt.retryDecision((Pair)o);
            case 3:
                return Cache.fetchRemoteMetadata((FileCacheModel)o);
            case 4:
                return FileOperations.extractDownloadUrl((FileGetResp)o);
            case 5:
                return com.evsatro.cloudikefiles.rest.RestHelperKt.retryDelayOrBreak((Pair)o);
            case 6:
                return com.evsatro.cloudikephotos.core.rest.RestHelperKt.resolveRetryDelay((Pair)o);
            case 7:
                return Search.mapPagingAlbumItems((PagingData)o);
            case 10:
                return UploadControllerImpl.mapUploaderWorkerAdded((InternalEvent.UploaderWorkerAddedEvent)o);
            case 11:
                return UploadControllerImpl.mapResultList((List)o);
            case 12:
                return UploadControllerImpl.mapInteger((Integer)o);
            case 13:
                return UploadControllerImpl.mapObjectArraySignal((Object[])o);
            case 14:
                return UploadControllerImpl.mapTokenExpired((InternalEvent.TokenExpiredEvent)o);
            case 15:
                return UploadControllerImpl.mapPermanentErroneousPhotoReloaded((InternalEvent.PermanentErroneousPhotoReloadedEvent)o);
            case 16:
                return AlbumsDatabaseRepositoryImpl.singleOfFirstAlbum((List)o);
            case 18: {
                // Never returns: the argument becomes the cause of the thrown
                // SynchronizationException, so the original failure stays in its stack trace.
                final Throwable cause = (Throwable)o;
                final Tag tag = CursorUtils.DEFAULT_TAG;
                throw new SynchronizationException("Timed out while trying to acquire the lock.", cause);
            }
            case 19: {
                final Cursor cursor = (Cursor)o;
                final Tag tag = CursorUtils.DEFAULT_TAG;
                // True when the query produced one or more rows. The cursor position is not moved.
                return cursor.getCount() > 0;
            }
            default: {
                final Cursor cursor = (Cursor)o;
                final Tag tag = CursorUtils.DEFAULT_TAG;
                // Concatenates the blobs of all rows into one array.
                final ArrayList list = new ArrayList();
                // Works in two passes. The first collects each blob and sums their lengths to size
                // the result; the second copies each chunk at the running offset. Blobs of 3 and 5
                // bytes give an 8-byte array with the second blob starting at offset 3, and no
                // rows give an empty array.
                int totalLength = 0;
                while (cursor.moveToNext()) {
                    final byte[] blob = cursor.getBlob(0);
                    list.add(blob);
                    totalLength += blob.length;
                }
                final byte[] merged = new byte[totalLength];
                int i = 0;
                int offset = 0;
                while (i < list.size()) {
                    final byte[] chunk = (byte[])list.get(i);
                    System.arraycopy(chunk, 0, merged, offset, chunk.length);
                    offset += chunk.length;
                    ++i;
                }
                return merged;
            }
        }
    }
    /**
     * The exception is ignored.
     */
    @Override
    public final void b(final Exception ex) {
    }
    @Override
    public final Bundleable fromBundle(final Bundle bundle) {
        final int kind = this.b;
        switch (kind) {
            case 23: {
                // When their keys are absent, each of the three longs defaults to
                // -9223372036854775807 (one above Long.MIN_VALUE) and each of the two floats to
                // -Float.MAX_VALUE.
                return new com.google.android.exoplayer2.q.e_2(bundle.getLong(com.google.android.exoplayer2.q.e_2.a(0), -9223372036854775807L), bundle.getLong(com.google.android.exoplayer2.q.e_2.a(1), -9223372036854775807L), bundle.getLong(com.google.android.exoplayer2.q.e_2.a(2), -9223372036854775807L), bundle.getFloat(com.google.android.exoplayer2.q.e_2.a(3), -3.4028235E38f), bundle.getFloat(com.google.android.exoplayer2.q.e_2.a(4), -3.4028235E38f));
            }
            case 25: {
                // Absent keys read as index 0, position 0 and flag false. The duration falls back
                // to the same long default as kind 23.
                final int index = bundle.getInt(com.google.android.exoplayer2.d0_2.b_2.h(0), 0);
                final long duration = bundle.getLong(com.google.android.exoplayer2.d0_2.b_2.h(1), -9223372036854775807L);
                final long position = bundle.getLong(com.google.android.exoplayer2.d0_2.b_2.h(2), 0L);
                final boolean flag = bundle.getBoolean(com.google.android.exoplayer2.d0_2.b_2.h(3));
                final Bundle adBundle = bundle.getBundle(com.google.android.exoplayer2.d0_2.b_2.h(4));
                com.google.android.exoplayer2.source.ads.a_2 adState;
                // Without a nested bundle, the shared instance a_2.w is used instead of decoding
                // one.
                if (adBundle != null) {
                    adState = (com.google.android.exoplayer2.source.ads.a_2)com.google.android.exoplayer2.source.ads.a_2.y.fromBundle(adBundle);
                }
                else {
                    adState = com.google.android.exoplayer2.source.ads.a_2.w;
                }
                final com.google.android.exoplayer2.d0_2.b_2 period = new com.google.android.exoplayer2.d0_2.b_2();
                // The object is created empty and then filled through i, with null passed as its
                // first two arguments.
                period.i(null, null, index, duration, position, adState, flag);
                return period;
            }
            case 27: {
                // A missing list gives an empty group array. Otherwise each entry is cast to
                // Bundle and decoded through a_3.y, so the array keeps the list's order.
                final ArrayList parcelableArrayList = bundle.getParcelableArrayList(com.google.android.exoplayer2.source.ads.a_2.b(1));
                com.google.android.exoplayer2.source.ads.a_2.a_3[] groups;
                if (parcelableArrayList == null) {
                    groups = new com.google.android.exoplayer2.source.ads.a_2.a_3[0];
                }
                else {
                    groups = new com.google.android.exoplayer2.source.ads.a_2.a_3[parcelableArrayList.size()];
                    for (int i = 0; i < parcelableArrayList.size(); ++i) {
                        groups[i] = (com.google.android.exoplayer2.source.ads.a_2.a_3)com.google.android.exoplayer2.source.ads.a_2.a_3.y.fromBundle((Bundle)parcelableArrayList.get(i));
                    }
                }
                final long resumePosition = bundle.getLong(com.google.android.exoplayer2.source.ads.a_2.b(2), 0L);
                final long contentDuration = bundle.getLong(com.google.android.exoplayer2.source.ads.a_2.b(3), -9223372036854775807L);
                // The final int has no explicit default and reads as 0 when absent.
                return new com.google.android.exoplayer2.source.ads.a_2(null, groups, resumePosition, contentDuration, bundle.getInt(com.google.android.exoplayer2.source.ads.a_2.b(4)));
            }
            default: {
                // Keys are Integer.toString(n, 36), that is "0" and "1". Both the group bundle and
                // the int array are required, and getClass() throws NullPointerException if either
                // is missing. The array passes through Ints.a before the override is built.
                final Bundle groupBundle = bundle.getBundle(Integer.toString(0, 36));
                groupBundle.getClass();
                final TrackGroup trackGroup = (TrackGroup)TrackGroup.CREATOR.fromBundle(groupBundle);
                final int[] intArray = bundle.getIntArray(Integer.toString(1, 36));
                intArray.getClass();
                return new TrackSelectionOverride(trackGroup, Ints.a(intArray));
            }
        }
    }
    @Override
    public final void invoke(final Object o) {
        // Ignores kind: each listener receives, through y, an ExoPlaybackException built from type
        // 2, an ExoTimeoutException(1) cause and error code 1003.
        final com.google.android.exoplayer2.w_2.c_2 listener = (com.google.android.exoplayer2.w_2.c_2)o;
        final int l0 = com.google.android.exoplayer2.k_2.l0;
        listener.y(new ExoPlaybackException(2, new ExoTimeoutException(1), 1003));
    }
}
