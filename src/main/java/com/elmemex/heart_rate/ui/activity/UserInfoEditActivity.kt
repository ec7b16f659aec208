/*
 * Lets the user view and edit a saved profile: nickname, sex, age, height and weight. initView
 * copies the loaded UserBean into the form. The right icon reads the form back into that same
 * object, saves it and closes. The left icon and the back button instead build a separate UserBean
 * from the form and compare it with the loaded one using !=, asking before changes are thrown
 * away.
 */
package com.elmemex.heart_rate.ui.activity

import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.heart_rate.R
import com.elmemex.heart_rate.bean.UserBean

class UserInfoEditActivity : BaseActivity() {
    /**
     * Read once when the activity is created, with a new UserBean when nothing is saved. Both
     * saving and the discard check work against this object.
     */
    private val user = UserBean.getUserInfo() ?: UserBean()

    override fun getLayoutId(): Int {
        return R.layout.activity_user_info_edit_heart
    }

    override fun initView() {
        setContentText(R.string.individualInfo_heart)
        user.userName.also {
            if (it != null) findViewById<EditText>(R.id.nickname).setText(it)
        }
        // A profile with isMen false selects the women button; otherwise the men button is
        // checked.
        if (!user.isMen)
            findViewById<RadioButton>(R.id.sexWomen).isChecked = true
        else findViewById<RadioButton>(R.id.sexMen).isChecked = true
        user.age.also {
            if (it != null) findViewById<EditText>(R.id.age).setText(it.toString())
        }
        user.height.also {
            if (it != null) findViewById<EditText>(R.id.height).setText(it.toString())
        }
        user.weight.also {
            if (it != null) findViewById<EditText>(R.id.weight).setText(it.toString())
        }
    }

    override fun initListener() {
        setRightIcon(R.mipmap.determine) {
            // An empty nickname is saved as none, so settings show it as not filled in.
            user.userName = findViewById<EditText>(R.id.nickname).text.toString().takeIf { it.isNotEmpty() }
            // Text that does not parse becomes null, so an empty or non-numeric field clears the
            // value, e.g. "" or "1.5" for age gives null.
            user.age = findViewById<EditText>(R.id.age).text.toString().toIntOrNull()
            user.height = findViewById<EditText>(R.id.height).text.toString().toIntOrNull()
            user.weight = findViewById<EditText>(R.id.weight).text.toString().toFloatOrNull()
            // If neither button is checked, isMen keeps whatever value it already had.
            when (findViewById<RadioGroup>(R.id.sexGroup).checkedRadioButtonId) {
                R.id.sexMen -> user.isMen = true
                R.id.sexWomen -> user.isMen = false
            }
            UserBean.saveUserInfo(user)
            finish()
        }

        setLeftIcon { editChangeTip() }

    }

    private fun editChangeTip() {
        // A fresh bean is used so the comparison below sees the form without changing the loaded
        // user.
        val temp = UserBean()
        temp.userName = findViewById<EditText>(R.id.nickname).text.toString().takeIf { it.isNotEmpty() }
        temp.age = findViewById<EditText>(R.id.age).text.toString().toIntOrNull()
        temp.height = findViewById<EditText>(R.id.height).text.toString().toIntOrNull()
        temp.weight = findViewById<EditText>(R.id.weight).text.toString().toFloatOrNull()
        // If no sex button is checked, temp keeps UserBean's default isMen rather than the loaded
        // value.
        when (findViewById<RadioGroup>(R.id.sexGroup).checkedRadioButtonId) {
            R.id.sexMen -> temp.isMen = true
            R.id.sexWomen -> temp.isMen = false
        }

        // On a difference a dialog asks first: the trailing action finishes the screen, and the
        // empty negative action leaves the user on it.
        if (temp != user) showAlertDialog(R.string.dropEdit_heart, negativeExe = {}) { finish() }
        else finish()
    }

    /**
     * super is not called, so closing happens only through the check in editChangeTip.
     */
    override fun onBackPressed() {
        editChangeTip()
    }

}
