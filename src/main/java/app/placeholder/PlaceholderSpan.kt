/*
 * Reserves space in a line of text without drawing anything. getSize records the paint's font
 * metrics, checks that they give a positive line height and sets the span's size. It then copies
 * those metrics into the caller's FontMetricsInt so the line is tall enough. getHeight is only
 * valid once getSize has run and set laidOut, and draw paints nothing.
 */
package app.placeholder

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Paint.FontMetricsInt
import android.text.style.ReplacementSpan
import checks.Checks

class PlaceholderSpan : ReplacementSpan() {

    // 測量時取得的佔位符底層文字字型度量
    private lateinit var fontMetrics: FontMetricsInt

    // 宣告繪製視圖需要的寬與高
    private var width: Int = 0
    private var height: Int = 0

    // 是否已經過 getSize 測量
    private var laidOut: Boolean = false

    // 取得占位的高度，需先完成測量
    fun getHeight(): Int {
        // Before any getSize call, the height has not been measured, so this goes through
        // Checks.illegalState instead of returning.
        if (!laidOut) {
            Checks.illegalState("PlaceholderSpan is not laid out yet.")
        }

        return height
    }

    // 取得測量時記錄的字型度量
    fun getFontMetrics(): FontMetricsInt = fontMetrics

    // 重寫測算占位尺寸方法
    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        f: FontMetricsInt?
    ): Int {

        laidOut = true

        // 讀取字型尺寸與字型度量
        paint.textSize
        // fontMetrics is lateinit, so calling getFontMetrics before the first getSize throws
        // Kotlin's UninitializedPropertyAccessException; later calls return the metrics of the
        // most recently measured paint.
        fontMetrics = paint.fontMetricsInt

        // 檢查字型度量的行高是否合法
        if (fontMetrics.descent <= fontMetrics.ascent) {
            Checks.illegalArgument("Invalid fontMetrics: line height can not be negative.")
        }

        // 設置指定的占位尺寸
        width = Math.ceil(0.0).toInt()
        height = Math.ceil(0.0).toInt()

        // 將字型度量寫回呼叫者提供的 FontMetricsInt，並確保容得下占位高度
        f?.apply {
            ascent = fontMetrics.ascent
            descent = fontMetrics.descent
            leading = fontMetrics.leading
            // Moves the ascent up so the space above the baseline is at least the placeholder
            // height, e.g. ascent -30 with height 40 becomes -40.
            if (ascent > -getHeight()) ascent = -getHeight()
            top = Math.min(fontMetrics.top, ascent)
            bottom = Math.max(fontMetrics.bottom, descent)
        }

        // 確認已完成測量
        if (!laidOut) {
            Checks.illegalState("PlaceholderSpan is not laid out yet.")
        }

        return width
    }

    // 占位符不繪製任何內容
    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {

    }
}
