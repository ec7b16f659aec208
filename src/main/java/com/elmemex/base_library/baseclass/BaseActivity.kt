package com.elmemex.base_library.baseclass

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.elmemex.base_library.R
import com.gyf.immersionbar.ImmersionBar

/**
 * Twin of BaseFragment for activities: optional shared action bar, status bar colour, and the
 * initView/initListener hooks.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Created on first use in onCreate; subclasses change the status bar colour through it and call
     * init() again.
     */
    protected val immersionBar: ImmersionBar by lazy { ImmersionBar.with(this) }

    // abstract function
    abstract fun getLayoutId(): Int

    abstract fun initView()

    abstract fun initListener()

    /**
     * Returning false skips the shared bar layout, so the bar setters below find no views and do
     * nothing.
     */
    protected open fun isActionBar() = true

    /**
     * Read once in onCreate; later colour changes go through immersionBar.
     */
    @ColorRes
    open fun getStatusBarColor(): Int = R.color.them_base

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isActionBar()) {
            // The base layout must hold the frameLayout container that the subclass layout is
            // inflated into.
            setContentView(R.layout.base_activity)
            // The subclass layout goes under the shared action bar.
            LayoutInflater.from(this).inflate(getLayoutId(), findViewById<FrameLayout>(R.id.frameLayout), true)
            // The bar's back arrow closes the page unless the subclass sets its own action.
            getLeftIcon()?.setOnClickListener { finish() }
        } else {
            setContentView(getLayoutId())
        }
        // Applied before initView, so a subclass that restyles the bar there overrides these
        // settings.
        immersionBar.statusBarColor(getStatusBarColor()).fitsSystemWindows(true).init()
        // initView runs before initListener, so listeners can rely on views that initView has set
        // up.
        initView()
        initListener()
    }

    /**
     * action bar function
     */
    // left icon
    protected fun setLeftIcon(
        @DrawableRes resId: Int = R.drawable.ic_arrow_back_white_24dp,
        unit: () -> Unit
    ) {
        // The icon is only found when isActionBar() returned true.
        getLeftIcon()?.setImageResource(resId)
        // Replaces the default finish action set in onCreate.
        getLeftIcon()?.setOnClickListener {
            unit()
        }
    }

    /**
     * Null unless the current layout has this id, as when isActionBar() is false.
     */
    protected fun getLeftIcon(): ImageView? = findViewById(R.id.leftIcon)

    // content text
    protected fun setContentText(@StringRes resId: Int) {
        // Does nothing without a contentText view.
        findViewById<TextView>(R.id.contentText)?.setText(resId)
    }

    protected fun setContentText(text: String) {
        findViewById<TextView>(R.id.contentText)?.text = text
    }

    // right icon
    protected fun setRightIcon(
        @DrawableRes resId: Int = R.drawable.ic_settings_black_24dp,
        unit: () -> Unit
    ) {
        getRightIcon()?.setImageResource(resId)
        getRightIcon()?.setOnClickListener {
            unit()
        }
    }

    protected fun getRightIcon(): ImageView? = findViewById(R.id.rightIcon)

    /**
     * alert dialog function
     */
    protected fun showAlertDialog(
        @StringRes message: Int,
        cancelable: Boolean = true,
        @StringRes negative: Int = R.string.no,
        negativeExe: () -> Unit,
        @StringRes positive: Int = R.string.yes,
        positiveExe: () -> Unit
    ) = showAlertDialog(getString(message), cancelable, negative, negativeExe, positive, positiveExe)

    /**
     * Each button runs its action and dismisses the dialog. When cancelable, back closes the
     * dialog without running either action.
     */
    protected fun showAlertDialog(
        message: String,
        cancelable: Boolean = true,
        @StringRes negative: Int = R.string.no,
        negativeExe: () -> Unit,
        @StringRes positive: Int = R.string.yes,
        positiveExe: () -> Unit
    ) {
        AlertDialog.Builder(this)
            .setCancelable(cancelable)
            .setMessage(message)
            .setNegativeButton(negative) { _, _ -> negativeExe() }
            .setPositiveButton(positive) { _, _ -> positiveExe() }
            .show()
    }
}
