/*
 * IOException signalling forbidden network use in roaming; the Int constructor sets a fixed
 * message.
 */
package com.evsatro.cloudikecommon.exceptions

import java.io.IOException

class DeviceInRoamingException : IOException {
    constructor() : super()
    constructor(code: Int) : super("Using the network in roaming is prohibited!")
}
