/*
 * Serves two callbacks that read one target as different types. apply() uses it as a
 * FileTreeBrowser.Sort for FileDownloader.sortList, and i() uses it as a DownloadEntry for
 * copyEntryToRealm.
 */
package com.evsatro.cloudikefiles.core.download;

import com.evsatro.cloudikefiles.core.filebrowser.FileTreeBrowser;

import io.realm.t_2;

import java.util.List;

import xd.f_2;

public final class SortedDownloadCallback implements t_2.a_2, f_2 {
    /**
     * For a given target only one of the two methods can succeed; the other method's cast throws
     * ClassCastException.
     */
    public final Object target;

    public SortedDownloadCallback(Object target) {
        this.target = target;
    }

    @Override // xd.f_2
    public final Object apply(Object value) {
        return FileDownloader.sortList((FileTreeBrowser.Sort) this.target, (List) value);
    }

    @Override // io.realm.t_2.a_2
    public final void i(t_2 realm) {
        DownloadContentFromCacheOnSub$subscribe$2$2.copyEntryToRealm((DownloadContentFromCacheOnSub.DownloadEntry) this.target, realm);
    }
}
