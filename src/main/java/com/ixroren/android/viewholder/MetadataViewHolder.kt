/*
 * Renders one metadata attribute in a reusable list row and writes the user's edits straight back
 * into that attribute. bind resets every editor view and clears listeners left by the previous
 * attribute. It then picks, by attributeType, one of: a number or text field with a save button, a
 * switch, a date picker, a spinner, or a group of tag chips. bindEditor, bindSpinner and
 * createChip serve those branches; each change sets attribute.value as a string and then calls
 * callback.onAttributeChanged with the same object. The only state kept between bindings is the
 * text watcher, which bind removes before it sets new text on the shared field.
 */
package com.ixroren.android.viewholder

import android.app.DatePickerDialog
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.ixroren.android.R
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.listener.MetadataListener
import com.ixroren.android.retrofit.model.MetadataAttribute
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.util.Calendar
import java.util.TimeZone

/**
 * Binds one metadata attribute to a recycled row. The editor is picked by attributeType, and every
 * edit is written into the attribute and reported through callback.onAttributeChanged.
 */
class MetadataViewHolder(val view: View, val callback: MetadataListener) :
    RecyclerView.ViewHolder(view) {

    /** The field's watcher from the last bindEditor, removed when the holder is bound again. */
    private var watcher: TextWatcher? = null

    /**
     * Builds one tag chip and adds it to the tag group unless its text is blank, so empty entries
     * from splitting the stored value get no chip. Sizes are scaled by the screen density
     * truncated to an integer: at density 2.75 the factor is 2, so the corner radius is 50 px and
     * the minimum height 90 px. A removable chip edits attribute.value directly when its close
     * icon is tapped.
     */
    private fun createChip(attribute: MetadataAttribute, text: String, removable: Boolean) {
        val dp = itemView.context.resources.displayMetrics.density.toInt()
        val chip = Chip(itemView.context)
        chip.text = text
        chip.setTextAppearance(R.style.chipText)
        chip.setChipBackgroundColorResource(R.color.default_icon_color)
        chip.chipCornerRadius = (25 * dp).toFloat()
        // Turned off so the chip is not padded out to the Material minimum touch target and keeps
        // the minHeight set below.
        chip.setEnsureMinTouchTargetSize(false)
        chip.textStartPadding = (16 * dp).toFloat()
        chip.textEndPadding = (16 * dp).toFloat()
        chip.minHeight = 45 * dp
        if (removable) {
            chip.isCloseIconVisible = true
            chip.setCloseIconTintResource(R.color.white)
            chip.setOnCloseIconClickListener {
                // Only the one entry equal to the tag (spaces aside) leaves, with its comma, so
                // "a,b,c" minus "b" gives "a,c" and a tag inside another tag's text stays.
                val entries = attribute.value.split(",").toMutableList()
                // Both sides are trimmed because tags added through the field follow a ", "
                // separator. Stored "a, b" splits into "a" and " b", and " b" must match a chip
                // whose text is either "b" or " b".
                val index = entries.indexOfFirst { it.trim() == text.trim() }
                if (index != -1) entries.removeAt(index)
                attribute.value = entries.joinToString(",")
                callback.onAttributeChanged(attribute)
                // Only this chip is removed and the group is not rebuilt, so the other chips and
                // the field's text stay as they are.
                view.findViewById<ChipGroup>(ViewIds.metadata_tags_group).removeView(chip)
            }
        }
        if (text.isNotBlank()) {
            view.findViewById<ChipGroup>(ViewIds.metadata_tags_group).addView(chip)
        }
    }

    /**
     * Shows a drop-down whose entries are the comma-separated enumValues, split without trimming,
     * and selects the stored value. Type "6" needs an exact match; type "9" accepts any entry that
     * contains the value.
     */
    private fun bindSpinner(attribute: MetadataAttribute) {
        view.findViewById<Spinner>(ViewIds.metadata_value_spinner).visibility = View.VISIBLE
        view.findViewById<EditText>(ViewIds.metadata_value_content).visibility = View.GONE

        val list = attribute.enumValues.split(",")
        val adapter = ArrayAdapter(itemView.context, R.layout.spinner_default_item, list)
        adapter.setDropDownViewResource(R.layout.spinner_default_dropdown_item)
        itemView.findViewById<Spinner>(ViewIds.metadata_value_spinner).adapter = adapter
        if (attribute.attributeType == "9") {
            // When several entries contain the value, setSelection runs for each match in turn, so
            // the last match stays selected: with entries "ab" and "abc" and value "ab", index 1
            // is shown.
            list.forEach {
                if (it.contains(attribute.value)) {
                    itemView.findViewById<Spinner>(ViewIds.metadata_value_spinner).setSelection(
                        list.indexOf(it),
                        false
                    )
                }
            }
        } else {
            itemView.findViewById<Spinner>(ViewIds.metadata_value_spinner).setSelection(list.indexOf(attribute.value), false)
        }

        // The listener is attached after the initial selection. The guards below keep a report of
        // that selection from writing the value back, also when the stored value is empty or not
        // listed and the spinner shows the first entry.
        val initial = view.findViewById<Spinner>(ViewIds.metadata_value_spinner).selectedItemPosition
        val stored = attribute.value
        view.findViewById<Spinner>(ViewIds.metadata_value_spinner).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Position and value are compared with what was captured at bind time. Once
                    // the user has picked another entry, attribute.value no longer equals stored,
                    // so this guard stops skipping the initial position.
                    if (position == initial && attribute.value == stored) {
                        return
                    } else if (attribute.attributeType == "9" && list[position].contains(attribute.value)) {
                        return
                    } else if (attribute.value == list[position]) {
                        return
                    } else {
                        // Only this branch lets the selection change attribute.value. The whole
                        // entry text replaces it, even for type "9", where the old value may have
                        // been only part of an entry.
                        attribute.value = list[position]
                        callback.onAttributeChanged(attribute)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

    }

    /**
     * Wires the shared text field to a save button. Typing shows the button only while the text
     * differs from attribute.value, and a tap stores the whole text and reports it once. Each call
     * replaces the save click listener but adds a new watcher, so bind removes the previous one
     * through the watcher field before this runs again.
     */
    private fun bindEditor(attribute: MetadataAttribute) {
        view.findViewById<ImageView>(ViewIds.metadata_value_save).setOnClickListener {
            attribute.value = view.findViewById<EditText>(ViewIds.metadata_value_content).text.toString()
            callback.onAttributeChanged(attribute)
            // After saving, attribute.value equals the text, yet no text change follows the tap,
            // so the watcher would not fire. The button is therefore hidden here directly.
            view.findViewById<ImageView>(ViewIds.metadata_value_save).visibility = View.GONE
        }

        // The save button is shown only while the text differs from the stored value
        view.findViewById<EditText>(ViewIds.metadata_value_content).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // The check uses the attribute's current value, not the value at bind time, so
                // after a save the saved text counts as unchanged.
                if (s.toString() == attribute.value) {
                    view.findViewById<ImageView>(ViewIds.metadata_value_save).visibility = View.GONE
                } else {
                    view.findViewById<ImageView>(ViewIds.metadata_value_save).visibility = View.VISIBLE
                }
            }
        }.also { watcher = it })
    }

    /**
     * Binds the row for one attribute. Every view state that any branch may change is reset first,
     * because the holder may last have shown a different type; then the branch for attributeType
     * makes its own editor visible. An unlisted type falls through to a plain text field.
     */
    fun bind(attribute: MetadataAttribute) {
        view.findViewById<TextView>(ViewIds.metadata_value_title).text = attribute.name
        // The info button appears only when the description adds something beyond the title;
        // tapping it shows the description in a short toast.
        if (attribute.description != "" && attribute.description != attribute.name) {
            view.findViewById<ImageView>(ViewIds.metadata_value_info).visibility = View.VISIBLE
            view.findViewById<ImageView>(ViewIds.metadata_value_info).setOnClickListener {
                Toast.makeText(view.context, attribute.description, Toast.LENGTH_SHORT).show()
            }
        } else {
            view.findViewById<ImageView>(ViewIds.metadata_value_info).visibility = View.GONE
        }
        // Read-only attributes keep their editor visible but disabled; only the tag type hides its
        // field when the attribute is not editable.
        view.findViewById<EditText>(ViewIds.metadata_value_content).isEnabled = attribute.isEditable
        view.findViewById<Switch>(ViewIds.metadata_value_switch).isEnabled = attribute.isEditable
        view.findViewById<Spinner>(ViewIds.metadata_value_spinner).isEnabled = attribute.isEditable

        view.findViewById<ChipGroup>(ViewIds.metadata_tags_group).visibility = View.GONE
        view.findViewById<Spinner>(ViewIds.metadata_value_spinner).visibility = View.GONE
        view.findViewById<Switch>(ViewIds.metadata_value_switch).visibility = View.GONE
        view.findViewById<ImageView>(ViewIds.metadata_value_save).visibility = View.GONE
        view.findViewById<EditText>(ViewIds.metadata_value_content).visibility = View.VISIBLE
        // The field drops what an earlier row set on it: its watcher, the date row's picker and
        // focus block, and the tag row's Done handler.
        watcher?.let { view.findViewById<EditText>(ViewIds.metadata_value_content).removeTextChangedListener(it) }
        // Setting focusable in touch mode also makes the field focusable again, which undoes the
        // date row's isFocusable = false.
        view.findViewById<EditText>(ViewIds.metadata_value_content).isFocusableInTouchMode = true
        view.findViewById<EditText>(ViewIds.metadata_value_content).setOnClickListener(null)
        view.findViewById<EditText>(ViewIds.metadata_value_content).setOnEditorActionListener(null)

        when(attribute.attributeType) {
            "2" -> {
                // The text is set before bindEditor attaches the new watcher, so filling the field
                // does not show the save button.
                view.findViewById<EditText>(ViewIds.metadata_value_content).setText(attribute.value)
                // Signed integer
                view.findViewById<EditText>(ViewIds.metadata_value_content).inputType =
                    InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                bindEditor(attribute)
            }
            "3" -> {
                view.findViewById<EditText>(ViewIds.metadata_value_content).setText(attribute.value)
                // Signed decimal
                view.findViewById<EditText>(ViewIds.metadata_value_content).inputType =
                    InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
                bindEditor(attribute)
            }
            "4" -> {
                view.findViewById<Switch>(ViewIds.metadata_value_switch).visibility = View.VISIBLE
                view.findViewById<EditText>(ViewIds.metadata_value_content).visibility = View.GONE
                // Only "true" (any case) checks the switch. The value is written back as "true" or
                // "false". The earlier binding's listener is detached first, so setting the state
                // writes into no attribute.
                view.findViewById<Switch>(ViewIds.metadata_value_switch).setOnCheckedChangeListener(null)
                view.findViewById<Switch>(ViewIds.metadata_value_switch).isChecked = attribute.value.toBoolean()
                view.findViewById<Switch>(ViewIds.metadata_value_switch).setOnCheckedChangeListener { _, isChecked ->
                    attribute.value = isChecked.toString()
                    callback.onAttributeChanged(attribute)
                }
            }
            "5" -> {
                // Dates are stored with a midnight time part that is hidden in the editor
                view.findViewById<EditText>(ViewIds.metadata_value_content).isFocusable = false
                view.findViewById<EditText>(ViewIds.metadata_value_content).setText(attribute.value.replace(" 00:00:00", ""))
                view.findViewById<EditText>(ViewIds.metadata_value_content).inputType =
                    InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE
                // The picker opens on the current day as read when the row is bound, not on the
                // stored date.
                val c = Calendar.getInstance(TimeZone.getDefault())
                val day = c.get(Calendar.DAY_OF_MONTH)
                val month = c.get(Calendar.MONTH)
                val year = c.get(Calendar.YEAR)
                view.findViewById<EditText>(ViewIds.metadata_value_content).setOnClickListener {
                    val dialog = DatePickerDialog(
                        itemView.context, object : DatePickerDialog.OnDateSetListener {
                            override fun onDateSet(
                                picker: DatePicker?,
                                year: Int,
                                monthOfYear: Int,
                                dayOfMonth: Int
                            ) {
                                // monthOfYear from the picker counts from zero, hence the plus
                                // one. Month and day are written without zero padding, and the
                                // hidden midnight part is appended again before storing.
                                view.findViewById<EditText>(ViewIds.metadata_value_content).setText("${year}-${monthOfYear + 1}-${dayOfMonth}")
                                attribute.value = view.findViewById<EditText>(ViewIds.metadata_value_content).text.toString() + " 00:00:00"
                                callback.onAttributeChanged(attribute)
                            }
                        },
                        year,
                        month,
                        day
                    )
                    dialog.show()
                }
            }
            "6" -> {
                bindSpinner(attribute)
            }
            "7" -> {
                if (attribute.isEditable) {
                    view.findViewById<EditText>(ViewIds.metadata_value_content).visibility = View.VISIBLE
                    // The field starts empty for a new tag, not with an earlier row's text or input type.
                    view.findViewById<EditText>(ViewIds.metadata_value_content).setText("")
                    view.findViewById<EditText>(ViewIds.metadata_value_content).inputType = InputType.TYPE_CLASS_TEXT
                    // Pressing Done with non-blank text appends it to the stored list, reports the
                    // change, adds one chip for it and clears the field. Returning true consumes
                    // the Done action; other actions return false and go on to default handling.
                    view.findViewById<EditText>(ViewIds.metadata_value_content).setOnEditorActionListener { v, actionId, event ->
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            val value = view.findViewById<EditText>(ViewIds.metadata_value_content).text.toString()
                            if (value.isNotBlank()) {

                                // The new tag follows ", ". With an empty value the result is ",
                                // x", and its blank first entry gets no chip when the list is
                                // rebuilt.
                                attribute.value = attribute.value + ", " + value
                                callback.onAttributeChanged(attribute)
                                createChip(attribute, value, attribute.isEditable)
                                view.findViewById<EditText>(ViewIds.metadata_value_content).setText("")
                            }
                            true
                        } else {
                            false
                        }
                    }
                } else {
                    view.findViewById<EditText>(ViewIds.metadata_value_content).visibility = View.GONE
                }

                // Chips are rebuilt from the stored value on every bind. removeAllViews drops
                // chips left from an earlier attribute, then one chip is created per
                // comma-separated entry, with close icons only when the attribute is editable.
                view.findViewById<ChipGroup>(ViewIds.metadata_tags_group).visibility = View.VISIBLE
                view.findViewById<ChipGroup>(ViewIds.metadata_tags_group).removeAllViews()
                attribute.value.split(",").forEach {
                    createChip(attribute, it, attribute.isEditable)
                }
            }
            "9" -> {
                bindSpinner(attribute)
            }
            else -> {
                // Treats any other type as free text with a save button, repeating the group and
                // field visibility set at the top of bind.
                view.findViewById<ChipGroup>(ViewIds.metadata_tags_group).visibility = View.GONE
                view.findViewById<EditText>(ViewIds.metadata_value_content).visibility = View.VISIBLE
                view.findViewById<EditText>(ViewIds.metadata_value_content).setText(attribute.value)
                view.findViewById<EditText>(ViewIds.metadata_value_content).inputType = InputType.TYPE_CLASS_TEXT
                bindEditor(attribute)
            }
        }
    }

}
