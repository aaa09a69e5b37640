/*
 * Declares a subclass of qw with no members of its own.
 */
package com.flurry.android.monolithic.sdk.impl;

public class xe_2 extends qw {
}
