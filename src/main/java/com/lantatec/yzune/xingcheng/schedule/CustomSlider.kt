/*
 * A horizontal slider view draws a rounded track, a filled part sized by progress over
 * maxProgress, and a narrow thumb centred on the right edge of the fill. Touch input drives it. A
 * press starts a drag and maps the touch x position along the track to a progress value, moves
 * keep updating that value, and release or cancel ends the drag. onProgressChanged fires for each
 * new value during the drag, while onProgressConfirmed fires once when the drag ends. The height
 * is fixed at the thumb height plus vertical padding, and the width is whatever size the parent
 * offers.
 */
package com.lantatec.yzune.xingcheng.schedule

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

class CustomSlider(ctx: Context, private val density: Float) : View(ctx) {

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFF0F2F5.toInt()
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF4E66B6.toInt()
    }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF4E66B6.toInt()
    }

    /**
     * Assigning maxProgress or progress directly does not call invalidate, so the view redraws
     * only when something else triggers it or a touch changes the value.
     */
    var maxProgress: Int = 20
    var progress: Int = 1
    var onProgressChanged: ((Int) -> Unit)? = null
    var onProgressConfirmed: ((Int) -> Unit)? = null

    private val trackHeight = 20f * density
    private val thumbWidth = 8f * density
    private val thumbHeight = 30f * density
    private val cornerRadius = 10f * density
    private val thumbRadius = 4f * density
    private var isDragging = false

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = thumbHeight.toInt() + paddingTop + paddingBottom
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        val trackLeft = paddingLeft.toFloat()
        val trackRight = (width - paddingRight).toFloat()
        val trackTop = (height - trackHeight) / 2f
        val trackBottom = trackTop + trackHeight

        // Track background
        canvas.drawRoundRect(RectF(trackLeft, trackTop, trackRight, trackBottom), cornerRadius, cornerRadius, trackPaint)

        // Filled portion
        val fraction = if (maxProgress > 0) progress.toFloat() / maxProgress else 0f
        val fillRight = trackLeft + (trackRight - trackLeft) * fraction
        // Because the thumb is centred on fillRight, half of it overhangs the track at the lowest
        // and highest positions.
        val thumbLeft = fillRight - thumbWidth / 2f

        // When the fraction is zero, fillRight equals trackLeft, so no fill is drawn.
        if (fillRight > trackLeft) {
            canvas.drawRoundRect(RectF(trackLeft, trackTop, fillRight, trackBottom), cornerRadius, cornerRadius, fillPaint)
        }

        // Thumb
        val thumbTop = (height - thumbHeight) / 2f
        canvas.drawRoundRect(
            RectF(thumbLeft, thumbTop, thumbLeft + thumbWidth, thumbTop + thumbHeight),
            thumbRadius, thumbRadius, thumbPaint
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isDragging = true
                updateProgressFromTouch(event.x)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (isDragging) {
                    updateProgressFromTouch(event.x)
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isDragging) {
                    isDragging = false
                    onProgressConfirmed?.invoke(progress)
                    return true
                }
            }
        }
        // Any event not handled above goes to the default View handling, such as a move or up
        // event when no drag was started.
        return super.onTouchEvent(event)
    }

    private fun updateProgressFromTouch(x: Float) {
        val trackLeft = paddingLeft.toFloat()
        val trackRight = (width - paddingRight).toFloat()
        val trackWidth = trackRight - trackLeft
        if (trackWidth <= 0) return

        val fraction = ((x - trackLeft) / trackWidth).coerceIn(0f, 1f)
        // Truncation followed by the lower bound of 1 means a drag can never reach zero. With
        // maxProgress 20, a touch at 3 percent of the track gives 0.6, which truncates to 0 and is
        // raised to 1.
        val newProgress = (fraction * maxProgress).toInt().coerceIn(1, maxProgress)

        if (newProgress != progress) {
            progress = newProgress
            onProgressChanged?.invoke(progress)
            invalidate()
        }
    }
}
