/*
 * Controls the camera flash as a torch through CameraManager on Android M and later, and does
 * nothing on older versions. Construction picks the first listed camera, switches its torch off
 * and registers a callback. That callback, not setTorchMode, is what sets torchIsOn, and it
 * ignores changes on other cameras. Listeners hear of every state change on the chosen camera,
 * whether it was caused here or elsewhere.
 */
package com.veldaren.rocketl.notifications

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.os.Build

class TorchController(context: Context, private val onTorchEvent: OnTorchEvent?) {
    private var cameraManager: CameraManager? = null
    private var torchCallback: CameraManager.TorchCallback? = null
    var camId: String? = null
        private set
    var torchIsOn: Boolean = false

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            torchCallback = object : CameraManager.TorchCallback() {
                override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                    super.onTorchModeChanged(camId!!, enabled)
                    if (cameraId == camId) {
                        torchIsOn = enabled
                        onTorchEvent?.onTorchModeChanged(enabled)
                    }
                }
            }
            initTorch()
        }
    }

    /**
     * Has no effect below Android M; a CameraAccessException is printed and the torch state stays
     * unchanged.
     */
    fun setTorchMode(enabled: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                cameraManager!!.setTorchMode(camId!!, enabled)
            } catch (e: CameraAccessException) {
                e.printStackTrace()
            }

        }
    }

    private fun initTorch() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val cameraIdList = cameraManager!!.cameraIdList
                // With no cameras, camId stays null and no callback is registered.
                if (cameraIdList.size != 0) {
                    camId = cameraManager!!.cameraIdList[0]
                    // Forces a known off state so that torchIsOn starts in step with the hardware
                    // before the callback is registered.
                    cameraManager!!.setTorchMode(camId!!, false)
                    torchIsOn = false
                    cameraManager!!.registerTorchCallback(torchCallback!!, null)
                }
            } catch (e: CameraAccessException) {
                e.printStackTrace()
            }

        }
    }

    interface OnTorchEvent {
        fun onTorchModeChanged(enabled: Boolean)
    }
}
