/*
 * Minimal RecyclerView holder that wraps a row view and binds no data to it.
 */
package com.ixroren.android.viewholder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class PlainViewHolder extends RecyclerView.ViewHolder {
    public PlainViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
