// Stand-in for the XXPermissions library's callback (not served by any registry here).
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /** Some or, when all is true, every requested permission is granted. */
    void onGranted(List<String> permissions, boolean all);

    /** Some permissions are denied; never: denied for good, Android will not ask again. */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
