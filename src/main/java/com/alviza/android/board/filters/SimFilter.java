/*
 * Describes a contact filter for SIM-stored contacts and tests whether any exist. hasSimContacts
 * first needs WRITE_CONTACTS. When that permission is missing it returns false and registers a
 * listener that reruns the check after the grant. Otherwise it queries the contacts provider with
 * SIM_SELECTION and reports whether a row came back. isSimAccountType applies the same SIM test to
 * a single account type string held in memory.
 */
package com.alviza.android.board.filters;

import android.Manifest;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.provider.ContactsContract;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.model.BaseContactsFilter;
import com.alviza.android.permissions.BasePermissionsUtil;
import com.alviza.android.utils.GlobalUtils;
import com.alviza.android.utils.LogUtils;
import com.alviza.android.utils.Query;

public class SimFilter extends BaseContactsFilter {
    /**
     * Both selections and isSimAccountType read this array, so an entry added here changes the
     * query and the in-memory test together.
     */
    public static final String[] SIM_ACCOUNT_TYPES = {
        "vnd.sec.contact.sim",
        "com.oppo.contacts.sim", // Oppo
    };

    /**
     * The two selections are complements over link_type1, except that a NULL link_type1 matches
     * neither, since SQL's IN and NOT IN both leave NULL out.
     */
    public static final String SIM_SELECTION = "link_type1 IN " + GlobalUtils.toSqlList(SIM_ACCOUNT_TYPES);
    public static final String NON_SIM_SELECTION = "link_type1 NOT IN " + GlobalUtils.toSqlList(SIM_ACCOUNT_TYPES);

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public String getValue() {
        return "SIM";
    }

    @Override
    public String toString() {
        // Built from the same type number that getType returns and from getValue, giving "4::SIM".
        return "4::" + getValue();
    }

    /**
     * Synchronized on the class, so concurrent callers run the permission check and the query one
     * at a time.
     */
    public synchronized static boolean hasSimContacts(final boolean debug) {
		ContactsPlusBaseApplication context = ContactsPlusBaseApplication.getInstance();
		if (!BasePermissionsUtil.checkPermissions(context, new BasePermissionsUtil.PermissionGrantedListener() {

			@Override
			public void onPermissionGranted() {
				hasSimContacts(debug);
			}
		}, new String[]{Manifest.permission.WRITE_CONTACTS})) {
			return false; // false here, but the method will be executed again once permission is granted
		}
		
		LogUtils.Timing timer = new LogUtils.Timing("SimFilter");

        Cursor cur = null;
        boolean result;
        try {
            String[] columns = {ContactsContract.Contacts._ID, "link_type1"};
            cur = Query.query(context, ContactsContract.Contacts.CONTENT_URI, columns, SIM_SELECTION, null, null);
            // Only the presence of a first row matters, and a null cursor counts as no SIM
            // contacts. Any of the three caught exceptions also yields false, and the cursor is
            // closed in finally on every path.
            result = cur != null && cur.moveToFirst();
            if (debug) {
                LogUtils.warn("SimFilter isSupported: cur=" + cur);
                if (cur != null) {
                    LogUtils.logCursor(cur);
                }
            }
        } catch (SQLiteException e) {
            if (debug) {
                LogUtils.warn("SimFilter query expection", e);
            }
            result = false;
        } catch (IllegalArgumentException e) {
            if (debug) {
                LogUtils.warn("SimFilter query expection", e);
            }
            result = false;
        } catch (NullPointerException e) {
            if (debug) {
                LogUtils.warn("SimFilter query expection", e);
            }
            result = false;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        timer.finish("checking for Sim contacts");
        return result;
    }

    /**
     * Uses exact, case-sensitive comparison; a null type matches nothing and returns false.
     */
    public static boolean isSimAccountType(String type) {
        for (String simType : SIM_ACCOUNT_TYPES) {
            if (simType.equals(type)) return true;
        }

        return false;
    }
}
