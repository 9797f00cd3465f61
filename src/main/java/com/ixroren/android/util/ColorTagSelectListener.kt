package com.ixroren.android.util

import android.content.Context
import android.view.View
import c.a.a.d_2
import com.ixroren.android.retrofit.model.ColorTag
import com.ixroren.android.retrofit.model.Entry

internal class ColorTagSelectListener(
    private val colorTag: ColorTag,
    private val dialog: d_2,
    position: Int,
    context: Context?,
    colorTags: List<ColorTag>,
    private val onSelect: (Entry, colorTag: Int) -> Unit,
    private val entry: Entry,
) : View.OnClickListener {
    /**
     * The callback gets the tag's numeric value, not the ColorTag, before the dialog closes.
     */
    override fun onClick(v: View?) {
        onSelect(entry, colorTag.value)
        dialog.dismiss()
    }

}
