/*
 * Groups related runtime permissions into enum constants, decides which of each group's
 * permissions are actually checked on the current device, and reports users' allow or deny answers
 * to analytics. The constructor fixes both the comma-joined text and the checked list once per
 * constant. getMissingPermissions and getPermissions therefore work on the same device-dependent
 * list.
 */
package com.alviza.android.permissions;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.utils.analytics.Analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum PermissionGroup {

	CONTACTS(
            Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.GET_ACCOUNTS),
	PHONE(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
			Manifest.permission.READ_CALL_LOG,
			Manifest.permission.WRITE_CALL_LOG),
	SMS(
			Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
			Manifest.permission.READ_SMS,
			Manifest.permission.RECEIVE_MMS),
	STORAGE(
			Manifest.permission.WRITE_EXTERNAL_STORAGE),
	DRAW_OVERLAYS(
			"DrawOverlays");

	/**
	 * Per-constant flags that limit reporting, outside the matched brand, to one allow event and
	 * one deny event for each group for as long as the enum class stays loaded.
	 */
	private boolean allowReported = false;
    private boolean denyReported = false;

	public final String permissionsString;
	private List<String> permissions;

	PermissionGroup(String... permissions) {
		List<String> list = Arrays.asList(permissions);
		String listString = list.toString();
		// Strips the brackets and spaces from the list text, e.g. CONTACTS becomes
		// "android.permission.READ_CONTACTS,android.permission.WRITE_CONTACTS,android.permission.GET_ACCOUNTS".
		permissionsString = listString.substring(1, listString.length() - 1).replaceAll(" ", "");
		// Only devices whose brand matches this string check every permission in the group;
		// elsewhere just the first one is checked, e.g. PHONE then checks only READ_PHONE_STATE.
		this.permissions = Build.BRAND.equalsIgnoreCase("xiaomi") ? list : Collections.singletonList(list.get(0));
	}

	public List<String> getMissingPermissions(Context context, BasePermissionsUtil.PermissionGrantedListener listener) {
		List<String> missing = new ArrayList<>();
		for (String permission : permissions) {
			// Each permission is checked on its own, so the result names exactly the ones not
			// granted, in group order; an empty list means every checked permission is granted.
			if (!BasePermissionsUtil.checkPermissions(context, listener, new String[]{permission})) {
                missing.add(permission);
            }
		}
		return missing;
    }

	/**
	 * On the matched brand every call is reported under the caller's name; elsewhere the
	 * constant's own name is used and only the first allow and first deny are sent.
	 */
	public void reportRequest(String name, boolean allow, String source) {
		if (Build.BRAND.equalsIgnoreCase("xiaomi")) {
			Analytics.createEventParams(ContactsPlusBaseApplication.getInstance(), "Permissions", "Users", name + " permission request")
                    .setSource(source)
                    .addParam("state", allow ? "allow" : "deny");
        } else if (allow && !allowReported) {
			Analytics.createEventParams(ContactsPlusBaseApplication.getInstance(), "Permissions", "Users", name() + " permission request")
                    .setSource(source)
                    .addParam("state", "allow");
			allowReported = true;
		} else if (!allow && !denyReported) {
			Analytics.createEventParams(ContactsPlusBaseApplication.getInstance(), "Permissions", "Users", name() + " permission request")
                    .setSource(source)
                    .addParam("state", "deny");
			denyReported = true;
		}
	}

	public List<String> getPermissions() {
		return permissions;
	}
}
