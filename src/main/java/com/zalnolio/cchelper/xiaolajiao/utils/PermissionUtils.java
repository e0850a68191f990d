package com.zalnolio.cchelper.xiaolajiao.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Run-time permissions (API 23 and later).
 */
public class PermissionUtils {
    private static final int REQUEST_CODE_MULTI_PERMISSIONS = 100;

    /**
     * Told when every dangerous permission of the manifest is already granted.
     */
    public interface PermissionGrant {
        void onPermissionGranted(int requestCode);
    }

    /**
     * Asks at once for each dangerous permission that the manifest requests and that is not
     * granted yet.
     */
    public static void requestMultiPermissions(Activity activity, PermissionGrant grant) {
        PackageManager pm = activity.getPackageManager();
        List<String> missing = new ArrayList<String>();
        String[] requested;
        try {
            requested = pm.getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        for (String permission : requested == null ? new String[0] : requested) {
            try {
                PermissionInfo info = pm.getPermissionInfo(permission, 0);
                if ((info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                        == PermissionInfo.PROTECTION_DANGEROUS
                        && activity.checkSelfPermission(permission)
                                != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A permission that this system does not define cannot be asked for.
            }
        }
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[missing.size()]),
                    REQUEST_CODE_MULTI_PERMISSIONS);
        } else if (grant != null) {
            grant.onPermissionGranted(REQUEST_CODE_MULTI_PERMISSIONS);
        }
    }
}
