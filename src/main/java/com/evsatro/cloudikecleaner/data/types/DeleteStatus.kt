/*
 * Lists the possible outcomes of deleting a single file item.
 */
package com.evsatro.cloudikecleaner.data.types

enum class DeleteStatus {
    SUCCESS,
    NOT_EXIST,
    ERROR,
    UNKNOWN,
}
