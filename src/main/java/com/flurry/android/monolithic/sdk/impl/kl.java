/*
 * Declares an empty subclass of jg_2, caught wherever jg_2 is.
 */
package com.flurry.android.monolithic.sdk.impl;

public class kl extends jg_2 {
}
