// Stand-in for the XXPermissions library (not served by any registry here): asks Android for
// runtime permissions through a headless fragment and reports what the user answered.
package com.hjq.permissions;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * with() and permission() collect a context and permissions, and request() reports a full grant at
 * once when every permission is already held. Otherwise it adds a RequestFragment to the
 * FragmentActivity found by unwrapping the context. That fragment asks the system once, splits the
 * answers into granted and denied, calls the callback and removes itself.
 */
public final class XXPermissions {

    private final Context context;
    private String[] permissions = new String[0];

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    public static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!isGranted(context, permission)) return false;
        }
        return true;
    }

    /** Opens the app's page in the system settings, where permissions are switched on by hand. */
    public static void startPermissionActivity(Context context, String[] permissions) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (findActivity(context) == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void request(OnPermissionCallback callback) {
        if (isGranted(context, permissions)) {
            callback.onGranted(Arrays.asList(permissions), true);
            return;
        }
        FragmentActivity activity = findActivity(context);
        if (activity == null) throw new IllegalArgumentException("permissions are asked from an activity");
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = permissions;
        fragment.callback = callback;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
    }

    private static FragmentActivity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) return (FragmentActivity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** Asks once when added, reports the answer, then removes itself. */
    public static final class RequestFragment extends Fragment {
        private String[] permissions;
        private OnPermissionCallback callback;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] asked, int[] results) {
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            boolean never = false;
            for (int i = 0; i < asked.length; i++) {
                if (results[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(asked[i]);
                } else {
                    denied.add(asked[i]);
                    never |= !shouldShowRequestPermissionRationale(asked[i]);
                }
            }
            if (!granted.isEmpty()) callback.onGranted(granted, denied.isEmpty());
            if (!denied.isEmpty()) callback.onDenied(denied, never);
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
