/*
 * Wires the contact object graph by hand: the Builder collects the Context, build() creates
 * ContactComponentImpl, and initialize links factories for the logger, the account and database
 * repositories, and the BlackList. Each bind provider is wrapped with DoubleCheck.provider, which
 * keeps the first object it creates, so each component makes one logger, one of each repository
 * and one BlackList and shares them. Nothing is built during initialize; objects are created
 * lazily when provideBlackList() first calls get().
 */
package com.evsatro.cloudikecontacts.di.component;

import android.content.Context;

import com.evsatro.cloudikecontacts.core.blacklist.BlackList;
import com.evsatro.cloudikecontacts.core.blacklist.BlackListImpl;
import com.evsatro.cloudikecontacts.core.blacklist.BlackListImpl_Factory;
import com.evsatro.cloudikecontacts.core.repositories.ContactAccountRepository;
import com.evsatro.cloudikecontacts.core.repositories.ContactAccountRepositoryImpl;
import com.evsatro.cloudikecontacts.core.repositories.ContactAccountRepositoryImpl_Factory;
import com.evsatro.cloudikecontacts.core.repositories.DataBaseRepository;
import com.evsatro.cloudikecontacts.core.repositories.DataBaseRepositoryImpl;
import com.evsatro.cloudikecontacts.core.repositories.DataBaseRepositoryImpl_Factory;
import com.evsatro.cloudikephotos.core.utils.logger.LoggerWrapper;
import com.evsatro.cloudikecontacts.util.log.LoggerWrapperImpl_Factory;

import java.util.Objects;

import javax.inject.Provider;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

public final class DaggerContactComponent {
    private DaggerContactComponent() {
    }

    /**
     * Starts a new builder, which must receive a non-null context before build().
     */
    public static ContactComponent.Builder builder() {
        return new Builder();
    }

    public static final class Builder implements ContactComponent.Builder {
        private Context context;

        private Builder() {
        }

        /**
         * Throws an IllegalStateException if context() was never called, instead of building a
         * graph with a null Context.
         */
        public ContactComponent build() {
            Preconditions.checkBuilderRequirement(this.context, Context.class);
            return new DaggerContactComponent.ContactComponentImpl(this.context);
        }

        /**
         * Rejects null at once through requireNonNull, and returns this so calls can be chained
         * before build().
         */
        public Builder context(Context context) {
            Objects.requireNonNull(context);
            this.context = context;
            return this;
        }
    }

    public static final class ContactComponentImpl implements ContactComponent {
        private Provider<BlackList> bindBlackListFeatureProvider;

        private Provider<ContactAccountRepository> bindContactAccountRepositoryProvider;

        private Provider<DataBaseRepository> bindDataBaseRepositoryProvider;

        private Provider<LoggerWrapper> bindLoggerProvider;

        private Provider<BlackListImpl> blackListImplProvider;

        private final ContactComponentImpl contactComponentImpl = this;

        private Provider<ContactAccountRepositoryImpl> contactAccountRepositoryImplProvider;

        private Provider<Context> contextProvider;

        private Provider<DataBaseRepositoryImpl> dataBaseRepositoryImplProvider;

        private ContactComponentImpl(Context context) {
            initialize(context);
        }

        /**
         * Steps run in dependency order. The logger provider comes first because the account
         * repository and BlackList factories both take it. contextProvider is set before the
         * database factory reads it, and all three bind providers exist before
         * BlackListImpl_Factory receives them. Reordering would hand still-null fields to a
         * factory.
         */
        private void initialize(Context context) {
            // One cached logger is shared by the account repository and BlackListImpl, since both
            // receive this same provider.
            this.bindLoggerProvider = DoubleCheck.provider((Provider)LoggerWrapperImpl_Factory.create());
            if (context == null) {
                throw new NullPointerException("instance cannot be null");
            }
            // The same InstanceFactory serves as contextProvider and is passed to the account
            // repository factory, so both repositories see one Context.
            Factory<Context> contextInstance = InstanceFactory.create(context);
            this.contextProvider = contextInstance;
            this.contactAccountRepositoryImplProvider = ContactAccountRepositoryImpl_Factory.create(contextInstance, this.bindLoggerProvider);
            // Through this wrapper the account repository is built once, while the raw factory
            // field beside it would construct a new one on every get().
            this.bindContactAccountRepositoryProvider = DoubleCheck.provider((Provider)this.contactAccountRepositoryImplProvider);
            Provider<DataBaseRepositoryImpl> provider = DataBaseRepositoryImpl_Factory.create(this.contextProvider);
            this.dataBaseRepositoryImplProvider = provider;
            this.bindDataBaseRepositoryProvider = DoubleCheck.provider((Provider)provider);
            // BlackListImpl gets the DoubleCheck-wrapped bind providers, not the raw factories, so it
            // shares them with any other users of those bindings.
            this.blackListImplProvider = (Provider)BlackListImpl_Factory.create(this.bindLoggerProvider, this.bindContactAccountRepositoryProvider, this.bindDataBaseRepositoryProvider);
            this.bindBlackListFeatureProvider = DoubleCheck.provider((Provider)this.blackListImplProvider);
        }

        /**
         * Each call goes through bindBlackListFeatureProvider. Whether calls return one shared
         * BlackList is decided by DoubleCheck.provider.
         */
        public BlackList provideBlackList() {
            return this.bindBlackListFeatureProvider.get();
        }
    }
}
