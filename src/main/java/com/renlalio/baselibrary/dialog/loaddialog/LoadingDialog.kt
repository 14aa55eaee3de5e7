/*
 * Shows a full-screen, custom-styled Dialog with an animated ring and a message while work is
 * running. Callers chain setTitleText and setCancelable, then call show(), which inflates a fresh
 * layout and builds a new Dialog on every call, so setter changes only take effect at the next
 * show(). The dialog, the ring view and the isShowing flag are shared by show(), the cancel
 * listener and dismiss(), which stops the animation and drops the dialog.
 */
package com.renlalio.baselibrary.dialog.loaddialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.renlalio.baselibrary.R

class LoadingDialog(private val context: Context) {
    /**
     * Replaced on every show() and set to null by dismiss(); a cancel by back key or outside touch
     * leaves the reference set.
     */
    private var mLoadingDialog: Dialog? = null//加载弹窗
    private var mLoadingView: LVCircularRing? = null
    /**
     * show() sets this flag; dismiss(), the back key and an outside touch clear it.
     */
    private var isShowing :Boolean = false//是否展示
    fun isShowing() :Boolean{
        return isShowing
    }
    /**
     * Text shown when setTitleText has not been called.
     */
    private var msg = "加载中..."
    private var cancelable = true

    /**
     * 加载提示文字
     */
    fun setTitleText(msg: String): LoadingDialog {
        this.msg = msg
        return this
    }

    /**
     * 加载提示文字
     */
    fun setTitleText(msg: Int): LoadingDialog {
        // Resolves the resource id to text right away, so msg keeps that string even if the
        // resources change later.
        this.msg = context.resources.getString(msg)
        return this
    }

    /**
     * 后退或者点击外面是否可以关闭
     */
    fun setCancelable(cancelable: Boolean): LoadingDialog {
        this.cancelable = cancelable
        return this
    }

    /**
     * 设置加载框的展示
     */
    fun show() {
        val mLoadingDialogLayout = View.inflate(context, R.layout.dialog_loading, null)
        val dialogView = mLoadingDialogLayout.findViewById<LinearLayout>(R.id.dialog_view)
        // Kept so the cancel listener and dismiss() can stop this ring's animation.
        mLoadingView = mLoadingDialogLayout.findViewById(R.id.lvcr_loading)
        val loadingText = mLoadingDialogLayout.findViewById<TextView>(R.id.loading_text)
        loadingText.text = msg
        // 创建自定义样式的Dialog
        mLoadingDialog = Dialog(context, R.style.loadingDialog)
        // setCancelable governs the back key and the next line governs outside touches; both
        // follow the one cancelable flag.
        mLoadingDialog?.setCancelable(cancelable)// 点击加载框以外的区域
        mLoadingDialog?.setCanceledOnTouchOutside(cancelable)
        // A cancel closes the Dialog itself, so only the animation and the flag are reset here.
        mLoadingDialog?.setOnCancelListener {
            mLoadingView?.stopAnim()
            isShowing = false
        }
        mLoadingDialog?.setContentView(//将加载框布局填充进去
            dialogView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT
            )
        )
        mLoadingDialog?.show()
        // The animation starts only after the dialog has been shown.
        mLoadingView?.startAnim()
        isShowing = true
    }

    /**
     * 取消加载框的展示、正常情况下，必须进行此操作。
     */
    fun dismiss() {
            // The guard turns repeated calls into no-ops; after a cancel isShowing is already
            // false, so the stored dialog is left untouched here.
            if (mLoadingDialog!=null && isShowing){
                mLoadingView?.stopAnim()
                mLoadingDialog?.dismiss()
                mLoadingDialog = null
                isShowing = false
            }
    }
}
