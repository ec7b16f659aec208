/*
 * Tests the tabbed HomeActivity, its table and history fragments, and the standalone table and
 * history activities, using records seeded in HeartRateDBManager. save writes a record on a given
 * 2024 day, home builds the activity, and rows reads the month titles and rates visible in a
 * history list. FragmentView holds one fragment per page, so tests reach pages through
 * FragmentView.x.fragment, and AppTest swaps in new instances before each test. The h1200dp
 * qualifier gives a tall screen, so the list can lay out every row and childCount covers all
 * records.
 */
package com.elmemex.heart_rate

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.AppTest
import com.elmemex.heart_rate.bean.HeartRateBean
import com.elmemex.heart_rate.bean.HeartRateBean.Feel
import com.elmemex.heart_rate.bean.HeartRateBean.State
import com.elmemex.heart_rate.bean.UserBean
import com.elmemex.heart_rate.manager.HeartRateDBManager
import com.elmemex.heart_rate.ui.activity.HeartRateTableActivity
import com.elmemex.heart_rate.ui.activity.HistoryActivity
import com.elmemex.heart_rate.ui.activity.HomeActivity
import com.elmemex.heart_rate.ui.activity.HomeActivity.FragmentView
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.DateFormat
import java.util.Date
import java.util.GregorianCalendar

@Config(qualifiers = "h1200dp")
class HomeTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * For example, save(2, 3, 80) stores 3 February 2024 with rate 80, max 89 and min 71. month is
     * 1-based here and shifted down by one because GregorianCalendar takes 0-based months.
     */
    private fun save(month: Int, day: Int, bpm: Int, state: State = State.ordinaryState) =
        HeartRateBean().apply {
            dateTime = GregorianCalendar(2024, month - 1, day).time
            heartbeat = bpm; this.state = state; feel = Feel.good; maxHeartbeat = bpm + 9; minHeartbeat = bpm - 9
        }.also { HeartRateDBManager.instance.insert(it) }

    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    private fun rows(view: View): List<String> {
        // idle runs pending main-looper work first, so the RecyclerView has laid out the latest
        // data.
        idle()
        val list = view.findViewById<RecyclerView>(R.id.swipeRecyclerView)
        // Each row yields its month title if it has one, otherwise its rate, so a list reads
        // title, rate, rate, title, rate. Rows with neither are dropped.
        return (0 until list.childCount).mapNotNull {
            val row = list.getChildAt(it)
            (row.findViewById<TextView>(R.id.dateTimeTitle) ?: row.findViewById<TextView?>(R.id.heartRate))?.text?.toString()
        }
    }

    /**
     * Clicks the first child of the swipe_right menu on the row whose rate text equals bpm. first
     * fails the test if no laid-out row matches.
     */
    private fun delete(view: View, bpm: String) {
        val list = view.findViewById<RecyclerView>(R.id.swipeRecyclerView)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.heartRate)?.text == bpm }
            .findViewById<ViewGroup>(R.id.swipe_right).getChildAt(0).performClick()
    }

    private fun sharedUri(activity: Activity, icon: View): Uri {
        icon.performClick()
        val send = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/*", send.type)
        return send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.also {
            assertEquals("content", it.scheme)
            assertEquals("com.elmemex.heart_rate.provider", it.authority)
        }
    }

    private fun assertTable(view: View, bean: HeartRateBean) {
        assertEquals("${bean.heartbeat}", view.findViewById<TextView>(R.id.result).text.toString())
        assertEquals(R.id.feelStateGood, view.findViewById<RadioGroup>(R.id.feelState).checkedRadioButtonId)
        assertEquals("${bean.maxHeartbeat}", view.findViewById<TextView>(R.id.highValue).text.toString())
        assertEquals("${bean.minHeartbeat}", view.findViewById<TextView>(R.id.lowValue).text.toString())
        // The expected time uses the default DateFormat instance for the current locale, so the
        // page must format with the same instance.
        assertEquals(DateFormat.getInstance().format(bean.dateTime), view.findViewById<TextView>(R.id.dateTime).text.toString())
    }

    @Test
    fun fourTabsAndTheUserInfoSheetOnFirstLaunch() {
        val home = home()
        val tabs = home.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout)
        // Exactly four tabs, in this order, each with an icon.
        assertEquals(listOf("测量", "心率表", "历史记录", "工具"), (0..3).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(4, tabs.tabCount)
        (0..3).forEach { assertNotNull(tabs.getTabAt(it)!!.icon) }

        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        // Done with an empty nickname shows a toast, keeps the sheet open and stores no user.
        sheet.findViewById<View>(R.id.inputOver)!!.performClick()
        assertEquals(app.getString(R.string.nicknameNotNull_heart), ShadowToast.getTextOfLatestToast())
        assertTrue(sheet.isShowing)
        assertNull(UserBean.getUserInfo())
        sheet.findViewById<EditText>(R.id.nickname)!!.setText("Ann")
        sheet.findViewById<EditText>(R.id.age)!!.setText("30")
        sheet.findViewById<RadioGroup>(R.id.sexGroup)!!.check(R.id.sexWomen)
        sheet.findViewById<View>(R.id.inputOver)!!.performClick()
        assertFalse(sheet.isShowing)
        val user = UserBean.getUserInfo()!!
        assertEquals("Ann" to 30, user.userName to user.age)
        assertFalse(user.isMen)

        // Once a user is stored, a second launch shows no dialog, so the sheet appears only while
        // no user exists.
        ShadowDialog.reset()
        home()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun backAsksBeforeClosingExceptOnAnzhi() {
        val home = home()
        home.onBackPressed()
        // no on the exit dialog keeps the activity open; the later yes finishes it.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.no).performClick()
        assertFalse(home.isFinishing)
        home.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yes).performClick()
        assertTrue(home.isFinishing)

        // CHANNEL is changed in the package metadata before the second home is built. The reset
        // after building clears the user info sheet that launch shows, so the null check covers
        // back alone: on _anzhi, back finishes at once with no dialog.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.putString("CHANNEL", "_anzhi")
        ShadowDialog.reset()
        val anzhi = home()
        ShadowDialog.reset()
        anzhi.onBackPressed()
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(anzhi.isFinishing)
    }

    @Test
    fun tableShowsTheLatestRecordFollowsTheBusAndShares() {
        // Two records on different days; the later one, 3 February with rate 80, is the one the
        // table shows.
        save(1, 5, 70)
        val latest = save(2, 3, 80)
        val home = home()
        val table = FragmentView.heartRateTable.fragment.requireView()
        assertTable(table, latest)
        val posted = HeartRateBean().apply { heartbeat = 99; feel = Feel.good; maxHeartbeat = 120; minHeartbeat = 60 }
        // A bean posted on the default EventBus replaces what the table shows, with no database
        // write.
        EventBus.getDefault().post(posted)
        assertTable(table, posted)
        // The table fragment's share icon sends an image whose file name is sc.jpg.
        assertEquals("sc.jpg", sharedUri(home, table.findViewById(R.id.rightIcon_fragment)).lastPathSegment)

        // The standalone table activity shows the same latest record and follows the same bus
        // event.
        val activity = Robolectric.buildActivity(HeartRateTableActivity::class.java).setup().get()
        assertTable(activity.window.decorView, latest)
        EventBus.getDefault().post(posted)
        assertTable(activity.window.decorView, posted)
        sharedUri(activity, activity.findViewById(R.id.rightIcon))
    }

    @Test
    fun historyFragmentListsByMonthFiltersAndDeletes() {
        save(1, 5, 71)
        save(2, 3, 72, State.restingState)
        save(2, 10, 73)
        val home = home()
        // The pager is moved to index 2, the history page, before that fragment's view is read.
        home.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).currentItem = 2
        val fragment: Fragment = FragmentView.history.fragment
        val view = fragment.requireView()
        // Months are listed newest first, each under its own title, and records within a month are
        // also newest first: 10 Feb (73), 3 Feb (72), then January (71).
        val all = listOf("2024年2月", "73", "72", "2024年1月", "71")
        assertEquals(all, rows(view))

        val order = view.findViewById<View>(R.id.rightIcon_fragment)
        order.performClick()
        // The popup filters by state, and no state is selected at first. Choosing resting leaves
        // only the 3 Feb record and its month title.
        var popup = shadowOf(app).latestPopupWindow.contentView
        assertFalse(popup.findViewById<View>(R.id.resting).isSelected)
        popup.findViewById<View>(R.id.resting).performClick()
        assertEquals(listOf("2024年2月", "72"), rows(view))
        order.performClick()
        popup = shadowOf(app).latestPopupWindow.contentView
        // Reopened, the popup marks only resting as selected. Tapping resting again clears the
        // filter, and all rows return.
        assertEquals(listOf(false, true, false, false), listOf(R.id.ordinary, R.id.resting, R.id.walking, R.id.run)
            .map { popup.findViewById<View>(it).isSelected })
        popup.findViewById<View>(R.id.resting).performClick()
        assertEquals(all, rows(view))

        // Deleting one of two February records keeps the title; the table shows the newest left.
        delete(view, "73")
        assertEquals(listOf("2024年2月", "72", "2024年1月", "71"), rows(view))
        // After the deletion, the table fragment shows the newest record left.
        assertEquals("72", FragmentView.heartRateTable.fragment.requireView().findViewById<TextView>(R.id.result).text.toString())
        // 71 is January's only record, so deleting it drops the January title too, and the
        // database keeps just 72.
        delete(view, "71")
        assertEquals(listOf("2024年2月", "72"), rows(view))
        assertEquals(listOf(72), HeartRateDBManager.instance.getAllHeartRate().map { it.heartbeat })
    }

    @Test
    fun historyActivityListsByMonthAndDeletes() {
        // The standalone history activity groups and deletes the same way. Its rows are read from
        // the window's decor view.
        save(1, 5, 71)
        save(2, 3, 72)
        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val view = history.window.decorView
        assertEquals(listOf("2024年2月", "72", "2024年1月", "71"), rows(view))
        delete(view, "71")
        assertEquals(listOf("2024年2月", "72"), rows(view))
        assertEquals(listOf(72), HeartRateDBManager.instance.getAllHeartRate().map { it.heartbeat })
    }
}
