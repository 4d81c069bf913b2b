/*
 * Receives results routed back from the activity. a passes a stored Uri to a ValueCallback. The
 * kind 0 path of onActivityResult records denied permissions in the PluginPermStates preferences
 * and drops granted ones. It then requires every permission in the result to be declared in the
 * manifest, and only then invokes a stored Method with the holder and the matching saved call.
 */
package com.getcapacitor;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import activityresult.LocationEnableRequest;
import activityresult.ResultListener;
import app.BaseActivity;
import permissions.PermissionChecker;

/**
 * The field kind selects the behaviour of onActivityResult. 0 handles a permission result; any other
 * value passes a LocationEnableRequest to c0_2.a.
 */
public final class ActivityResultListener implements ResultListener, m_2 {
	public final int kind;
	public final Object target;
	public final Object extra;

	public ActivityResultListener(int kind, Object target, Object extra) {
		this.kind = kind;
		this.target = target;
		this.extra = extra;
	}

	/**
	 * The stored Uri is delivered only on RESULT_OK; any other result code delivers null. This
	 * path ignores kind.
	 */
	@Override public void a(LocationEnableRequest result) {
		final Uri fileUri = (Uri) target;
		final ValueCallback callback = (ValueCallback) extra;

		callback.onReceiveValue(result.resultCode == Activity.RESULT_OK ? new Uri[] {fileUri} : null);
	}

	@Override
	public void onActivityResult(Object result) {
		if (kind == 0) {
			c0_2 bridgeHolder = (c0_2) target;
			Method callback = (Method) extra;
			Map permissionResults = (Map) result;
			e_2 bridge = bridgeHolder.bridge;
			String callbackId = bridgeHolder.handle.d;

			// bridge.x maps the id to a LinkedList, and poll removes its head, so each result
			// consumes one entry; a missing or empty list leaves callbackId2 null.
			LinkedList callbackIds = (LinkedList) bridge.x.get(callbackId);
			String callbackId2 = callbackIds != null ? (String) callbackIds.poll() : null;

			// savedCall is null when no entry was polled or when bridge.w has none for it; the
			// rejection below checks for null, while the reflective call passes it as is.
			d0_2 savedCall = callbackId2 == null ? null : (d0_2) bridge.w.get(callbackId2);

			boolean hasDefinedPermissions = false;
			BaseActivity activity = bridgeHolder.bridge.b;
			SharedPreferences prefs = activity.getSharedPreferences("PluginPermStates", Activity.MODE_PRIVATE);

			// Remember the state of every denied permission, forget granted ones
			for (Map.Entry entry : (Set<Map.Entry>) permissionResults.entrySet()) {
				String permission = (String) entry.getKey();
				// The remove is issued only when a value is stored, so granting an untracked
				// permission writes nothing.
				if ((Boolean) entry.getValue()) {
					String storedState = prefs.getString(permission, null);
					if (storedState != null) {
						SharedPreferences.Editor edit = prefs.edit();
						edit.remove(permission);
						edit.apply();
					}
				} else {
					SharedPreferences.Editor edit = prefs.edit();
					// The notification permission only exists from API 33 on
					boolean showRationale;
					// Below API 33 a denied POST_NOTIFICATIONS is stored as plain denied without
					// asking the activity.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && TextUtils.equals(Manifest.permission.POST_NOTIFICATIONS, permission)) {
						showRationale = false;
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
						showRationale = activity.shouldShowRequestPermissionRationale(permission);
					} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.S) {
						// On API 31 only, PackageManager's method is looked up by reflection, and
						// any of the three reflection failures falls back to the activity's own
						// answer.
						try {
							showRationale = (Boolean) PackageManager.class.getMethod("shouldShowRequestPermissionRationale", new Class[] {String.class})
								.invoke(activity.getApplication().getPackageManager(), permission);
						} catch (NoSuchMethodException localNoSuchMethodException) {
							showRationale = activity.shouldShowRequestPermissionRationale(permission);
						} catch (InvocationTargetException localInvocationTargetException) {
							showRationale = activity.shouldShowRequestPermissionRationale(permission);
						} catch (IllegalAccessException localIllegalAccessException) {
							showRationale = activity.shouldShowRequestPermissionRationale(permission);
						}
					} else {
						showRationale = activity.shouldShowRequestPermissionRationale(permission);
					}
					if (showRationale) {
						edit.putString(permission, "prompt-with-rationale");
					} else {
						edit.putString(permission, "denied");
					}
					edit.apply();
				}
			}

			String[] permissions = (String[]) permissionResults.keySet().toArray(new String[0]);
			// Make sure all the permissions we want are present in the AndroidManifest
			boolean hasAllPermissions = true;
			// Stops at the first undeclared permission; getUndeclared then gathers the full list
			// for the message.
			for (String permission : permissions) {
				if (!PermissionChecker.isDeclared(activity, permission)) {
					hasAllPermissions = false;
					break;
				}
			}

			if (!hasAllPermissions) {
				// The header ends with a newline and each name appends its own, so the message
				// also ends in a newline.
				StringBuilder builder = new StringBuilder("Missing the following permissions in AndroidManifest.xml:\n");
				String[] missing = PermissionChecker.getUndeclared(activity, permissions);
				for (String permission : missing) {
					builder.append(permission + "\n");
				}

				// Rejects the call, if one is stored, with each undeclared permission on its own
				// line, and the callback is not invoked.
				if (savedCall != null) savedCall.h(builder.toString(), null, null, null);
			} else {
				hasDefinedPermissions = true;
			}

			if (hasDefinedPermissions) {
				try {
					// setAccessible allows a non-public Method, which runs with the holder as
					// receiver and savedCall as its one argument; its failures are only printed,
					// so onActivityResult returns normally.
					callback.setAccessible(true);
					callback.invoke(bridgeHolder, savedCall);
				} catch (IllegalAccessException ex) {
					ex.printStackTrace();
				} catch (InvocationTargetException ex) {
					ex.printStackTrace();
					// Method threw an exception itself
				}
			}
		} else {
			// Any non-zero kind hands target, extra and the result, cast to LocationEnableRequest,
			// to the static c0_2.a.
			c0_2.a((c0_2) target, (Method) extra, (LocationEnableRequest) result);
		}
	}
}
