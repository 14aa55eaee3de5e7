/*
 * Runs an action only after runtime permissions are held, using the XXPermissions library. If
 * every permission is already granted, askPermission invokes the callback at once. Otherwise it
 * asks for confirmation in a dialog, then shows a PermissionPopDialog with the same message while
 * the request runs. The callback fires only when all requested permissions are granted.
 */
package com.renlalio.baselibrary.utils.permission

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions

object PermissionUtils {

    /**
     * 缺少权限提示用户前往授权
     * @param mContext 上下文对象
     * @param msg 提示名
     * @param permission 权限名
     * @param method 权限获取成功后的方法
     */
    fun askPermission(
        mContext: Context,
        msg: String,
        permission: Array<String>,
        method: () -> Unit
    ) {
        // isGranted is checked against the whole array, so one missing permission is enough to
        // show the dialog.
        if (XXPermissions.isGranted(mContext, permission)) {
            method.invoke()
        } else {
            // Choosing cancel only closes the dialog, and the action is not run.
            AlertDialog.Builder(mContext)
                .setTitle("缺少权限")
                .setMessage(msg)
                .setNegativeButton("取消") { _, _ -> }
                .setPositiveButton("去授权") { _, _ ->
                    val dialog = PermissionPopDialog(mContext).apply {
                        // This popup stays visible during the system prompt and is dismissed in
                        // both result callbacks.
                        setMsg(msg).show()
                    }
                    XXPermissions.with(mContext).permission(permission).request(object : OnPermissionCallback {
                        override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                            if (dialog.isShowing) dialog.dismiss()
                            // A partial grant (all is false) closes the popup without running the
                            // action.
                            if (all) method.invoke()
                        }

                        override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                            if (dialog.isShowing) dialog.dismiss()
                            // When never is true, the permission is permanently denied, so the
                            // user is sent to the settings screen. Any other denial is silent.
                            if (never) {
                                Toast.makeText(mContext, "请手动开启权限", Toast.LENGTH_SHORT).show()
                                // 跳转到应用设置界面
                                XXPermissions.startPermissionActivity(mContext, permission)
                            }
                        }
                    })
                }.show()
        }
    }

}
