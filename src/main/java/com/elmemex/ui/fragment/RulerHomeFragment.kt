/*
 * A home screen of tool buttons: each one opens a measuring activity, and a flash button switches
 * the camera torch. initView builds and shows an ad, and initListener wires the buttons; both use
 * requireView, so they run only once the view exists. Buttons that need a runtime permission go
 * through askPermission, which runs the launch callback directly or after a dialog and a request.
 * openFlashLight flips the torch and keeps the shared isOpen flag in step; onDestroy releases the
 * ad and any camera still holding the torch.
 */
package com.elmemex.ui.fragment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.text.TextUtils
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.elmemex.ad.manager.AdController
import com.elmemex.base_library.baseclass.BaseFragment
import com.elmemex.base_library.utils.toast
import com.elmemex.ruler.R
import com.elmemex.ui.CompassActivity
import com.elmemex.ui.CycleRulerActivity
import com.elmemex.ui.DistanceActivity
import com.elmemex.ui.HandleActivity
import com.elmemex.ui.HorizontalActivity
import com.elmemex.ui.SoundActivity
import com.elmemex.ui.activity.RulerActivity2
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission

class RulerHomeFragment : BaseFragment() {

    /**
     * Torch state as this fragment last set it, not read back from the hardware; openFlashLight
     * uses it on both API paths to pick on or off.
     */
    var isOpen = false

    /** Below API 23, the camera that holds the torch on; the torch goes out when it is released. */
    private var camera: Camera? = null
    override fun getLayoutId(): Int = R.layout.fragment_ruler_home
    /**
     * Built in initView and destroyed in onDestroy, so it exists only while the fragment does.
     */
    private var adController: AdController? = null

    override fun initView() {
        setContentText(R.string.ruler)
        val actionBar = getActionBar()
        actionBar?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.them_ruler))
        adController =
            AdController.Builder(requireActivity(), "ruler")
                .setContainer(requireView().findViewById(R.id.frameLayoutAd))
                .create()
        adController?.show()
    }

    override fun isActionBar(): Boolean {
        return true
    }

    /**
     * The ruler and gradienter buttons start their activities directly. The cycle ruler, distance
     * and mark buttons need CAMERA, the dB button needs RECORD_AUDIO and the compass button needs
     * ACCESS_COARSE_LOCATION.
     */
    override fun initListener() {
        requireView().findViewById<RelativeLayout>(R.id.rulerBtn).setOnClickListener {
            startActivity(Intent(context, RulerActivity2::class.java))
        }
        requireView().findViewById<RelativeLayout>(R.id.cycleRulerBtn).setOnClickListener {
            askPermission(arrayOf(Manifest.permission.CAMERA)) {
                startActivity(Intent(context, CycleRulerActivity::class.java))
            }
        }
        requireView().findViewById<RelativeLayout>(R.id.flashBtn).setOnClickListener {
            openFlashLight()
        }

        requireView().findViewById<RelativeLayout>(R.id.dbBtn).setOnClickListener {
            askPermission(arrayOf(Manifest.permission.RECORD_AUDIO)) {
                startActivity(Intent(context, SoundActivity::class.java))
            }
        }

        requireView().findViewById<RelativeLayout>(R.id.compassBtn).setOnClickListener {
            askPermission(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                startActivity(Intent(context, CompassActivity::class.java))
            }
        }

        requireView().findViewById<RelativeLayout>(R.id.gradienterBtn).setOnClickListener {
            startActivity(Intent(context, HorizontalActivity::class.java))
        }

        requireView().findViewById<RelativeLayout>(R.id.distanceBtn).setOnClickListener {
            askPermission(arrayOf(Manifest.permission.CAMERA)) {
                startActivity(Intent(context, DistanceActivity::class.java))
            }
        }

        requireView().findViewById<RelativeLayout>(R.id.markBtn).setOnClickListener {
            askPermission(arrayOf(Manifest.permission.CAMERA)) {
                startActivity(Intent(context, HandleActivity::class.java))
            }
        }
    }

    // 询问权限
    private fun askPermission(permission: Array<String>, method: () -> Unit) {
        // Every permission in the array must already be granted for the callback to run at once
        // with no dialog; one missing entry sends the whole array through the explanation dialog.
        if (permission.all { ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED }) {//有权限
            method()
        } else {
            // transformText turns the permission strings into display names, which are joined
            // inside quotes into the explanation message.
            val list = Permission.transformText(context, permission)
            val msg = String.format(
                "该功能的使用需要使用%s权限才可正常运行，否则无法正常使用",
                "\"" + TextUtils.join("、", list) + "\""
            )
            // Only the positive button starts the runtime request. The negative button just closes
            // the dialog, so the callback never runs.
            AlertDialog.Builder(requireContext())
                .setMessage(msg)
                .setTitle("申请权限")
                .setPositiveButton("去申请") { _, _ ->
                    AndPermission
                        .with(this)
                        .runtime()
                        .permission(permission)
                        .onGranted {
                            method()
                        }
                        .onDenied {
                            // hasAlwaysDeniedPermission checks whether any denied permission can
                            // no longer be asked for. If so, a second dialog appears whose
                            // positiveExe runs the callback and whose negativeExe opens the app's
                            // settings page with request code 0. Otherwise the callback runs
                            // directly.
                            if (AndPermission.hasAlwaysDeniedPermission(context!!, it)) {
                                val list = Permission.transformText(context, it)
                                val message = getString(
                                    R.string.message_permission_rationale,
                                    TextUtils.join("\n", list)
                                )
                                showAlertDialog(message,
                                    positiveExe = {
                                        method()
                                    },
                                    negativeExe = {
                                        AndPermission
                                            .with(this)
                                            .runtime()
                                            .setting().start(0)
                                    })
                            } else {
                                method()
                            }
                        }
                        .start()
                }
                .setNegativeButton("不使用了") { _, _ ->

                }
                .show()
        }

    }

    /**
     * Toggles the torch on each call: through CameraManager.setTorchMode from API 23, and through
     * the old Camera API below that.
     */
    private fun openFlashLight() {
        // On a device without a flash, only a toast is shown and isOpen is left unchanged.
        if (!requireContext().packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            toast(R.string.tips_flash)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val cameraManager =
                requireContext().getSystemService(Context.CAMERA_SERVICE) as CameraManager
            var cameraId: String? = null
            // Goes through every camera and keeps the last non-front one that reports a flash. For
            // ids "0" (back, flash) and "1" (front), "0" is chosen. A camera whose facing is null
            // is not skipped.
            for (id in cameraManager.cameraIdList) {
                val cameraCharacteristics = cameraManager.getCameraCharacteristics(id)
                val facing =
                    cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)
                // 不考虑前置闪光灯
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue
                }
                val flashInfo =
                    cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
                if (flashInfo != null && flashInfo) {
                    cameraId = id
                }
            }
            // When no suitable camera is found, nothing is switched and isOpen keeps its value.
            if (cameraId != null) {
                if (!isOpen) {
                    cameraManager.setTorchMode(cameraId, true)
                    isOpen = true
                } else {
                    cameraManager.setTorchMode(cameraId, false)
                    isOpen = false
                }
            }
        } else {
            // API 23 以下使用 Camera
            val cameraM = camera ?: Camera.open()
            val parameters = cameraM.parameters
            if (!isOpen) {
                parameters.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                isOpen = true
            } else {
                parameters.flashMode = Camera.Parameters.FLASH_MODE_OFF
                isOpen = false
            }
            // Parameters are edited on a copy and only take effect once assigned back to the
            // camera. The camera is kept while the torch is on and released when it goes off.
            cameraM.parameters = parameters
            if (isOpen) {
                camera = cameraM
            } else {
                cameraM.stopPreview()
                cameraM.release()
                camera = null
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The ad controller is created in initView and released here so it does not outlive the
        // fragment; so is a camera still holding the torch on.
        adController?.destroy()
        camera?.release()
        camera = null
    }
}
