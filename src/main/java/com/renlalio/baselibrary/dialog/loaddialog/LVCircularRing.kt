/*
 * Draws a translucent full ring with a 100-degree white arc on top; an animator turns the arc's
 * start angle once a second until it is stopped.
 */
package com.renlalio.baselibrary.dialog.loaddialog

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * The loading ring: a grey circle with an arc that turns while animating.
 */
class LVCircularRing @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f * resources.displayMetrics.density
    }
    private val bounds = RectF()
    private var angle = 0f
    private var animator: ValueAnimator? = null

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The stroke is centred on the oval's edge, so insetting by half its width keeps it inside
        // the view; at density 2 the 6 dp stroke is 12 px and the inset is 6 px.
        val inset = paint.strokeWidth / 2
        bounds.set(inset, inset, width - inset, height - inset)
        paint.color = Color.argb(100, 255, 255, 255)
        canvas.drawArc(bounds, 0f, 360f, false, paint)
        paint.color = Color.WHITE
        canvas.drawArc(bounds, angle, 100f, false, paint)
    }

    fun startAnim() {
        // Any earlier animator is cancelled first, so two never drive the angle at once.
        stopAnim()
        animator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 1000
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                angle = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    fun stopAnim() {
        // The angle is kept, so the arc rests at its last position.
        animator?.cancel()
        animator = null
    }
}
