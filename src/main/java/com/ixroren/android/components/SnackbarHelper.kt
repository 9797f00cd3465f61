/*
 * Creates a long-duration Snackbar on the given parent, tints its background by type and makes
 * both the text and the action white.
 */
package com.ixroren.android.components

import android.graphics.Color
import android.view.ViewGroup
import com.google.android.material.snackbar.Snackbar

/**
 * Builds the app's message bars. The type sets the colour: 0 information, 1 warning, 2 success,
 * 3 error. The caller shows the returned bar.
 */
object SnackbarHelper {

    @JvmStatic
    fun make(parent: ViewGroup, type: Int, text: String): Snackbar {
        val snackbar = Snackbar.make(parent, text, Snackbar.LENGTH_LONG)
        // Any type outside 1 to 3, including negative values, gets the information colour.
        val color = when (type) {
            1 -> Color.parseColor("#F57C00")
            2 -> Color.parseColor("#388E3C")
            3 -> Color.parseColor("#D32F2F")
            else -> Color.parseColor("#323232")
        }
        snackbar.setBackgroundTint(color)
        snackbar.setTextColor(Color.WHITE)
        snackbar.setActionTextColor(Color.WHITE)
        // The empty action gives the bar a tappable OK, and tapping it only dismisses the bar.
        snackbar.setAction("OK") { }
        return snackbar
    }
}
