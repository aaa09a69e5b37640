/*
 * Pairs an Updater with a boolean so a later t_2 callback can report a file status error, and also
 * acts as a ConfigProvider listener.
 */
package com.evsatro.cloudikefiles.core.offline;

import config.ConfigProvider;

import io.realm.t_2;

import listeners.PlaybackListener;

public final class UpdaterCallbacks implements t_2.a_2, ConfigProvider.ConfigListener {
    public final Object updater;

    public final boolean flag;

    public UpdaterCallbacks(Object updater, boolean flag) {
        this.updater = updater;
        this.flag = flag;
    }

    @Override
    public final void invoke(Object listener) {
        ((PlaybackListener) listener).getClass();
    }

    @Override
    public final void i(t_2 realm) {
        // Both the Updater and the flag are fixed at construction and passed unchanged, together
        // with the t_2 argument.
        Updater.forwardUpdateFileStatusError((Updater) this.updater, this.flag, realm);
    }
}
