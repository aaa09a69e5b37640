/*
 * Models a shared album link and the options for creating one, all as Parcelable data so instances
 * can be passed through Android Bundles and Intents. SharedLinkItem describes an existing link,
 * while its nested Configuration carries the requested type, password, expiry, permission and
 * collaborators, and isValidForCreate checks the password and collaborators against the chosen
 * type.
 */
package com.evsatro.cloudikephotos.features.share.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.security.InvalidParameterException

@Parcelize
data class SharedLinkItem(
    val albumId: String,
    val type: Type? = null,
    val createdAt: String,
    val updatedAt: String,
    val expires: String? = null,
    val permission: Permission? = null,
    val collaboratorsCount: Int? = null,
    val link: String
) : Parcelable {

    enum class Type(val value: String) {
        PUBLIC("all"),
        PASSWORD_PROTECTED("password"),
        LIST_OF_USERS("collaborators"),
    }

    enum class Permission(val value: String) {
        VIEW_ONLY("read"),
        ALLOW_EDITING("write")
    }

    /**
     * Every field is optional here, so only isValidForCreate rejects unsuitable combinations.
     */
    @Parcelize
    data class Configuration(
        val type: Type? = null,
        val password: String? = null,
        val expires: String? = null,
        val permission: Permission? = null,
        val collaborators: List<Collaborator>? = null,
        val link: String? = null,
    ) : Parcelable {
        /**
         * Checks that password and collaborators fit the link type.
         * With [doThrow] set, an invalid configuration throws instead of returning false.
         */
        internal fun isValidForCreate(doThrow: Boolean = false): Boolean = when (type) {
            // Checks run in order, so a blank password such as " " with collaborators set reports
            // the password error first.
            Type.PASSWORD_PROTECTED -> when {
                password.isNullOrBlank() -> if (doThrow) {
                    throw InvalidParameterException("Password cannot be null or blank")
                } else false
                collaborators != null -> if (doThrow) {
                    throw InvalidParameterException("Collaborators should not be specified if the link type is PASSWORD_PROTECTED")
                } else false
                else -> true
            }
            // The password test is a null check, so even an empty string fails; an empty
            // collaborators list still passes.
            Type.LIST_OF_USERS -> when {
                password != null -> if (doThrow) {
                    throw InvalidParameterException("The password must not be specified if the link is of type type LIST_OF_USERS")
                } else false
                collaborators == null -> if (doThrow) throw InvalidParameterException("The list of users cannot be null if the link is of type LIST_OF_USERS")
                else false
                else -> true
            }
            else -> when {
                // This branch also handles a null type, which gets the same rules and messages as
                // PUBLIC; any non-null password, even blank, fails.
                password != null -> if (doThrow) {
                    throw InvalidParameterException("The password must not be specified if the link is of type PUBLIC")
                } else false
                collaborators != null -> if (doThrow) {
                    throw InvalidParameterException("Collaborators should not be specified if the link type is PUBLIC")
                } else false
                else -> true
            }
        }
    }

    /**
     * Both fields are required, so each invited user always carries an explicit permission.
     */
    @Parcelize
    data class Collaborator(
        val phoneOrEmail: String,
        val permission: Permission
    ) : Parcelable
}
