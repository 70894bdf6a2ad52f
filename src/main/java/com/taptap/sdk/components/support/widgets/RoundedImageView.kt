/*
 * Draws the image through a rounded-rectangle clip and then, optionally, a stroked outline of the
 * same shape. The constructor reads the radii, border width and colour once from styled
 * attributes. onDraw rebuilds the path on every draw from the current size and corner type,
 * reusing one Path and one RectF instead of making new ones each frame.
 */
package com.taptap.sdk.components.support.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageView
import com.taptap.sdk.relation.lite.R

/**
 * An ImageView clipped to rounded corners. The corner type picks which corners are rounded:
 * CORNER_TYPE_ALL (the default), CORNER_TYPE_TOP or CORNER_TYPE_BOTTOM. Each corner's radius is
 * its own attribute if set, else cornerRadius, else 12dp. A border is drawn when borderWidth > 0.
 */
class RoundedImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ImageView(context, attrs, defStyleAttr) {

    companion object {
        const val CORNER_TYPE_ALL = 1
        const val CORNER_TYPE_TOP = 2
        const val CORNER_TYPE_BOTTOM = 3

        private const val DEFAULT_RADIUS_DP = 12f
    }

    /**
     * Not read from attributes; only setCornerType changes it, and any value other than TOP or
     * BOTTOM rounds all four corners.
     */
    private var cornerType = CORNER_TYPE_ALL
    private val topLeftRadius: Float
    private val topRightRadius: Float
    private val bottomRightRadius: Float
    private val bottomLeftRadius: Float
    private val borderWidth: Float
    /**
     * Declared above the init block because Kotlin runs initializers in order, and init sets this
     * paint's colour and width.
     */
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val clipPath = Path()
    private val bounds = RectF()

    init {
        // 12dp in pixels for this display, for example 36px at a density of 3.
        val defaultRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, DEFAULT_RADIUS_DP, resources.displayMetrics
        )
        val a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyleAttr, 0)
        // Fallback chain: a corner's own attribute wins, else cornerRadius, else the 12dp default.
        val radius = a.getDimension(R.styleable.RoundedImageView_cornerRadius, defaultRadius)
        topLeftRadius = a.getDimension(R.styleable.RoundedImageView_topLeftRadius, radius)
        topRightRadius = a.getDimension(R.styleable.RoundedImageView_topRightRadius, radius)
        bottomRightRadius = a.getDimension(R.styleable.RoundedImageView_bottomRightRadius, radius)
        bottomLeftRadius = a.getDimension(R.styleable.RoundedImageView_bottomLeftRadius, radius)
        // Defaults to zero, which turns the border off in onDraw.
        borderWidth = a.getDimension(R.styleable.RoundedImageView_borderWidth, 0f)
        // Defaults to transparent, so a border width set without a colour draws an invisible
        // stroke.
        borderPaint.color = a.getColor(R.styleable.RoundedImageView_borderColor, Color.TRANSPARENT)
        borderPaint.strokeWidth = borderWidth
        // The TypedArray must not be used after recycle, so every value is read before this call.
        a.recycle()
    }

    fun setCornerType(type: Int) {
        cornerType = type
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // TOP clears the bottom radii and BOTTOM clears the top ones; every other type keeps all
        // four.
        val top = cornerType != CORNER_TYPE_BOTTOM
        val bottom = cornerType != CORNER_TYPE_TOP
        val tl = if (top) topLeftRadius else 0f
        val tr = if (top) topRightRadius else 0f
        val br = if (bottom) bottomRightRadius else 0f
        val bl = if (bottom) bottomLeftRadius else 0f
        // Setting the bounds here also undoes the border inset from the previous draw, so the
        // shrink never accumulates.
        bounds.set(0f, 0f, width.toFloat(), height.toFloat())
        clipPath.reset()
        // Each corner takes an x and a y radius, in the order top-left, top-right, bottom-right,
        // bottom-left.
        clipPath.addRoundRect(
            bounds, floatArrayOf(tl, tl, tr, tr, br, br, bl, bl), Path.Direction.CW
        )
        // Saving before the clip and restoring after the image keeps the clip from cutting off the
        // border drawn next.
        val saved = canvas.save()
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
        canvas.restoreToCount(saved)
        if (borderWidth > 0f) {
            // The stroke is centred on the path, so the inset keeps it inside the view.
            val inset = borderWidth / 2
            // For example, a 4px border on a 100 by 100 view gives a path from 2 to 98, so the
            // stroke covers exactly 0 to 100.
            bounds.inset(inset, inset)
            clipPath.reset()
            clipPath.addRoundRect(
                bounds, floatArrayOf(tl, tl, tr, tr, br, br, bl, bl), Path.Direction.CW
            )
            canvas.drawPath(clipPath, borderPaint)
        }
    }
}
