/*
 * Builds BlackListImpl objects for injection from three providers: a LoggerWrapper, a
 * ContactAccountRepository and a DataBaseRepository. The constructor and create only keep the
 * providers. Each get call resolves all three and passes them to newInstance, so every call
 * produces a new BlackListImpl.
 */
package com.evsatro.cloudikecontacts.core.blacklist;

import com.evsatro.cloudikecontacts.core.repositories.ContactAccountRepository;
import com.evsatro.cloudikecontacts.core.repositories.DataBaseRepository;
import com.evsatro.cloudikephotos.core.utils.logger.LoggerWrapper;

import javax.inject.Provider;

public final class BlackListImpl_Factory implements Provider {
    private final Provider<ContactAccountRepository> contactAccountRepositoryProvider;
    private final Provider<DataBaseRepository> dataBaseRepositoryProvider;
    private final Provider<LoggerWrapper> loggerProvider;

    /**
     * Parameters run logger, account repository, database repository, which differs from the field
     * declaration order. create uses the same order, so callers must pass the providers in this
     * sequence.
     */
    public BlackListImpl_Factory(Provider<LoggerWrapper> loggerProvider, Provider<ContactAccountRepository> contactAccountRepositoryProvider, Provider<DataBaseRepository> dataBaseRepositoryProvider) {
        this.loggerProvider = loggerProvider;
        this.contactAccountRepositoryProvider = contactAccountRepositoryProvider;
        this.dataBaseRepositoryProvider = dataBaseRepositoryProvider;
    }

    public static BlackListImpl_Factory create(Provider<LoggerWrapper> loggerProvider, Provider<ContactAccountRepository> contactAccountRepositoryProvider, Provider<DataBaseRepository> dataBaseRepositoryProvider) {
        return new BlackListImpl_Factory(loggerProvider, contactAccountRepositoryProvider, dataBaseRepositoryProvider);
    }

    public static BlackListImpl newInstance(LoggerWrapper loggerWrapper, ContactAccountRepository contactAccountRepository, DataBaseRepository dataBaseRepository) {
        return new BlackListImpl(loggerWrapper, contactAccountRepository, dataBaseRepository);
    }

    @Override // javax.inject.Provider
    public BlackListImpl get() {
        // Providers are queried in the constructor's argument order, logger first.
        return newInstance(this.loggerProvider.get(), this.contactAccountRepositoryProvider.get(), this.dataBaseRepositoryProvider.get());
    }
}
