/*
 * Orders Entry items for a listing by the sort key and sort order held in the AppState singleton,
 * which are read again on every comparison. compare dispatches to a name, modification-time or
 * size comparison. In every mode, a pair that contains a directory is decided by
 * compareDirectoriesFirst before the chosen key is looked at, so directories come before files in
 * both ascending and descending order.
 */
package com.ixroren.android.util

import com.ixroren.android.AppState
import com.ixroren.android.SortKey
import com.ixroren.android.SortOrder
import com.ixroren.android.retrofit.model.Entry
import java.util.Locale

class EntrySortComparator {
    companion object {
        /**
         * Names compare case-insensitively under the default locale; if either name is null the
         * pair counts as equal.
         */
        private fun compareByName(entry1: Entry, entry2: Entry): Int {
            if (entry1.type == "dir" || entry2.type == "dir") {
                return compareDirectoriesFirst(entry1, entry2)
            } else {
                if (entry1.name != null && entry2.name != null) {
                    return if (AppState.getInstance().sortOrder == SortOrder.ASCENDING) {
                        entry1.name!!.lowercase(Locale.getDefault()).compareTo(entry2.name!!.lowercase(Locale.getDefault()))
                    } else {
                        entry2.name!!.lowercase(Locale.getDefault()).compareTo(entry1.name!!.lowercase(Locale.getDefault()))
                    }
                } else {
                    return 0
                }
            }
        }

        private fun compareByModified(entry1: Entry, entry2: Entry): Int{
            if (entry1.type == "dir" || entry2.type == "dir"){
                return compareDirectoriesFirst(entry1, entry2)
            }
            else{
                // A null timestamp on either side makes the pair equal.
                if (entry1.modifiedepoch != null && entry2.modifiedepoch != null) {
                    val x: Long
                    val y: Long
                    if (AppState.getInstance().sortOrder == SortOrder.ASCENDING) {
                        x = entry1.modifiedepoch!!.toLong()
                        y = entry2.modifiedepoch!!.toLong()
                    }

                    else {
                        x = entry2.modifiedepoch!!.toLong()
                        y = entry1.modifiedepoch!!.toLong()
                    }
                    // Descending swaps the operands instead of negating the result, so with times
                    // 100 and 200, ascending gives -1 and descending gives 1.
                    return if (x < y) -1 else if (x == y) 0 else 1
                } else {
                    return 0
                }
            }
        }

        /**
         * Returns -1 when only the first entry is a directory and 1 when only the second is, so
         * directories lead in both sort orders; two directories tie.
         */
        private fun compareDirectoriesFirst(entry1: Entry, entry2: Entry): Int {
            return if (entry1.type == "dir" && entry2.type != "dir") {
                -1
            } else if (entry1.type != "dir" && entry2.type == "dir") {
                1
            } else {
                0
            }
        }

        private fun compareBySize(entry1: Entry, entry2: Entry): Int {
            if (entry1.type == "dir" || entry2.type == "dir") { //sort directories above files always
                return compareDirectoriesFirst(entry1, entry2)
            } else {
                val x: Long
                val y: Long
                if (AppState.getInstance().sortOrder == SortOrder.ASCENDING) {
                    x = entry1.fullsize
                    y = entry2.fullsize
                }
                else {
                    x = entry2.fullsize
                    y = entry1.fullsize
                }
                return if (x < y) -1 else if (x == y) 0 else 1
            }
        }

        fun compare(entry1: Entry, entry2:Entry): Int{
            // Any key other than SORT_ALPHA or SORT_DATE sorts by fullsize.
            return if (AppState.getInstance().sortKey == SortKey.SORT_ALPHA){
                compareByName(entry1, entry2)
            }
            else if (AppState.getInstance().sortKey == SortKey.SORT_DATE){
                compareByModified(entry1, entry2)
            }
            else {
                compareBySize(entry1, entry2)
            }
        }
    }
}
