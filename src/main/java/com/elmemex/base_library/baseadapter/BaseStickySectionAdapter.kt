package com.elmemex.base_library.baseadapter

import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elmemex.base_library.baseclass.BaseViewHolder

/**
 * Flattens each section into one header row followed by its items, shown only while the section
 * is open; a tap on a header opens or closes its section.
 */
abstract class BaseStickySectionAdapter<T, V>(val data: List<StickySectionData<T, V>>) :
    RecyclerView.Adapter<BaseViewHolder>() {

    companion object {
        const val VIEW_TYPE_HEADER = 1
        const val VIEW_TYPE_SUB_ITEM = 2
    }

    abstract fun onCreateHeaderViewHolder(parent: ViewGroup): BaseViewHolder

    abstract fun onCreateSubItemViewHolder(parent: ViewGroup): BaseViewHolder

    abstract fun onBindHeaderViewHolder(holder: BaseViewHolder, groupItem: T?)

    abstract fun onBindSubItemViewHolder(holder: BaseViewHolder, subItem: V)

    /**
     * Recomputed from isOpen on every call, so a toggle changes the row types at once.
     */
    override fun getItemViewType(position: Int): Int {
        return getItemStatusByPosition(position).viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return if (viewType == VIEW_TYPE_HEADER) {
            onCreateHeaderViewHolder(parent)
        } else {
            onCreateSubItemViewHolder(parent)
        }
    }

    /**
     * Each section adds one header row, plus its items when open.
     */
    override fun getItemCount(): Int {
        var count = 0
        for (section in data) {
            count += 1
            if (section.isOpen) {
                count += section.items.size
            }
        }
        return count
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val itemStatus = getItemStatusByPosition(position)
        val section = data[itemStatus.groupItemIndex]
        if (itemStatus.viewType == VIEW_TYPE_HEADER) {
            onBindHeaderViewHolder(holder, section.group)
            holder.itemView.setOnClickListener {
                // The position is read at tap time, since rows above may have been inserted or
                // removed since this bind.
                val headerPosition = holder.bindingAdapterPosition
                if (headerPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                // The flag is flipped before notifying, so getItemCount and the position lookup
                // already reflect the new state.
                section.isOpen = !section.isOpen
                // The header row is rebound too, so it can show its new open state.
                notifyItemChanged(headerPosition)
                if (section.isOpen) {
                    // Items sit right after their header. With the header at 4 and 3 items, rows 5
                    // to 7 are inserted.
                    notifyItemRangeInserted(headerPosition + 1, section.items.size)
                } else {
                    notifyItemRangeRemoved(headerPosition + 1, section.items.size)
                }
            }
        } else {
            holder.itemView.setOnClickListener(null)
            onBindSubItemViewHolder(holder, section.items[itemStatus.subItemIndex])
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val layoutManager = recyclerView.layoutManager
        // A span lookup is installed only if a GridLayoutManager is set when the adapter attaches;
        // a header then fills a whole row while each item takes one cell.
        if (layoutManager is GridLayoutManager) {
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (getItemViewType(position) == VIEW_TYPE_HEADER) layoutManager.spanCount
                    else 1
                }
            }
        }
    }

    /**
     * Walks the sections from the start to find the row type, section and item index of a flat
     * position.
     */
    private fun getItemStatusByPosition(position: Int): ItemStatus {
        // A position past the last row returns these defaults: sub item, section 0, index -1.
        val itemStatus = ItemStatus()
        var rowStart = 0
        for (i in data.indices) {
            val section = data[i]
            if (position == rowStart) {
                itemStatus.viewType = VIEW_TYPE_HEADER
                itemStatus.groupItemIndex = i
                break
            }
            val subCount = if (section.isOpen) section.items.size else 0
            // Rows rowStart+1 through rowStart+subCount are this section's items. Example: an open
            // section of 2 then a closed one gives header 0, items 1 and 2, header 3.
            if (position <= rowStart + subCount) {
                itemStatus.viewType = VIEW_TYPE_SUB_ITEM
                itemStatus.groupItemIndex = i
                itemStatus.subItemIndex = position - rowStart - 1
                break
            }
            // The next header comes after this header and its visible items.
            rowStart += 1 + subCount
        }
        return itemStatus
    }

    /**
     * Result of one lookup; subItemIndex stays -1 for header rows.
     */
    class ItemStatus {
        var viewType: Int = VIEW_TYPE_SUB_ITEM
        var groupItemIndex: Int = 0
        var subItemIndex: Int = -1
    }
}
