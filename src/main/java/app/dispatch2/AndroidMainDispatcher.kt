/*
 * Declares an abstract type that extends i1_2 and implements h0_2, adding no members.
 */
package app.dispatch2

import kotlinx.coroutines.h0_2
import kotlinx.coroutines.i1_2

abstract class AndroidMainDispatcher: i1_2(), h0_2
