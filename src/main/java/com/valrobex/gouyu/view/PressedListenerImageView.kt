/*
 * Darkens its drawable while pressed and restores it on release. Each pressed-state change is also
 * reported to onPressedListener. setPressed calls the listener first and then updateView, which
 * swaps the drawable's colour filter.
 */
package com.valrobex.gouyu.view

import android.content.Context
import android.graphics.ColorMatrixColorFilter
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

class PressedListenerImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        // Makes the view clickable so it receives pressed-state changes
        setOnClickListener { }
    }

    /**
     * Read as a ColorMatrix, this subtracts 50 from red, green and blue and leaves alpha
     * unchanged. BG_NOT_PRESSED is the identity matrix.
     */
    val BG_PRESSED = floatArrayOf(
        1f, 0f, 0f, 0f, -50f, 0f, 1f, 0f, 0f, -50f,
        0f, 0f, 1f, 0f, -50f, 0f, 0f, 0f, 1f, 0f
    )
    val BG_NOT_PRESSED = floatArrayOf(
        1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f,
        0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f
    )

    /**
     * Gets the view and its new pressed state on every setPressed call, including repeated calls
     * with the same value.
     */
    public var onPressedListener: ((View, Boolean) -> Unit)? = null

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        onPressedListener?.invoke(this, pressed)
        updateView(pressed)
    }

    /**
     * Without a drawable there is nothing to tint.
     */
    private fun updateView(pressed: Boolean) {
        if (pressed) {
            drawable?.colorFilter = ColorMatrixColorFilter(BG_PRESSED)
        } else {
            drawable?.colorFilter = ColorMatrixColorFilter(BG_NOT_PRESSED)
        }
    }
}
