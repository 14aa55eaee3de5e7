/*
 * Gates a caller's action behind Android permissions. When all are held the action runs at once;
 * otherwise a dialog shows the given message, and its positive button starts an XXPermissions
 * request whose callback runs the action only after a full grant, or opens the app's permission
 * settings on permanent denial.
 */
package com.renlalio.baselibrary.utils

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions

object PermissionUtils {

    fun askPermission(
        mContext:Context,
        msg:String,
        permission: Array<String>,
        method:()->Unit
    ){
        if (XXPermissions.isGranted(mContext, permission)) {
            method()
        } else {
            AlertDialog.Builder(mContext)
                .setTitle("缺少权限")
                .setMessage(msg)
                .setNegativeButton("取消") { _, _ -> }
                .setPositiveButton("去授权") { _, _ ->
                    XXPermissions.with(mContext)
                        .permission(permission)
                        .request(object : OnPermissionCallback {
                            override fun onGranted(permissions: List<String>, all: Boolean) {
                                // A partial grant (all false) leaves method uncalled, even for the
                                // permissions that were granted.
                                if (all) {
                                   method()
                                }
                            }

                            override fun onDenied(permissions: List<String>, never: Boolean) {
                                // An ordinary denial that can be asked again does nothing; the
                                // cancel button likewise just dismisses.
                                if (never) {
                                    Toast.makeText(mContext, "请手动开启权限", Toast.LENGTH_SHORT).show()
                                    // 如果是被永久拒绝就跳转到应用权限系统设置页面
                                    XXPermissions.startPermissionActivity(mContext, permission)
                                }
                            }
                        })
                }
                .show()
        }

    }
}
