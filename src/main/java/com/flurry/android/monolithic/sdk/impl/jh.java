/*
 * Declares a subclass of jg_2 that adds nothing to it.
 */
package com.flurry.android.monolithic.sdk.impl;

public class jh extends jg_2 {
}
