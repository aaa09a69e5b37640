/*
 * Dagger component in ContactScope that is built with an Android Context and exposes BlackList.
 * create() is the entry point, and it builds the component through the generated
 * DaggerContactComponent builder.
 */
package com.evsatro.cloudikecontacts.di.component

import android.content.Context
import com.evsatro.cloudikecontacts.core.blacklist.BlackList
import com.evsatro.cloudikecontacts.di.ContactScope
import dagger.BindsInstance
import dagger.Component

@Component
@ContactScope
interface ContactComponent {

    @Component.Builder
    interface Builder {
        @BindsInstance
        fun context(context: Context): Builder

        fun build(): ContactComponent
    }

    companion object {
        fun create(context: Context): ContactComponent {
            return DaggerContactComponent.builder().context(context).build()
        }
    }

    fun provideBlackList(): BlackList
}
