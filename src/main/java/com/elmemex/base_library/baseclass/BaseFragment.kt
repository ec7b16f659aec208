/*
 * Base fragment whose subclasses supply a layout id and two setup hooks. onCreateView inflates
 * that layout either on its own or nested inside the frameLayout of a shared wrapper layout,
 * chosen by isActionBar. onViewCreated then calls initView and initListener. The action bar
 * helpers search the fragment's root view by id, so they only find their views when the wrapper
 * was inflated. They must run between onCreateView and view destruction because they dereference
 * view with !!.
 */
package com.elmemex.base_library.baseclass

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.elmemex.base_library.R
import com.elmemex.base_library.widget.LoadingDialog

abstract class BaseFragment : Fragment() {

    protected var loadingDialog: LoadingDialog? = null

    // abstract function
    abstract fun getLayoutId(): Int

    abstract fun initView()

    abstract fun initListener()

    /**
     * Overriding this to return true makes onCreateView wrap the subclass layout in
     * R.layout.base_fragment, which the action bar helpers rely on.
     */
    protected open fun isActionBar() = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return if (isActionBar()) {
            // attachToRoot is false because the fragment manager adds the returned view to
            // container itself.
            val baseFragmentView = inflater.inflate(R.layout.base_fragment, container, false)
            val frameLayout = baseFragmentView.findViewById<FrameLayout>(R.id.frameLayout)
            // With attachToRoot true, inflate returns frameLayout rather than the new layout, so
            // the wrapper view is returned explicitly on the next line.
            inflater.inflate(getLayoutId(), frameLayout, true)
            baseFragmentView
        } else {
            inflater.inflate(getLayoutId(), container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initView runs first, so listeners set in initListener can use views prepared there.
        initView()
        initListener()
    }

    /**
     * loading dialog function
     */
    protected fun showLoadingDialog(): LoadingDialog? {
        // Returning null when detached avoids the exception context!! would throw.
        if (!isAdded) {
            return null
        }
        // Each call creates and shows a new dialog and overwrites the stored reference without
        // dismissing an earlier one.
        loadingDialog = LoadingDialog(context!!).apply {
            show()
        }
        return loadingDialog
    }

    private fun dismissLoadingDialog() {
        if (!isAdded) {
            return
        }
        // The dialog is dismissed only while showing, but the field is cleared in both cases. When
        // detached, the method returns earlier and the field is kept.
        if (loadingDialog?.isShowing == true) {
            loadingDialog?.dismiss()
        }
        loadingDialog = null
    }

    /**
     * action bar function
     */
    // left icon
    protected fun setLeftIcon(
        @DrawableRes resId: Int = R.drawable.ic_arrow_back_white_24dp,
        unit: () -> Unit
    ) {
        // findViewById returns null when the id is absent, as without the wrapper, and ?. then
        // skips the call. view!! still throws when no view exists.
        view!!.findViewById<ImageView>(R.id.leftIcon_fragment)?.setImageResource(resId)
        view!!.findViewById<ImageView>(R.id.leftIcon_fragment)?.setOnClickListener {
            unit()
        }
    }

    /**
     * This is null when isActionBar is false.
     */
    protected fun getLeftIcon() = view!!.findViewById<ImageView>(R.id.leftIcon_fragment)

    // content text
    protected fun setContentText(resId: Int) {
        view!!.findViewById<TextView>(R.id.contentText_fragment)?.setText(resId)
    }

    protected fun setContentText(text: String) {
        view!!.findViewById<TextView>(R.id.contentText_fragment)?.text = text
    }

    // right icon
    protected fun setRightIcon(
        @DrawableRes resId: Int = R.drawable.ic_settings_black_24dp,
        unit: () -> Unit
    ) {
        view!!.findViewById<ImageView>(R.id.rightIcon_fragment)?.setImageResource(resId)
        view!!.findViewById<ImageView>(R.id.rightIcon_fragment)?.setOnClickListener {
            unit()
        }
    }

    protected fun getRightIcon() = view!!.findViewById<ImageView>(R.id.rightIcon_fragment)

    // action bar
    protected fun getActionBar(): View? = view!!.findViewById<RelativeLayout>(R.id.actionBar)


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
    ) {
        // When the fragment has no context, nothing is shown and neither callback ever runs.
        context?.run {
            AlertDialog.Builder(this)
                .setCancelable(cancelable)
                .setMessage(message)
                .setNegativeButton(negative) { _, _ -> negativeExe() }
                .setPositiveButton(positive) { _, _ -> positiveExe() }
                .show()
        }
    }

    /**
     * Same as the overload above, but takes the message as text instead of a resource id.
     */
    protected fun showAlertDialog(
        message: String,
        cancelable: Boolean = true,
        @StringRes negative: Int = R.string.no,
        negativeExe: () -> Unit,
        @StringRes positive: Int = R.string.yes,
        positiveExe: () -> Unit
    ) {
        context?.run {
            AlertDialog.Builder(this)
                .setCancelable(cancelable)
                .setMessage(message)
                .setNegativeButton(negative) { _, _ -> negativeExe() }
                .setPositiveButton(positive) { _, _ -> positiveExe() }
                .show()
        }
    }
}
