/*
 * Packs many unrelated callbacks into one class. The int given to the constructor picks which
 * branch apply and fromBundle run, and the other interface methods ignore it. apply either
 * forwards its argument to a static mapping helper or works on a database handle or cursor
 * directly, for example running a join query or reading a single long. fromBundle rebuilds player
 * value objects such as Format, TrackGroupArray and selection overrides from Bundle keys. It fills
 * each absent key with a default and rejects invalid values through Assertions.checkArgument. The
 * remaining methods answer logging, JSON, device-type, Realm and listener callbacks by delegation.
 */
package androidx.room;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.JsonReader;

import com.evsatro.evsatro.tool.AppLog;
import com.evsatro.cloudikecontacts.rest.RestHelperKt;
import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikefiles.core.cache.Cache;
import com.evsatro.cloudikefiles.core.operation.TaskAwaitHelper;
import com.evsatro.cloudikefiles.rest.dto.FileMetadata;
import com.evsatro.cloudikelog.Logger;
import com.evsatro.cloudikephotos.core.events.data.InternalEvent;
import com.evsatro.cloudikephotos.core.family.FamilyManager;
import com.evsatro.cloudikephotos.core.rest.dto.UserDto;
import com.evsatro.cloudikephotos.core.timeline.Timeline;
import com.evsatro.cloudikephotos.core.upload.controller.UploadControllerImpl;
import com.evsatro.cloudikephotos.core.user.UserManager;
import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.metadata.Metadata;

import common.Nulls;
import creators.BundleCreator;
import eventstore.CursorUtils;
import json.JsonUtils;
import mapping.Mapper;
import platform.Listener;
import playerutil.Action;
import playerutil.Assertions;
import playerutil.BundleUtils;
import playerutil.ConfigProvider;
import playerutil.MediaUtils;
import reactive.RetryInfo;
import rx.Consumer;
import selection.TrackSelector;
import sqlite.DatabaseHandle;
import tracks.TrackGroup;
import tracks.TrackGroupArray;
import transport.Tag;
import video.ColorInfo;

import java.util.ArrayList;
import java.util.List;

public final class c_2 implements Mapper, Logger.SystemLogController, Consumer, io.realm.t_2.a_2, CursorUtils.Mapper, ConfigProvider.ConfigListener, Bundleable.Creator, Action, Listener.Callback, JsonUtils.JsonTypeAdapter {

    // Selects which of the merged callbacks this instance runs.
    public final int b;
    /**
     * kind is stored as given with no range check, so a value that no switch lists lands in the
     * default branch of apply or fromBundle.
     */
    public c_2(int kind) {
        b = kind;
    }
    /**
     * Ignores kind: every instance used as a Consumer casts the argument and calls a() on it.
     */
    @Override
    public final void accept(final Object o) {
        ((com.google.android.exoplayer2.drm.b_2.a_2)o).a();
    }
    /**
     * Kinds 1, 3 and any value from 16 upward fall through to the default branch, which treats the
     * argument as a Cursor.
     */
    @Override
    public final Object apply(final Object o) {
        switch (b) {
            case 0:
                return ((DatabaseHandle)o).getAttachedDatabases();
            case 2:
                return RestHelperKt.retryAttempts((RetryInfo)o);
            case 4:
                return Cache.toSyncSingle((List)o);
            case 5:
                return TaskAwaitHelper.toFileItem((FileMetadata)o);
            case 6:
                return FamilyManager.mapFamilyMembers((List)o);
            case 7:
                return Timeline.mapBucketEntitiesToItems((List)o);
            case 8:
                return UploadControllerImpl.mapBackendFetch((InternalEvent.BackendFetchEvent)o);
            case 9:
                return UploadControllerImpl.mapStatusList((List)o);
            case 10:
                return UploadControllerImpl.mapMediaStorePermissionGranted((InternalEvent.MediaStorePermissionGrantedEvent)o);
            case 11:
                return UploadControllerImpl.mapLowCloudStorage((InternalEvent.LowCloudStorageEvent)o);
            case 12:
                return UploadControllerImpl.mapUploaderWorkerAddedSignal((InternalEvent.UploaderWorkerAddedEvent)o);
            case 13:
                return UserManager.mapUserDtoToItem((UserDto)o);
            case 14: {
                final SQLiteDatabase sqLiteDatabase = (SQLiteDatabase)o;
                final Tag tag = CursorUtils.DEFAULT_TAG;
                // Lists each transport context that has at least one event. distinct removes the
                // repeated context rows the join yields when a context has several events, and
                // each remaining row is mapped by b_2(22).
                return (List)CursorUtils.mapCursor(sqLiteDatabase.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[0]), new b_2(22));
            }
            case 15:
                // Advances the cursor and returns, boxed as a Boolean, whether a row was there.
                return ((Cursor)o).moveToNext();
            default: {
                final Cursor cursor = (Cursor)o;
                final Tag tag = CursorUtils.DEFAULT_TAG;
                Long value = null;
                // With no rows the result is null rather than zero. Otherwise it is column 0 of
                // the first row, so a first row (42, ...) yields 42L, and any later rows are left
                // unread.
                if (!cursor.moveToNext()) {
                    return value;
                }
                value = cursor.getLong(0);
                return value;
            }
        }
    }
    @Override
    public final Object readJson(final JsonReader jsonReader) {
        return JsonUtils.parse(jsonReader);
    }
    /**
     * Checks run in order and the first feature found wins, so a device reporting both television
     * and automotive features gives "tv". The embedded check is made only from API 26, and when
     * nothing matches the result is an empty string.
     */
    @Override
    public final String getDeviceType(final Context context) {
        final int sdkInt = Build.VERSION.SDK_INT;
        String deviceType;
        if (context.getPackageManager().hasSystemFeature("android.hardware.type.television")) {
            deviceType = "tv";
        }
        else if (context.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
            deviceType = "watch";
        }
        else if (context.getPackageManager().hasSystemFeature("android.hardware.type.automotive")) {
            deviceType = "auto";
        }
        else if (sdkInt >= 26 && context.getPackageManager().hasSystemFeature("android.hardware.type.embedded")) {
            deviceType = "embedded";
        }
        else {
            deviceType = "";
        }
        return deviceType;
    }
    /**
     * Dispatches on kind like apply: 18, 19, 21, 23 and 25 have their own branches, and every
     * other value goes to the selection-override default. creator is read here because branches 23
     * and 25 both use it.
     */
    @Override
    public final Bundleable fromBundle(final Bundle bundle) {
        final BundleCreator creator = TrackGroup.CREATOR;
        switch (b) {
            case 18: {
                final Format defaults = Format.W;
                final Format.Builder builder = new Format.Builder();
                // Setting the class loader before any read lets getParcelable below resolve the
                // Metadata and DrmInitData classes stored in the bundle.
                if (bundle != null) {
                    final ClassLoader classLoader = BundleUtils.class.getClassLoader();
                    final int sdkVersion = MediaUtils.SDK_VERSION;
                    bundle.setClassLoader(classLoader);
                }
                // Each field falls back to the matching field of the default Format W when its key
                // is absent, so a bundle holding only some keys still fills the whole builder.
                String string = bundle.getString(Format.keyForField(0));
                builder.a = string == null ? defaults.b : string;
                string = bundle.getString(Format.keyForField(1));
                builder.b = string == null ? defaults.r : string;
                string = bundle.getString(Format.keyForField(2));
                builder.c = string == null ? defaults.s : string;
                builder.d = bundle.getInt(Format.keyForField(3), defaults.t);
                builder.e = bundle.getInt(Format.keyForField(4), defaults.u);
                builder.f = bundle.getInt(Format.keyForField(5), defaults.v);
                builder.g = bundle.getInt(Format.keyForField(6), defaults.w);
                string = bundle.getString(Format.keyForField(7));
                builder.h = string == null ? defaults.y : string;
                final Metadata metadata = (Metadata)bundle.getParcelable(Format.keyForField(8));
                builder.i = metadata == null ? defaults.z : metadata;
                string = bundle.getString(Format.keyForField(9));
                builder.j = string == null ? defaults.A : string;
                string = bundle.getString(Format.keyForField(10));
                builder.k = string == null ? defaults.B : string;
                builder.l = bundle.getInt(Format.keyForField(11), defaults.C);
                // Initialization data is stored as one byte array per index, and reading stops at
                // the first missing index. Arrays at 0 and 1 with none at 2 give a two-element
                // list, and an array at 3 placed after a gap at 2 is never read.
                final ArrayList byteArrays = new ArrayList();
                int index = 0;
                while (true) {
                    final byte[] byteArray = bundle.getByteArray(Format.keyForInitializationData(index));
                    if (byteArray == null) {
                        break;
                    }
                    byteArrays.add(byteArray);
                    ++index;
                }
                builder.m = byteArrays;
                // Unlike most fields, the DRM data here and the byte array read at key 20 have no
                // default and stay null when their keys are absent.
                builder.n = (DrmInitData)bundle.getParcelable(Format.keyForField(13));
                builder.o = bundle.getLong(Format.keyForField(14), defaults.F);
                builder.p = bundle.getInt(Format.keyForField(15), defaults.G);
                builder.q = bundle.getInt(Format.keyForField(16), defaults.H);
                builder.r = bundle.getFloat(Format.keyForField(17), defaults.I);
                builder.s = bundle.getInt(Format.keyForField(18), defaults.J);
                builder.t = bundle.getFloat(Format.keyForField(19), defaults.K);
                builder.u = bundle.getByteArray(Format.keyForField(20));
                builder.v = bundle.getInt(Format.keyForField(21), defaults.M);
                final Bundle colorBundle = bundle.getBundle(Format.keyForField(22));
                // builder.w is set only when a nested color bundle exists, and that bundle is
                // decoded through ColorInfo.CREATOR.
                if (colorBundle != null) {
                    builder.w = (ColorInfo)ColorInfo.CREATOR.fromBundle(colorBundle);
                }
                builder.x = bundle.getInt(Format.keyForField(23), defaults.O);
                builder.y = bundle.getInt(Format.keyForField(24), defaults.P);
                builder.z = bundle.getInt(Format.keyForField(25), defaults.Q);
                builder.A = bundle.getInt(Format.keyForField(26), defaults.R);
                builder.B = bundle.getInt(Format.keyForField(27), defaults.S);
                builder.C = bundle.getInt(Format.keyForField(28), defaults.T);
                builder.D = bundle.getInt(Format.keyForField(29), defaults.U);
                return new Format(builder);
            }
            case 19: {
                final com.google.android.exoplayer2.q.b_2.a_2 clippingBuilder = new com.google.android.exoplayer2.q.b_2.a_2();
                // The first long defaults to 0 when absent, and a negative stored value fails
                // checkArgument.
                final long start = bundle.getLong(com.google.android.exoplayer2.q.b_2.a(0), 0L);
                Assertions.checkArgument(start >= 0L);
                clippingBuilder.a = start;
                final long end = bundle.getLong(com.google.android.exoplayer2.q.b_2.a(1), Long.MIN_VALUE);
                // Long.MIN_VALUE marks an unset end; any other end must not be negative.
                boolean checkArgument = true;
                if (end != Long.MIN_VALUE) {
                    if (end < 0L) {
                        checkArgument = false;
                    }
                }
                Assertions.checkArgument(checkArgument);
                clippingBuilder.b = end;
                // The three flags each default to false when absent.
                clippingBuilder.c = bundle.getBoolean(com.google.android.exoplayer2.q.b_2.a(2), false);
                clippingBuilder.d = bundle.getBoolean(com.google.android.exoplayer2.q.b_2.a(3), false);
                clippingBuilder.e = bundle.getBoolean(com.google.android.exoplayer2.q.b_2.a(4), false);
                return new com.google.android.exoplayer2.q.c_2(clippingBuilder);
            }
            case 21: {
                // The int under key 0 must equal 2. A bundle holding another value fails here, and
                // so does one missing the key, which reads as -1.
                Assertions.checkArgument(bundle.getInt(com.google.android.exoplayer2.a0.a(0), -1) == 2);
                final int maximum = bundle.getInt(com.google.android.exoplayer2.a0.a(1), 5);
                final float value = bundle.getFloat(com.google.android.exoplayer2.a0.a(2), -1.0f);
                com.google.android.exoplayer2.a0 rating;
                // -1.0f, which is also what an absent value reads as, selects the constructor
                // without a value. Maximum 5 with value 3.5 uses the two-argument form, while a
                // missing value yields the one-argument form with maximum 5.
                if (value == -1.0f) {
                    rating = new com.google.android.exoplayer2.a0(maximum);
                }
                else {
                    rating = new com.google.android.exoplayer2.a0(maximum, value);
                }
                return rating;
            }
            case 23: {
                final Bundle groupBundle = bundle.getBundle(com.google.android.exoplayer2.e0_2.a_2.a(0));
                // getClass() throws NullPointerException when the nested group bundle is absent,
                // so that bundle is required.
                groupBundle.getClass();
                final TrackGroup trackGroup = (TrackGroup)creator.fromBundle(groupBundle);
                // Missing arrays are replaced by zero-filled arrays sized to the group's length: a
                // group of 3 tracks gets {0,0,0} and {false,false,false}.
                final int[] trackValues = Nulls.firstNonNull(bundle.getIntArray(com.google.android.exoplayer2.e0_2.a_2.a(1)), new int[trackGroup.length]);
                final boolean[] trackFlags = Nulls.firstNonNull(bundle.getBooleanArray(com.google.android.exoplayer2.e0_2.a_2.a(3)), new boolean[trackGroup.length]);
                final boolean flag = bundle.getBoolean(com.google.android.exoplayer2.e0_2.a_2.a(4), false);
                return new com.google.android.exoplayer2.e0_2.a_2(trackGroup, flag, trackValues, trackFlags);
            }
            case 25: {
                final TrackGroupArray empty = TrackGroupArray.EMPTY;
                // Integer.toString(0, 36) is the key "0". With no list under it the result is an
                // empty TrackGroupArray, and otherwise each bundle in the list is rebuilt through
                // TrackGroup.CREATOR.
                final ArrayList parcelableArrayList = bundle.getParcelableArrayList(Integer.toString(0, 36));
                if (parcelableArrayList == null) {
                    return new TrackGroupArray();
                }
                return new TrackGroupArray((TrackGroup[])BundleUtils.fromBundleList(creator, parcelableArrayList).toArray(new TrackGroup[0]));
            }
            default: {
                // groupIndex and type default to -1, so a bundle missing either key fails the
                // checkArgument below. The tracks array must also be present, or getClass()
                // throws.
                final int groupIndex = bundle.getInt(TrackSelector.SelectionOverride.keyForField(0), -1);
                final int[] tracks = bundle.getIntArray(TrackSelector.SelectionOverride.keyForField(1));
                final int type = bundle.getInt(TrackSelector.SelectionOverride.keyForField(2), -1);
                Assertions.checkArgument(groupIndex >= 0 && type >= 0);
                tracks.getClass();
                return new TrackSelector.SelectionOverride(tracks, groupIndex, type);
            }
        }
    }
    /**
     * Ignores kind and hands the Realm instance to FileManager.deleteRealmObjects.
     */
    @Override
    public final void i(final io.realm.t_2 realm) {
        FileManager.deleteRealmObjects(realm);
    }
    @Override
    public final void invoke(final Object o) {
        ((com.google.android.exoplayer2.w_2.c_2)o).B();
    }
    /**
     * Takes and releases the lock on AppLog.class with an empty body, so the call waits while
     * another thread holds that lock. It then returns true for every priority, tag and message.
     */
    @Override
    public final boolean log(final int priority, final String tag, final String message) {
        synchronized (AppLog.class) {}
        return true;
    }
}
