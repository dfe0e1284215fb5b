/*
 * Draws a single-colour speech bubble: a rounded rectangle with a triangular pointer centred under
 * its bottom edge, tip touching the bottom of the bounds. Each draw rebuilds one reused Path from
 * the current bounds, so a size change needs no extra call, while alpha and colour filter go
 * straight to the shared Paint.
 */
package com.almevia.android.ads.internal.rendering.util

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable

// 气泡背景 drawable
class BubbleDrawable(
    private val bgColor: Int,
    private val radius: Float,
    private val triangleWidth: Float,
    private val triangleHeight: Float
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = bgColor
    }

    /**
     * Kept between draws and reset at the start of each one, so shapes never pile up.
     */
    private val path = Path()

    override fun draw(canvas: Canvas) {
        path.reset()
        val w = bounds.width().toFloat()
        val h = bounds.height().toFloat()
        // The pointer takes its height off the body: with height 100 and triangleHeight 12 the
        // body ends at 88 and the tip sits at 100.
        val bodyH = h - triangleHeight

        // 主体圆角矩形
        path.addRoundRect(RectF(0f, 0f, w, bodyH), radius, radius, Path.Direction.CW)

        // 尖叉
        val cx = w / 2
        path.moveTo(cx - triangleWidth / 2, bodyH)
        path.lineTo(cx, h)
        path.lineTo(cx + triangleWidth / 2, bodyH)
        path.close()

        canvas.drawPath(path, paint)
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
}
