/*
 * Forwards i(realm) to one of two InternalDownloader static methods, passing the stored downloader
 * and the received realm, with kind selecting which.
 */
package com.evsatro.cloudikefiles.core.download;

import io.realm.t_2;

public final class InternalDownloaderCallback implements t_2.a_2 {
    // selects which call i() makes
    public final int kind;
    /**
     * Supplied at construction and handed unchanged to the chosen method as its first argument.
     */
    public final InternalDownloader downloader;

    public InternalDownloaderCallback(InternalDownloader internalDownloader, int kind) {
        this.kind = kind;
        this.downloader = internalDownloader;
    }

    @Override // io.realm.t_2.a_2
    public final void i(t_2 realm) {
        int kind = this.kind;
        InternalDownloader internalDownloader = this.downloader;
        switch (kind) {
            case 0:
                InternalDownloader.updateDownloadingFileStatusStartTransaction(internalDownloader, realm);
                return;
            // Any kind other than 0, for example 1 or 5, runs markFileCancelledTransaction.
            default:
                InternalDownloader.markFileCancelledTransaction(internalDownloader, realm);
                return;
        }
    }
}
