/*
 * Holds a BaseActivity and a NotificationManager together in two public, mutable fields.
 */
package com.capacitorjs.plugins.pushnotifications;

import android.app.NotificationManager;

import app.BaseActivity;

public final class b_2 {
	public BaseActivity a;
	public NotificationManager b;
}
