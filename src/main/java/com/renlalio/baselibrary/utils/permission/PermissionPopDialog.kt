package com.renlalio.baselibrary.utils.permission

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import com.renlalio.baselibrary.R

/**
 * Says at the top of the screen why a permission is asked for, while Android's prompt is up.
 */
class PermissionPopDialog(context: Context) : Dialog(context, R.style.MyDialog) {
    init {
        setContentView(R.layout.dialog_permission_pop)
        window?.attributes = window?.attributes?.apply {
            width = WindowManager.LayoutParams.MATCH_PARENT
            gravity = Gravity.TOP
        }
    }

    fun setMsg(msg: String) = apply { findViewById<TextView>(R.id.permission_msg).text = msg }
}
