/*
 * Declares an unchecked exception type with no members of its own.
 */
package com.flurry.android.monolithic.sdk.impl;

public class jg_2 extends RuntimeException {
}
