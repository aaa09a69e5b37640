/*
 * Enum of three service kinds: Google, Huawei, or undefined.
 */
package com.evsatro.evsatro.tool

enum class ServiceType {
    GOOGLE_SERVICES,
    HUAWEI_SERVICES,
    UNDEFINED_SERVICES
}
