/*
 * Builds ten sample sections of ten string items each and opens the even-numbered ones. It shows
 * them in a four-column grid through an anonymous BaseStickySectionAdapter. That adapter inflates
 * the header and item layouts and fills in the header title and item text.
 */
package test

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.base_library.R
import com.elmemex.base_library.baseadapter.BaseStickySectionAdapter
import com.elmemex.base_library.baseadapter.StickySectionData
import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.base_library.baseclass.BaseViewHolder

class TestActivity : BaseActivity() {


    override fun initListener() {

    }

    override fun initView() {

        for (i in 0 until  10){
            val treeData = StickySectionData<Int, String>()
            treeData.group = i;
            // (i and 1) == 0 holds for even i, so sections 0, 2, 4, 6 and 8 start open.
            if ((i and 1)==0){
                treeData.isOpen=true
            }
            for (j in 0 until  10){
                treeData.items.add(j.toString())
            }
            data.add(treeData)
        }
        // The grid manager is set before the adapter is assigned, so an adapter that checks the
        // layout manager on attach finds the grid.
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager=GridLayoutManager(this@TestActivity, 4)
        }

        findViewById<RecyclerView>(R.id.recyclerView).adapter =
            object : BaseStickySectionAdapter<Int, String>(data) {
                override fun onCreateHeaderViewHolder(parent: ViewGroup): BaseViewHolder {
                    return BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.group_test, parent, false))
                }

                override fun onCreateSubItemViewHolder(parent: ViewGroup): BaseViewHolder {
                    return BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_test, parent, false))

                }

                override fun onBindHeaderViewHolder(holder: BaseViewHolder, groupItem: Int?) {
                    // A null group value is shown as 0.
                    holder.setText(R.id.item, "标题："+( groupItem?:0))
                }

                override fun onBindSubItemViewHolder(holder: BaseViewHolder, subItem: String) {
                    holder.setText(R.id.item, "Item："+subItem)
                }

            }
    }

    /**
     * The same list is passed to the adapter, so changes to section state made through the adapter
     * change these objects.
     */
    private val data = ArrayList<StickySectionData<Int, String>>()

    override fun getLayoutId(): Int {
        return R.layout.activity_test
    }


}
