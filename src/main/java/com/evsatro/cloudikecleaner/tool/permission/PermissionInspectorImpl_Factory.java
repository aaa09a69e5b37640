/*
 * Creates PermissionInspectorImpl objects for injection from a single Context provider. The
 * provider is stored at construction and queried only in get. Each get therefore yields a new
 * inspector, built with whatever Context the provider returns at that moment.
 */
package com.evsatro.cloudikecleaner.tool.permission;

import android.content.Context;

import javax.inject.Provider;

public final class PermissionInspectorImpl_Factory implements Provider {
    private final Provider<Context> contextProvider;

    public PermissionInspectorImpl_Factory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static PermissionInspectorImpl_Factory create(Provider<Context> contextProvider) {
        return new PermissionInspectorImpl_Factory(contextProvider);
    }

    public static PermissionInspectorImpl newInstance(Context context) {
        return new PermissionInspectorImpl(context);
    }

    @Override // javax.inject.Provider
    public PermissionInspectorImpl get() {
        return newInstance(this.contextProvider.get());
    }
}
