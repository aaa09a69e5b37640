package util

import com.evsatro.cloudikephotos.core.data.PhotoDatabase

/**
 * Runs [transform] on consecutive chunks of at most PhotoDatabase.SQL_TRANSACTION_ARGUMENT_LIMIT
 * elements, so each DAO call stays within SQLite's bound-argument limit, and returns the chunk
 * results in order. An empty list gives an empty result.
 */
fun <T, R> List<T>.mapInChunks(transform: (List<T>) -> R): List<R> =
    chunked(PhotoDatabase.SQL_TRANSACTION_ARGUMENT_LIMIT).map(transform)

/** Sum of the per-chunk counts. */
fun List<Int>.sumAll(): Int = sum()

/** The per-chunk lists joined into one, in order. */
fun <T> List<List<T>>.flattenLists(): List<T> = flatten()
