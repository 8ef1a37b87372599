/*
 * A circular joystick view that reports the knob's direction and deflection to RockerListener.
 * onSizeChanged derives the centre and radii from the view size, onTouchEvent moves the knob and
 * reports it, and onDraw paints the base and the knob at the stored position.
 */
package com.caltalio.fakeLocation.joystick

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class RockerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    interface RockerListener {
        fun onMove(angle: Double, radius: Double)
    }

    var listener: RockerListener? = null

    private var cx = 0f
    private var cy = 0f
    private var outerR = 0f
    private var innerR = 0f
    private var stickX = 0f
    private var stickY = 0f

    private val outerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#AA4A90D9")
        style = Paint.Style.FILL
    }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    private val stickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FF1E88E5")
        style = Paint.Style.FILL
    }

    /**
     * For a 200 by 200 view, outerR is 90 and innerR is 31.5, and the knob starts at the centre.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        cx = w / 2f; cy = h / 2f
        outerR = min(w, h) / 2f * 0.9f
        innerR = outerR * 0.35f
        stickX = cx; stickY = cy
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawCircle(cx, cy, outerR, outerPaint)
        canvas.drawCircle(cx, cy, outerR, borderPaint)
        canvas.drawCircle(stickX, stickY, innerR, stickPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x; val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val dx = x - cx; val dy = y - cy
                val dist = sqrt(dx * dx + dy * dy)
                // The knob centre may travel only outerR minus innerR from the centre, which keeps
                // the knob inside the base; a touch farther out is projected onto that circle
                // along the same angle.
                val maxR = outerR - innerR
                if (dist <= maxR) { stickX = x; stickY = y }
                else {
                    val ang = atan2(dy, dx)
                    stickX = cx + cos(ang) * maxR
                    stickY = cy + sin(ang) * maxR
                }
                val dxS = (stickX - cx).toDouble(); val dyS = (stickY - cy).toDouble()
                // Degrees clockwise from straight up: up gives 0, right 90 and down 180, while
                // left gives -90 from atan2, which the next line turns into 270.
                var angle = Math.toDegrees(atan2(dxS, -dyS))
                if (angle < 0) angle += 360
                // Deflection as a fraction of maxR, from 0 at the centre to 1 at the limit.
                val radius = (sqrt(dxS * dxS + dyS * dyS) / maxR).coerceIn(0.0, 1.0)
                listener?.onMove(angle, radius)
                invalidate()
                return true
            }
            // Releasing snaps the knob back to the centre and reports angle 0 and radius 0.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                stickX = cx; stickY = cy
                listener?.onMove(0.0, 0.0)
                invalidate()
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
