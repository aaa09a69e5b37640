/*
 * A stateless adapter with two roles: as an Rx Function it turns a list of FamilyEntity rows into
 * an Optional FamilyItem through FamilyManager, and as an OkHttp logging sink it forwards each
 * HTTP log line to Operations.logVerbose.
 */
package com.evsatro.cloudikephotos.core.family;

import com.evsatro.cloudikephotos.core.data.dto.FamilyItem;
import com.evsatro.cloudikephotos.core.data.entity.FamilyEntity;
import com.evsatro.cloudikephotos.core.utils.Optional;

import io.reactivex.functions.Function;

import java.util.List;

import okhttp3.logging.HttpLoggingInterceptor;

public final class FamilyServiceCallbacks implements HttpLoggingInterceptor.Logger, Function<List<FamilyEntity>, Optional<FamilyItem>> {
    @Override // io.reactivex.functions.Function
    public final Optional<FamilyItem> apply(List<FamilyEntity> familyEntityList) {
        return FamilyManager.toOptionalFamilyItem(familyEntityList);
    }

    @Override // okhttp3.logging.HttpLoggingInterceptor.Logger
    public final void log(String message) {
        Operations.logVerbose(message);
    }
}
