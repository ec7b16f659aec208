package test

import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.AppTest
import com.elmemex.base_library.R
import com.elmemex.base_library.baseadapter.StickySectionData
import com.elmemex.base_library.baseclass.BaseViewHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class StickySectionTest : AppTest() {

    /** Every row as bound from the data, and the rows on screen at their positions, are those of the [open] sections. */
    @Suppress("UNCHECKED_CAST")
    private fun check(list: RecyclerView, open: Set<Int>, header: (Int) -> String, item: (Int) -> String) {
        // Each section gives its header row, then its ten items only while it is open.
        val expected = (0 until 10).flatMap { s -> listOf(header(s)) + if (s in open) (0 until 10).map(item) else emptyList() }
        val adapter = list.adapter as RecyclerView.Adapter<BaseViewHolder>
        // Binding each position into a new holder checks every row, not only those laid out on
        // screen.
        assertEquals(expected, (0 until adapter.itemCount).map { p ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(p))
            adapter.bindViewHolder(holder, p)
            (holder.itemView as TextView).text.toString()
        })
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i) as TextView
            assertEquals(expected[list.getChildAdapterPosition(row)], row.text.toString())
        }
    }

    /** Ten sections, the even ones open; section 1's header sits at row 11 below section 0's ten items. */
    private fun checkSections(list: RecyclerView, header: (Int) -> String, item: (Int) -> String) {
        val tap = { position: Int ->
            list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            idle(1000)
        }
        idle()
        check(list, setOf(0, 2, 4, 6, 8), header, item)
        val spans = (list.layoutManager as GridLayoutManager).spanSizeLookup
        // Rows 0, 11 and 12 are the headers of sections 0, 1 and 2 (section 1 is closed) and take
        // 4 spans. Rows 1 and 13 are items and take 1.
        assertEquals(listOf(4, 1, 4, 4, 1), listOf(0, 1, 11, 12, 13).map { spans.getSpanSize(it) })
        assertEquals(list.width, list.findViewHolderForAdapterPosition(11)!!.itemView.width)

        // Opening section 1 inserts its ten items at rows 12 to 21.
        tap(11)
        check(list, setOf(0, 1, 2, 4, 6, 8), header, item)
        tap(11)
        check(list, setOf(0, 2, 4, 6, 8), header, item)
        // Rows above a header change before its tap: the tap must act on where the header is now.
        tap(11)
        // Closing section 0 removes rows 1 to 10, which moves section 1's header up to row 1.
        tap(0)
        check(list, setOf(1, 2, 4, 6, 8), header, item)
        tap(1)
        check(list, setOf(2, 4, 6, 8), header, item)
    }

    @Test
    fun testActivityOpensAndClosesSectionsOnHeaderTaps() {
        val list = Robolectric.buildActivity(TestActivity::class.java).setup().get()
            .findViewById<RecyclerView>(R.id.recyclerView)
        // With the even sections open: 5 open sections of 11 rows plus 5 closed headers give 60.
        assertEquals(60, list.adapter!!.itemCount)
        checkSections(list, { "标题：$it" }, { "Item：$it" })
    }

    @Test
    fun fixedTextAdapterOpensAndClosesSectionsOnHeaderTaps() {
        val list = Robolectric.buildActivity(TestActivity::class.java).setup().get()
            .findViewById<RecyclerView>(R.id.recyclerView)
        list.adapter = Adapter((0 until 10).map { s ->
            StickySectionData<Int, String>().apply {
                group = s
                // This matches the starting state checkSections expects: the even sections open.
                isOpen = s % 2 == 0
                (0 until 10).forEach { items.add("$it") }
            }
        })
        val notified = mutableListOf<String>()
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Records each range, in order, as "+start,count" or "-start,count" for the final
            // assertion.
            override fun onItemRangeInserted(start: Int, count: Int) { notified += "+$start,$count" }
            override fun onItemRangeRemoved(start: Int, count: Int) { notified += "-$start,$count" }
        })
        checkSections(list, { "这是Group" }, { "这是SubItem" })
        // The last tap closes section 1 after section 0 closed above it: its items now start at row 2.
        assertEquals(listOf("+12,10", "-12,10", "+12,10", "-1,10", "-2,10"), notified)
    }
}
