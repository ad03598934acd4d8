/*
 * Alias of the support library FragmentActivity used as the splash activity type.
 */
package com.obravan.compat;

public class FragmentActivity extends android.support.v4.app.FragmentActivity {
}
