/*
 * Three kinds of media event: opening, viewing and sending.
 */
package com.evsatro.cloudikephotos.core.timeline

enum class MediaEventType{
    OPEN, VIEW, SEND
}
