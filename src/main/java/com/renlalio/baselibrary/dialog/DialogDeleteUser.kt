/*
 * A dialog fragment with yes and no buttons that only pass clicks on to a listener set from
 * outside; with no listener set, neither button does anything.
 */
package com.renlalio.baselibrary.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.renlalio.baselibrary.R

/**
 * Asks whether to delete the account; the listener decides what yes and no do, and closes it.
 */
class DialogDeleteUser : DialogFragment() {

    interface DialogDeleteUserListener {
        fun yes()
        fun no()
    }

    /**
     * This is a plain field, not saved state, so a copy the system recreates starts with no
     * listener until it is set again.
     */
    private var listener: DialogDeleteUserListener? = null

    fun setZhuXiaoListener(listener: DialogDeleteUserListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_delete_user, container, false).apply {
            findViewById<Button>(R.id.yes).setOnClickListener { listener?.yes() }
            findViewById<Button>(R.id.no).setOnClickListener { listener?.no() }
        }
}
