package com.jalsaro.voip

import android.view.Gravity
import android.widget.GridLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

/** The 4x3 keypad shared by the dialpad and the in-call DTMF pad. */
object Dialpad {
    private const val KEYS = "123456789*0#"
    private const val GAP_DP = 8

    /** Largest key size in px that fits 3 columns and 4 rows, with a gap around each key. */
    fun fitKeySize(width: Int, height: Int, density: Float): Int {
        val gap = (GAP_DP * density).toInt()
        return maxOf(0, minOf(width / 3, height / 4) - 2 * gap)
    }

    /** Fills [grid] with the 12 keys, replacing any keys built before. */
    fun build(grid: GridLayout, onKey: (Char) -> Unit, onLongKey: (Char) -> Unit, keySize: Int) {
        grid.removeAllViews()
        grid.columnCount = 3
        grid.rowCount = 4
        val gap = (GAP_DP * grid.resources.displayMetrics.density).toInt()
        for (key in KEYS) {
            val button = TextView(grid.context).apply {
                text = key.toString()
                textSize = 26f
                gravity = Gravity.CENTER
                setTextColor(ContextCompat.getColor(context, R.color.text_primary))
                setBackgroundResource(R.drawable.key_light)
                setOnClickListener { onKey(key) }
                setOnLongClickListener { onLongKey(key); true }
            }
            grid.addView(button, GridLayout.LayoutParams().apply {
                width = keySize
                height = keySize
                setMargins(gap, gap, gap, gap)
            })
        }
    }
}
