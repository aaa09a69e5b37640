/*
 * Bundles several callbacks over three general-purpose fields, whose meaning depends on which
 * method is called. onToken stores a freshly fetched Firebase Messaging token in the shared token
 * store. When the token differs from the cached one and the app is the default app, it broadcasts
 * a NEW_TOKEN intent. execute persists a transport event and schedules its delivery. apply runs a
 * statement and a query against the event database and then removes events with too many attempts.
 * i forwards to FetchDirectoryContentOnSubs.applyNodeChanges.
 */
package com.evsatro.cloudikefiles.core.filebrowser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import appcore.AppHandle;

import com.google.firebase.messaging.FirebaseMessaging;

import config.ConfigProvider;

import encoding.PayloadEncoding;

import fcm.AppInfo;
import fcm.IntentDispatcher;

import io.realm.t_2;

import java.util.List;
import java.util.Set;

import listeners.PlaybackListener;

import store.CursorHandler;
import store.EventStore;

import sync.SyncGuard;

import tasks.PendingTask;
import tasks.TaskResults;
import tasks.TaskStep;

import transport.TransportEvent;
import transport.TransportTarget;

import upload.UploadScheduler;

public final class TokenRegistrationCallback implements t_2.a_2, SyncGuard.GuardedSection, EventStore.DatabaseFunction, ConfigProvider.ConfigListener, TaskStep {
    /**
     * The three fields hold positional arguments: onToken reads them as scope, messaging instance
     * and cached token, and the other methods cast them to their own types.
     */
    public final Object first;

    public final Object second;

    public final Object third;

    public TokenRegistrationCallback(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void invoke(Object listener) {
        ((PlaybackListener) listener).getClass();
    }

    @Override
    public final PendingTask onToken(Object result) {
        FirebaseMessaging messaging = (FirebaseMessaging) this.second;
        String scope = (String) this.first;
        com.google.firebase.messaging.a_2.a_3 cachedToken = (com.google.firebase.messaging.a_2.a_3) this.third;
        String token = (String) result;
        Context context = messaging.d;
        com.google.firebase.messaging.a_2 tokenStore;
        // The token store is a process-wide singleton created lazily under the FirebaseMessaging
        // class lock, so concurrent callers share one instance.
        synchronized (FirebaseMessaging.class) {
            if (FirebaseMessaging.m == null) {
                FirebaseMessaging.m = new com.google.firebase.messaging.a_2(context);
            }
            tokenStore = FirebaseMessaging.m;
        }
        AppHandle app = messaging.a;
        app.ensureActive();
        // The default app stores under an empty key prefix; any other app uses its persistence key
        // so its entries stay apart.
        String keyPrefix = "[DEFAULT]".equals(app.name) ? "" : app.persistenceKey();
        AppInfo appInfo = messaging.j;
        String versionName;
        // The version name is loaded at most once, under the AppInfo lock, and then reused for the
        // stored entry.
        synchronized (appInfo) {
            if (appInfo.versionName == null) {
                appInfo.loadInfo();
            }
            versionName = appInfo.versionName;
        }
        synchronized (tokenStore) {
            String serialized = com.google.firebase.messaging.a_2.a_3.a(System.currentTimeMillis(), token, versionName);
            // If serialization returns null, nothing is written and the earlier stored value is
            // kept; commit writes synchronously while the store lock is held.
            if (serialized != null) {
                SharedPreferences.Editor editor = tokenStore.a.edit();
                editor.putString(keyPrefix + "|T|" + scope + "|*", serialized);
                editor.commit();
            }
        }
        // A missing cached token counts as a change, so the first token always reaches the
        // NEW_TOKEN check.
        if (cachedToken == null || !token.equals(cachedToken.a)) {
            AppHandle defaultApp = messaging.a;
            defaultApp.ensureActive();
            // Only the app named "[DEFAULT]" broadcasts NEW_TOKEN; tokens for other apps are
            // stored but not announced.
            if ("[DEFAULT]".equals(defaultApp.name)) {
                if (Log.isLoggable("FirebaseMessaging", 3)) {
                    defaultApp.ensureActive();
                    Log.d("FirebaseMessaging", "Invoking onNewToken for app: " + defaultApp.name);
                }
                Intent intent = new Intent("com.google.firebase.messaging.NEW_TOKEN");
                intent.putExtra("token", token);
                new IntentDispatcher(messaging.d).dispatch(intent);
            }
        }
        // The fetched token is returned as an already completed task whether or not it was
        // broadcast.
        return TaskResults.completed(token);
    }

    public TokenRegistrationCallback(Object second, String first, Object third) {
        this.second = second;
        this.first = first;
        this.third = third;
    }

    @Override
    public final Object execute() {
        Object target = this.second;
        UploadScheduler scheduler = (UploadScheduler) this.first;
        TransportTarget transportTarget = (TransportTarget) target;
        TransportEvent event = (TransportEvent) this.third;
        // The event is persisted before work is scheduled, so the scheduled job can find it in the
        // store.
        scheduler.eventStore.persist(transportTarget, event);
        scheduler.workScheduler.schedule(transportTarget, 1);
        return null;
    }

    @Override
    public final void i(t_2 realm) {
        // The three fields are passed as a String, a List and a Set, together with the t_2
        // argument.
        FetchDirectoryContentOnSubs.applyNodeChanges((String) this.first, (List) this.second, (Set) this.third, realm);
    }

    @Override
    public final Object apply(Object value) {
        EventStore eventStore = (EventStore) this.second;
        String statement = (String) this.first;
        String query = (String) this.third;
        SQLiteDatabase database = (SQLiteDatabase) value;
        PayloadEncoding encoding = EventStore.defaultEncoding;
        eventStore.getClass();
        // The statement runs first, so the following query sees its effect; each row is then
        // handled by a CursorHandler bound to this event store.
        database.compileStatement(statement).execute();
        EventStore.readCursor(database.rawQuery(query, null), new CursorHandler(eventStore, 1));
        // Cleanup runs after the cursor pass, so events with 16 or more attempts are deleted only
        // after the query has read them.
        database.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute();
        return null;
    }
}
