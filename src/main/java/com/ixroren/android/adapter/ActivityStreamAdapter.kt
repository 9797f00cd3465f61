/*
 * Shows activity stream records as rows of a RecyclerView, one ActivityViewHolder per record, and
 * decides for each row whether a day divider is drawn with it. The flag comes from comparing each
 * record's whents with the record just before it. Records from the same day therefore share one
 * divider only when they sit next to each other in entries.
 */
package com.ixroren.android.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R
import com.ixroren.android.retrofit.model.ActivityStreamRecord
import com.ixroren.android.util.LastUpdatedFormatter
import com.ixroren.android.viewholder.ActivityViewHolder

class ActivityStreamAdapter(val entries : ArrayList<ActivityStreamRecord>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        return entries.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var renderDivider : Boolean = true
        if(entries.size == 0){
            renderDivider = false
        }else if(position == 0){
            renderDivider = true
        }else {
            // Position 0 always gets a divider. Any later row gets one only when its day differs
            // from the row above. For example, records at positions 2 and 3 from the same day
            // leave row 3 without a divider.
            if(LastUpdatedFormatter.RelativeTimeHelper.isDifferentDay(entries[position].whents,entries[position-1].whents))
                renderDivider = true
            else
                renderDivider = false
        }
        (holder as ActivityViewHolder).bind(entries[position],renderDivider)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.activity_record_view_holder,parent,false)
        return ActivityViewHolder(view)
    }
}
