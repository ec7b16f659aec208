/*
 * Flattens a list of sections into RecyclerView rows. Each section gives one header row, followed
 * by its items when it is open. getItemStatusByPosition maps an adapter position to a row kind
 * plus a group index and an item index. Item view types, binding and grid span sizes all use that
 * mapping. Header taps flip isOpen on the shared data and report the inserted or removed rows, so
 * the count and the mapping stay in step.
 */
package test

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.base_library.R
import com.elmemex.base_library.baseadapter.StickySectionData
import com.elmemex.base_library.baseclass.BaseViewHolder

class Adapter(val data: List<StickySectionData<Int, String>>) : RecyclerView.Adapter<BaseViewHolder>() {

    override fun getItemViewType(position: Int): Int {
        return getItemStatusByPosition(position).viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view: View
        if (viewType == ItemStatus.VIEW_TYPE_GROUP_ITEM) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.group_test, parent, false)
        } else {
            view = LayoutInflater.from(parent.context).inflate(R.layout.item_test, parent, false)
        }
        return BaseViewHolder(view)
    }

    /**
     * Count = one row per section plus the items of open sections. Example: a section with 3 items
     * that is open and a closed section give 4 + 1 = 5.
     */
    override fun getItemCount(): Int {
        var count = 0
        for (g in data) {
            if (g.isOpen) {
                count += g.items.size
            }
            count += 1
        }
        return count
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val itemStatus = getItemStatusByPosition(position)
        // This local shadows the data property and holds the section that owns this row.
        val data = data.get(itemStatus.groupItemIndex)
        if (holder.itemViewType == ItemStatus.VIEW_TYPE_GROUP_ITEM) {
            holder.setText(R.id.item, "这是Group")
            holder.itemView.setOnClickListener {
                // The position is read at tap time, since rows above may have been opened or closed
                // since this bind.
                val position = holder.bindingAdapterPosition
                // The flag is flipped before notifying, so getItemCount and the position mapping
                // already reflect the new state when RecyclerView asks for them.
                data.isOpen=!data.isOpen
                // Rebinds the header itself; its child rows are then inserted or removed directly
                // below it.
                notifyItemChanged(position)
                if (data.isOpen){
                    notifyItemRangeInserted(position+1, data.items.size)
                }else{
                    notifyItemRangeRemoved(position+1, data.items.size)
                }
            }
        } else {
            holder.setText(R.id.item, "这是SubItem")

        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        val layoutManager = recyclerView.getLayoutManager()
        if (layoutManager is GridLayoutManager) {
            // The lookup is only installed if a GridLayoutManager is already set when the adapter
            // is attached.
            layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (getItemStatusByPosition(position).viewType == ItemStatus.VIEW_TYPE_GROUP_ITEM) 4    //当viewType是group的时候，占4个span
                    else 1
                }
            })
        }
    }

    /**
     * 正向遍历数据列表，计算 position 对应的条目状态。
     */
    private fun getItemStatusByPosition(position: Int): ItemStatus {
        var position = position
        val itemStatus = ItemStatus()
        var currentGroupIndex = -1
        var currentRealPosition = -1
        val size = data.size
        for (i in 0 until size) {
            val item = data.get(i)
            currentGroupIndex++
            currentRealPosition++
            if (position == currentRealPosition) {
                //如果当前位置等于 currentRealPosition, 则当前位置是 groupItem
                itemStatus.viewType = ItemStatus.VIEW_TYPE_GROUP_ITEM
                itemStatus.groupItemIndex = currentGroupIndex   //当前 groupItem 索引
                break
            }

            if (item.isOpen) {    //当组是展开的时候，才会有 subItem
                val subCount = item.items.size
                currentRealPosition += subCount
            }

            if (currentRealPosition >= position) {   //当 currentRealPosition 大于或等于 position ， 说明要找的位置在当前 item 范围内。
                // currentRealPosition + 1 - items.size is the position of this section's first
                // item.
                position = (position - (currentRealPosition + 1 - item.items.size))  //得到当前 position 在 subItems 中的 index
                itemStatus.viewType = ItemStatus.VIEW_TYPE_SUB_ITEM
                itemStatus.subItemIndex = position    //当前 subItem 索引
                itemStatus.groupItemIndex = currentGroupIndex   //父 groupItem 索引
                break
            }
        }

        return itemStatus
    }

    /**
     * Defaults when no row matches: a sub-item of group 0 with item index -1.
     */
    class ItemStatus {
        var viewType: Int = VIEW_TYPE_SUB_ITEM

        var groupItemIndex: Int = 0
        var subItemIndex = -1

        companion object {
            const val VIEW_TYPE_GROUP_ITEM = 1
            const val VIEW_TYPE_SUB_ITEM = 2
        }
    }
}
