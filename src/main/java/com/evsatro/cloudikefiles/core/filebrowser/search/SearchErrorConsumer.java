/*
 * Passes any error from the search-results stream to FetchSearchResultsOnSubs.logError as a
 * Throwable.
 */
package com.evsatro.cloudikefiles.core.filebrowser.search;

import reactive.ValueConsumer;

public final class SearchErrorConsumer implements ValueConsumer {
    @Override
    public final void accept(Object value) {
        FetchSearchResultsOnSubs.logError((Throwable) value);
    }
}
