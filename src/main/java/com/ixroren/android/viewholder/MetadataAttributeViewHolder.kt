/*
 * Binds one metadata attribute to a list row and sets its title. It shows an info icon that toasts
 * the description when the description says more than the name. For editable attributes of one
 * type, it also shows a delete icon that reports the attribute's set id to the MetadataListener.
 */
package com.ixroren.android.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.listener.MetadataListener
import com.ixroren.android.retrofit.model.MetadataAttribute

class MetadataAttributeViewHolder(val view: View, val callback: MetadataListener) :
    RecyclerView.ViewHolder(view) {

    /**
     * Sets or hides each optional icon on every call, so a recycled holder does not keep
     * visibility from a previous attribute.
     */
    fun bindAttribute(metadataSet: MetadataAttribute) {
        view.findViewById<TextView>(ViewIds.metadata_set_title).text = metadataSet.name

        // Example: name "Author" with description "Author" or "" hides the icon, and any other
        // description shows it.
        if (metadataSet.description != "" && metadataSet.description != metadataSet.name) {
            view.findViewById<ImageView>(ViewIds.metadata_set_info).visibility = View.VISIBLE
            view.findViewById<ImageView>(ViewIds.metadata_set_info).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    Toast.makeText(view.context, metadataSet.description, Toast.LENGTH_SHORT).show()
                }
            })
        } else view.findViewById<ImageView>(ViewIds.metadata_set_info).visibility = View.GONE

        view.findViewById<ImageView>(ViewIds.metadata_set_info).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Toast.makeText(view.context, metadataSet.description, Toast.LENGTH_SHORT).show()
            }
        })

        // The delete icon appears only when attributeType is the string "3" and the attribute is
        // editable; both must hold.
        if (metadataSet.attributeType == "3" && metadataSet.isEditable) {
            view.findViewById<ImageView>(ViewIds.metadata_set_delete).visibility = View.VISIBLE
            view.findViewById<ImageView>(ViewIds.metadata_set_delete).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Passes the set id rather than any value specific to this attribute.
                    callback.onSetRemoved(metadataSet.setId)
                }
            })


        } else {
            view.findViewById<ImageView>(ViewIds.metadata_set_delete).visibility = View.GONE
        }
    }
}
