/*
 * Picasso transformation that centre-crops a bitmap to a square and paints that square through a
 * clamped shader as an anti-aliased circle on a new bitmap. It always recycles the source, so a
 * caller must not use the source after transform returns.
 */
package com.taptap.sdk.relation.lite.internal.ui.widgets

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Crops the image to its centred square and draws it as a circle, e.g. for avatars.
 */
internal class CircleTransform : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        // For a 200x100 source, size is 100, x is 50 and y is 0, which keeps the middle 100x100.
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2
        val squared = Bitmap.createBitmap(source, x, y, size, size)
        // createBitmap may return the source itself when it is already square.
        if (squared != source) {
            source.recycle()
        }

        // config can be null for some bitmaps. The fallback ARGB_8888 has an alpha channel, so the
        // corners outside the circle stay transparent.
        val config = squared.config ?: Bitmap.Config.ARGB_8888
        val result = Bitmap.createBitmap(size, size, config)
        val paint = Paint().apply {
            shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            isAntiAlias = true
        }
        // The centre and the radius are both size / 2, so the circle touches all four edges of the
        // square.
        val radius = size / 2f
        Canvas(result).drawCircle(radius, radius, radius, paint)
        // When the source was already square, squared is the source itself, so this call is what
        // recycles it.
        squared.recycle()
        return result
    }

    /**
     * Picasso builds its cache key from this string. It is constant because the output depends
     * only on the input bitmap.
     */
    override fun key(): String = "circle"
}
