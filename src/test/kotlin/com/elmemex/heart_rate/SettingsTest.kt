/*
 * Checks the settings screen and what it opens: the profile summary and its editor, the about
 * page, the guide, the privacy and agreement pages and the feedback form. Every test starts from
 * the profile stored by savedUser, and setting builds SettingActivity only on first use, so a test
 * can change stored data before the screen reads it. open clicks a row and returns the intent the
 * settings screen started, which start then turns into a running activity, since Robolectric
 * launches nothing by itself. Expected labels are the app's Chinese texts, including the
 * placeholder shown for an unset field.
 */
package com.elmemex.heart_rate

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.elmemex.AppTest
import com.elmemex.base_library.WebViewActivity
import com.elmemex.base_library.ui.AgreementContentActivity
import com.elmemex.base_library.utils.SPUtil
import com.elmemex.heart_rate.bean.UserBean
import com.elmemex.heart_rate.feedback.SendFeedbackActivity
import com.elmemex.heart_rate.ui.activity.AboutActivity
import com.elmemex.heart_rate.ui.activity.BootPageActivity
import com.elmemex.heart_rate.ui.activity.HomeActivity
import com.elmemex.heart_rate.ui.activity.SettingActivity
import com.elmemex.heart_rate.ui.activity.UserInfoEditActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SettingsTest : AppTest() {

    /**
     * Runs before each test, so all tests start with the same stored profile.
     */
    @Before
    fun savedUser() = UserBean.saveUserInfo(UserBean("Tom", 30, 180, 75.5f, true))

    /**
     * Lazy, so the activity is created only when a test first touches it, after any change to
     * stored data.
     */
    private val setting by lazy { Robolectric.buildActivity(SettingActivity::class.java).setup().get() }

    /** Clicks a settings row and returns the intent it started. */
    private fun open(id: Int): Intent {
        // Clicks a row and returns the intent the settings screen started in response.
        setting.findViewById<View>(id).performClick()
        return shadowOf(setting).nextStartedActivity
    }

    /**
     * Takes the activity through create, start and resume with the given intent, as a real launch
     * would.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent) =
        Robolectric.buildActivity(cls, intent).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The five profile rows in display order: nickname, sex, age, height, weight.
     */
    private fun Activity.texts() =
        listOf(R.id.nickName, R.id.sex, R.id.age, R.id.height, R.id.weight).map { text(it) }

    @Test
    fun settingsShowsUserAndTheSavedEdit() {
        // Age, height and weight carry their units, and weight keeps one decimal.
        assertEquals(listOf("Tom", "男", "30岁", "180cm", "75.5kg"), setting.texts())
        setting.findViewById<View>(R.id.userInfo).performClick()
        val request = shadowOf(setting).nextStartedActivityForResult
        assertEquals(SettingActivity.REQUEST_RESULT, request.requestCode)

        val edit = start(UserInfoEditActivity::class.java, request.intent)
        assertEquals("Tom", edit.text(R.id.nickname))
        edit.findViewById<EditText>(R.id.nickname).setText("Ann")
        edit.findViewById<EditText>(R.id.age).setText("25")
        // An emptied height must come back as the placeholder.
        edit.findViewById<EditText>(R.id.height).setText("")
        edit.findViewById<EditText>(R.id.weight).setText("50")
        edit.findViewById<RadioButton>(R.id.sexWomen).isChecked = true
        // The right toolbar icon saves and closes the editor.
        edit.findViewById<View>(R.id.rightIcon).performClick()
        assertTrue(edit.isFinishing)

        // The result is RESULT_CANCELED, yet the summary shows the new values, so its refresh does
        // not depend on RESULT_OK.
        shadowOf(setting).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        // Weight 50 is shown as 50.0kg.
        assertEquals(listOf("Ann", "女", "25岁", "未填写", "50.0kg"), setting.texts())
    }

    @Test
    fun aFirstSaveShowsInTheOpenSettings() {
        // Removes the stored profile before the lazy screen first reads it, so every row shows the
        // placeholder.
        SPUtil.getInstance().putString("user_info", null)
        assertEquals("未填写", setting.text(R.id.nickName))
        setting.findViewById<View>(R.id.userInfo).performClick()
        val request = shadowOf(setting).nextStartedActivityForResult
        val edit = start(UserInfoEditActivity::class.java, request.intent)
        edit.findViewById<EditText>(R.id.nickname).setText("Ann")
        // Saving only a nickname into an empty profile must still reach the open settings screen.
        edit.findViewById<View>(R.id.rightIcon).performClick()
        shadowOf(setting).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Ann", setting.text(R.id.nickName))
    }

    @Test
    fun leavingTheEditAsksOnlyWhenSomethingChanged() {
        // An editor with no edits closes on back without asking.
        val unchanged = start(UserInfoEditActivity::class.java, Intent())
        unchanged.onBackPressed()
        assertTrue(unchanged.isFinishing)
        assertNull(ShadowDialog.getLatestDialog())

        val edit = start(UserInfoEditActivity::class.java, Intent())
        edit.findViewById<EditText>(R.id.weight).setText("80")
        // After a change, the left icon asks first; the negative button keeps the editor open.
        edit.findViewById<View>(R.id.leftIcon).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(edit.isFinishing)
        edit.onBackPressed()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(edit.getString(R.string.dropEdit_heart), ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Confirming drops the edit: the editor finishes and the stored weight stays 75.5.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(edit.isFinishing)
        assertEquals(75.5f, UserBean.getUserInfo()!!.weight)
    }

    @Test
    fun aboutShowsNameVersionAndRecordNumber() {
        // Robolectric knows no launcher icons; a device has one.
        shadowOf(setting.packageManager).setApplicationIcon(setting.packageName, ColorDrawable())
        // The about page shows name, version and a record number.
        val about = start(AboutActivity::class.java, open(R.id.aboutUs))
        assertEquals("心率测量", about.text(R.id.appName))
        assertEquals("1.0", about.text(R.id.version))
        assertEquals("粤ICP备18161391号-11A", about.text(R.id.appBeiAn))
        // Adding a CHANNEL entry to the app's metadata switches the record number shown by the
        // next about page.
        shadowOf(setting.packageManager).getInternalMutablePackageInfo(setting.packageName)
            .applicationInfo!!.metaData.putString("CHANNEL", "_vivo")
        assertEquals("粤ICP备18161391号-26A", start(AboutActivity::class.java, Intent()).text(R.id.appBeiAn))
    }

    @Test
    fun guideFromSettingsOnlyClosesAndTheFirstRunGuideOpensHome() {
        // Opened from settings, the guide's button carries the know label and only closes the
        // guide, starting nothing.
        val again = start(BootPageActivity::class.java, open(R.id.howMeasurement))
        assertEquals(again.getString(R.string.know_heart), again.text(R.id.goToHome))
        again.findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        again.findViewById<View>(R.id.goToHome).performClick()
        assertTrue(again.isFinishing)
        assertNull(shadowOf(again).nextStartedActivity)

        // Opened with a plain intent, it is the first-run guide: the enter button stays hidden
        // until page index 2, where the page indicator hides instead.
        val first = start(BootPageActivity::class.java, Intent())
        val enter = first.findViewById<View>(R.id.goToHome)
        assertEquals(View.GONE, enter.visibility)
        first.findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        assertEquals(View.VISIBLE, enter.visibility)
        assertEquals(View.GONE, first.findViewById<View>(R.id.radioGroup).visibility)
        enter.performClick()
        // Entering starts HomeActivity and closes the guide.
        assertEquals(HomeActivity::class.java.name, shadowOf(first).nextStartedActivity.component?.className)
        assertTrue(first.isFinishing)
    }

    @Test
    fun privacyAndAgreementOpenTheirPages() {
        // Privacy opens the web page activity, with a URL carrying the app name and package as
        // query parameters.
        val privacy = open(R.id.privacyClause)
        assertEquals(WebViewActivity::class.java.name, privacy.component?.className)
        assertEquals(
            "https://privacy.example/android/privacy_policy.html?app_name=心率测量&pack_name=com.elmemex.heart_rate",
            privacy.getStringExtra("url_key")
        )
        // The user agreement goes to the shared agreement activity with its flag extra.
        val agreement = open(R.id.userProtocol)
        assertEquals(AgreementContentActivity::class.java.name, agreement.component?.className)
        assertEquals("fuwu", agreement.getStringExtra("agreement_flag"))
    }

    @Test
    fun feedbackRefusesABlankTextAndSendsAFilledOne() {
        // Text of spaces only counts as blank: it raises the not-empty toast and neither sends nor
        // closes.
        val feedback = start(SendFeedbackActivity::class.java, open(R.id.questionFeedback))
        val content = feedback.findViewById<EditText>(R.id.feedbackContent)
        content.setText("  ")
        feedback.findViewById<View>(R.id.send).performClick()
        assertEquals(feedback.getString(R.string.feedbackNotNull_heart), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(feedback).nextStartedActivity)
        assertFalse(feedback.isFinishing)

        // Filled text is sent trimmed in an ACTION_SEND intent, and the form closes.
        content.setText(" The pulse is off ")
        feedback.findViewById<View>(R.id.send).performClick()
        val sent = shadowOf(feedback).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("The pulse is off", sent.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(feedback.isFinishing)
    }
}
