/*
 * Hands a value from a reactive source to one of two static handlers, chosen by the type code set
 * at construction. Code 0 treats the value as a Throwable and sends it to
 * DirectoryContentOnSubs.onError. Any other code treats it as an Optional and sends it to
 * PhotoManager.onFamilyItemChanged.
 */
package com.evsatro.cloudikefiles.core.filebrowser;

import com.evsatro.cloudikephotos.PhotoManager;
import com.evsatro.cloudikephotos.core.utils.Optional;

import reactive.ValueConsumer;

public final class ErrorOrOptionalConsumer implements ValueConsumer {
    public final int type;

    public ErrorOrOptionalConsumer(int type) {
        this.type = type;
    }

    @Override
    public final void accept(Object value) {
        // The cast happens right at the call, so a value of the wrong class for the chosen code
        // throws ClassCastException before the handler runs.
        switch (this.type) {
            case 0:
                DirectoryContentOnSubs.onError((Throwable) value);
                return;
            default:
                PhotoManager.onFamilyItemChanged((Optional) value);
                return;
        }
    }
}
