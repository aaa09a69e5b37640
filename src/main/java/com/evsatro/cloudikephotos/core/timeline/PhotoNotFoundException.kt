/*
 * Holds the id of the missing photo and puts it in the message.
 */
package com.evsatro.cloudikephotos.core.timeline

class PhotoNotFoundException(val photoId: String) :
    Exception("Photo item not found: '$photoId'")
