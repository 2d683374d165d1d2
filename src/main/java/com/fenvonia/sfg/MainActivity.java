/*
 * The app's activity; all of its behavior comes unchanged from WebAppActivity.
 */
package com.fenvonia.sfg;

import com.webapp.android.WebAppActivity;

public class MainActivity extends WebAppActivity {
}
