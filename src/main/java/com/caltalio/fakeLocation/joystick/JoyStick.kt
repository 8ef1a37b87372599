/*
 * A floating joystick panel drawn over other apps, with a RockerView for direction, a drag handle
 * that moves the window, map and close buttons, and three speed presets. ensureView inflates the
 * layout and wires every view: rocker moves are forwarded unchanged to JoyStickListener, and
 * preset taps go through setSpeedHighlight, which stores currentSpeed, recolours the buttons and
 * reports the speed. hide detaches the window and drops every view reference, so each later show
 * inflates a fresh layout. params is shared by show and the drag handle, so the window keeps its
 * dragged position across hide and show.
 */
package com.caltalio.fakeLocation.joystick

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.caltalio.fakeLocation.R
import com.caltalio.fakeLocation.utils.SpeedSettings

class JoyStick(private val context: Context) {

    companion object { private const val TAG = "JoyStick" }

    interface JoyStickListener {
        fun onMove(angle: Double, radius: Double)
        fun onSpeedChange(speed: Double)
        fun onOpenMap()
        fun onHide()
    }

    var listener: JoyStickListener? = null

    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var container: ViewGroup? = null
    private var rocker: RockerView? = null
    private var btnMove: TextView? = null
    private var btnWalk: TextView? = null
    private var btnRun: TextView? = null
    private var btnBike: TextView? = null

    /**
     * TOP|START gravity makes x and y offsets from the screen's top-left corner, so the panel
     * starts 60 px right and 900 px down; the drag handle edits these same two fields.
     */
    private val params = WindowManager.LayoutParams().apply {
        type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        format = PixelFormat.RGBA_8888
        flags = (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        gravity = Gravity.TOP or Gravity.START
        width = WindowManager.LayoutParams.WRAP_CONTENT
        height = WindowManager.LayoutParams.WRAP_CONTENT
        x = 60
        y = 900
    }

    private fun ensureView(): ViewGroup {
        container?.let { return it }

        val root = LayoutInflater.from(context)
            .inflate(R.layout.joystick_floating, null) as ViewGroup

        rocker = root.findViewById(R.id.rocker)
        rocker?.listener = object : RockerView.RockerListener {
            override fun onMove(angle: Double, radius: Double) {
                listener?.onMove(angle, radius)
            }
        }

        btnMove = root.findViewById(R.id.btn_move)
        btnMove?.let { setupDragHandle(it) }

        root.findViewById<TextView>(R.id.btn_close).setOnClickListener {
            listener?.onHide()
        }
        root.findViewById<TextView>(R.id.btn_map).setOnClickListener { listener?.onOpenMap() }

        btnWalk = root.findViewById(R.id.btn_walk)
        btnRun = root.findViewById(R.id.btn_run)
        btnBike = root.findViewById(R.id.btn_bike)

        btnWalk?.setOnClickListener { setSpeedHighlight("walk") }
        btnRun?.setOnClickListener { setSpeedHighlight("run") }
        btnBike?.setOnClickListener { setSpeedHighlight("bike") }

        // This runs on every inflation, so each show after a hide resets the highlight to run and
        // calls onSpeedChange with the run speed.
        setSpeedHighlight("run")

        container = root
        return root
    }

    /**
     * Moves the window by how far the finger has travelled in screen coordinates since
     * ACTION_DOWN: with params.x at 60, a press at rawX 500 moved to rawX 540 sets params.x to
     * 100. The start values live in this closure, one set per handle.
     */
    private fun setupDragHandle(view: View) {
        var startX = 0f
        var startY = 0f
        var startParamX = 0
        var startParamY = 0

        view.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startParamX = params.x; startParamY = params.y
                    startX = event.rawX; startY = event.rawY
                    // Dimming marks the handle as held until ACTION_UP or ACTION_CANCEL restores
                    // full opacity.
                    view.alpha = 0.6f
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = (event.rawX - startX).toInt()
                    val dy = (event.rawY - startY).toInt()
                    params.x = startParamX + dx
                    params.y = startParamY + dy
                    // A failed layout update during a drag is ignored, leaving the window where it
                    // was.
                    try {
                        container?.let { c ->
                            windowManager.updateViewLayout(c, params)
                        }
                    } catch (_: Exception) {}
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    view.alpha = 1.0f
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Starts at 3.6 but is replaced by the run preset as soon as the view is inflated.
     */
    private var currentSpeed: Double = 3.6

    /**
     * Public so the labels can be redrawn after SpeedSettings changes. A button is highlighted
     * when its preset lies within 0.01 of currentSpeed, so two equal presets are highlighted
     * together.
     */
    fun refreshSpeedLabels() {
        btnWalk?.text = String.format("走\n%.1f", SpeedSettings.walkSpeed)
        btnRun?.text = String.format("跑\n%.1f", SpeedSettings.runSpeed)
        btnBike?.text = String.format("骑\n%.1f", SpeedSettings.bikeSpeed)
        listOf(btnWalk to SpeedSettings.walkSpeed,
               btnRun to SpeedSettings.runSpeed,
               btnBike to SpeedSettings.bikeSpeed).forEach { (v, s) ->
            v?.setBackgroundColor(Color.parseColor(
                if (Math.abs(currentSpeed - s) < 0.01) "#FF1E88E5" else "#CC4A90D9"
            ))
        }
    }

    private fun setSpeedHighlight(type: String) {
        // Any unknown type falls back to the run speed.
        val speed = when (type) {
            "walk" -> SpeedSettings.walkSpeed
            "run" -> SpeedSettings.runSpeed
            "bike" -> SpeedSettings.bikeSpeed
            else -> SpeedSettings.runSpeed
        }
        currentSpeed = speed
        refreshSpeedLabels()
        listener?.onSpeedChange(speed)
    }

    fun show() {
        try {
            val root = ensureView()
            if (root.parent == null) {
                windowManager.addView(root, params)
                Log.d(TAG, "悬浮窗已添加")
            }
        } catch (e: Exception) { Log.e(TAG, "悬浮窗添加失败", e) }
    }

    fun hide() {
        try {
            container?.let {
                if (it.parent != null) {
                    windowManager.removeViewImmediate(it)
                    Log.d(TAG, "悬浮窗已移除")
                }
            }
        } catch (e: Exception) { Log.e(TAG, "悬浮窗移除失败", e) }
        // The references are cleared even when removal throws.
        container = null
        rocker = null
        btnMove = null
        btnWalk = null
        btnRun = null
        btnBike = null
    }

    /**
     * After hide, container is null, so this returns false until the next show attaches a new
     * view.
     */
    fun isVisible(): Boolean = container?.parent != null

    fun destroy() = hide()
}
