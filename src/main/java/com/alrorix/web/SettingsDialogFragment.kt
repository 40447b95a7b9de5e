/*
 * Shows a full-screen dialog that loads the stored web address and three switch settings into its
 * views, then writes them back through WebPreferences on Save. Save and Close both notify the host
 * activity through Listener when it implements it, then dismiss. Close writes nothing, so any
 * edits are dropped.
 */
package com.alrorix.web

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment

class SettingsDialogFragment : DialogFragment() {

    /**
     * Created on first use in onViewCreated, after the fragment is attached, because
     * requireContext would throw before that.
     */
    private val prefs by lazy { WebPreferences(requireContext()) }

    /**
     * Implemented by the host activity; if it is not, both buttons still dismiss the dialog, just
     * without a callback.
     */
    interface Listener {
        fun onSettingsSaved()
        fun onSettingsClosed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Theme_ATPOSWeb)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val edtWebUrl = view.findViewById<EditText>(R.id.editWebUrl)
        val switchKeepScreenOn = view.findViewById<SwitchCompat>(R.id.switchKeepScreenOn)
        val switchPullToReload = view.findViewById<SwitchCompat>(R.id.switchPullToReload)
        val switchLockLandscape = view.findViewById<SwitchCompat>(R.id.switchLockLandscape)

        edtWebUrl.setText(prefs.webUrl)
        switchKeepScreenOn.isChecked = prefs.keepScreenOn
        switchPullToReload.isChecked = prefs.pullToReloadEnabled
        switchLockLandscape.isChecked = prefs.lockLandscapeEnabled

        view.findViewById<Button>(R.id.btnSave).setOnClickListener {
            val normalizedUrl = prefs.normalizeUrl(edtWebUrl.text.toString())
            prefs.webUrl = normalizedUrl
            prefs.keepScreenOn = switchKeepScreenOn.isChecked
            prefs.pullToReloadEnabled = switchPullToReload.isChecked
            prefs.lockLandscapeEnabled = switchLockLandscape.isChecked
            // The toast and the callback run before dismiss, while the fragment is still attached,
            // so requireContext still has a context.
            Toast.makeText(requireContext(), getString(R.string.settings_saved), Toast.LENGTH_SHORT).show()
            (activity as? Listener)?.onSettingsSaved()
            dismiss()
        }

        view.findViewById<Button>(R.id.btnClose).setOnClickListener {
            (activity as? Listener)?.onSettingsClosed()
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs in onStart because the dialog window exists by then. The window is stretched to
        // full size and its default background is cleared, so only the inflated layout is drawn.
        dialog?.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawableResource(android.R.color.transparent)
        }
    }
}
