package com.ixroren.android.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.listener.FileClickListener
import com.google.android.material.button.MaterialButton

class ActionButtonViewHolder(private val view: View, val callback:FileClickListener) : RecyclerView.ViewHolder(view) {
    fun bindButton() {
        // Any tap on the button is reported as onRetry, with no row data passed along.
        view.findViewById<MaterialButton>(ViewIds.action_button).setOnClickListener {
            callback.onRetry()
        }
    }
}
