/*
 * A suspend contract that checks one Content value and returns a Result.
 */
package com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors

interface Inspector<Content, Result> {
    suspend fun validate(content: Content): Result
}
