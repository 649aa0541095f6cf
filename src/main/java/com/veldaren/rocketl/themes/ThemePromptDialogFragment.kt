/*
 * Shows a full-screen, untitled dialog over a transparent background that asks the user to apply
 * the theme, with a message filled in with the app name and two buttons. onCreateDialog, onStart
 * and onActivityCreated shape the dialog window, while onCreateView builds the content. Each
 * button reports to the optional OnClickListener set through setOnClickListener, logs an event and
 * dismisses the dialog. With no listener set, the buttons still log and dismiss.
 */
package com.veldaren.rocketl.themes

import android.app.Dialog
import android.app.DialogFragment
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView

import com.myhomescreen.theme.R
import com.veldaren.rocketl.util.Utils

class ThemePromptDialogFragment : DialogFragment() {
    /**
     * The listener lives only in this field, so it is not restored when the framework recreates
     * the fragment and the host must set it again.
     */
    private var onClickListener: OnClickListener? = null

    interface OnClickListener {
        fun onNegativeClick()
        fun onPositiveClick()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The no-title feature has to be requested before the dialog gets its content, so it is
        // done here as the dialog is created.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            // Stretching the window to match its parent and clearing its background lets the
            // inflated layout fill the screen without a default dialog frame.
            dialog.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val dialog = dialog
        val window = dialog.window
        if (window != null) {
            window.attributes.windowAnimations = R.style.DialogAnimation
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater!!.inflate(R.layout.fragment_theme_prompt, container, false)

        val titleTv =
            rootView.findViewById<View>(com.veldaren.rocketl.R.id.textView_theme_prompt_msg) as TextView
        // The layout's message text is used as a format string, so a message such as "Apply %s?"
        // becomes "Apply " plus the app name plus "?".
        val titleText = titleTv.text.toString()
        val finalText = String.format(titleText, getString(R.string.app_name))
        titleTv.text = finalText

        val cancelButton =
            rootView.findViewById<View>(com.veldaren.rocketl.R.id.button_theme_prompt_neg) as Button
        val okButton =
            rootView.findViewById<View>(com.veldaren.rocketl.R.id.button_theme_prompt_pos) as Button

        Utils.trackEvent("theme_prompt_shown", activity)

        // The positive path notifies the listener before logging, while the negative path below
        // logs first. Both use dismissAllowingStateLoss, so a tap after the host has saved its
        // state does not throw.
        okButton.setOnClickListener {
            getOnClickListener()?.onPositiveClick()
            Utils.trackEvent("theme_prompt_set_tapped", activity)
            dismissAllowingStateLoss()
        }

        cancelButton.setOnClickListener {
            Utils.trackEvent("theme_prompt_dialog_cancel_tapped", activity)
            getOnClickListener()?.onNegativeClick()
            dismissAllowingStateLoss()
        }

        rootView.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself on the first layout pass, so the flash animation on
                // the OK button starts only once, after the views have been laid out.
                rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val alphaAnimation =
                    AnimationUtils.loadAnimation(activity, R.anim.flash)
                okButton.startAnimation(alphaAnimation)
            }
        })

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun getOnClickListener(): ThemePromptDialogFragment.OnClickListener? {
        return onClickListener
    }

    fun setOnClickListener(listener: ThemePromptDialogFragment.OnClickListener?) {
        this.onClickListener = listener
    }
}
