package com.ixroren.android.util

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixroren.android.retrofit.model.ColorTag
import com.ixroren.android.retrofit.model.Entry

internal class ColorTagSelectListener(
    private val colorTag: ColorTag,
    private val dialog: MaterialDialog,
    scale: Int,
    context: Context?,
    colorTags: List<ColorTag>,
    private val onSelect: (Entry, colorTag: String) -> Unit,
    private val entry: Entry,
) : View.OnClickListener {
    /**
     * The callback gets the tag's colour string, not the ColorTag, before the dialog closes.
     */
    override fun onClick(v: View?) {
        onSelect(entry, colorTag.value)
        dialog.dismiss()
    }

}
