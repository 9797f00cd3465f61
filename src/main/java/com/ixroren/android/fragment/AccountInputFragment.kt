/*
 * Collects an account name and password for one server and hands them to the hosting MainActivity
 * to start a session. The same screen also leads to settings, single sign-on, adding an account,
 * password reset and offline files. newInstance packs the server address, account and password
 * into the arguments bundle; onCreate reads the address into serverAddress, and onViewCreated
 * fills the fields from the same bundle, loads the server's custom image and wires the buttons.
 * The login button and the keyboard's done action both go through login(). An offline file list
 * task runs each time the view is created and reveals the offline files button only when it finds
 * files.
 */
package com.ixroren.android.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.ixroren.android.FileListLoader
import com.ixroren.android.PropertyMap
import com.ixroren.android.R
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.activity.MainActivity
import com.ixroren.android.activity.SettingsActivity
import com.ixroren.android.components.SnackbarHelper
import com.ixroren.android.retrofit.response.GenericCommandResponse
import com.ixroren.android.task.OfflineFileListTask
import com.ixroren.android.util.ApiRequests
import com.ixroren.android.util.DialogHelper
import com.google.android.material.button.MaterialButton

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * This fragment shows the account input
 */
class AccountInputFragment : Fragment() {
    /**
     * Set in onCreate from the arguments, with an empty string as the fallback. It is shown on
     * screen, used as the base of the image URL, and passed to login, password reset, SSO and
     * add-account.
     */
    private lateinit var serverAddress: String

    companion object {

        /**
         * These keys must match the ones read in onCreate and onViewCreated; null arguments are
         * stored as-is and later read back as empty strings.
         */
        @JvmStatic
        fun newInstance(serverAddress: String?, account: String?, password: String?): AccountInputFragment {
            return AccountInputFragment().apply {
                arguments = Bundle().apply {
                    putString("SERVER_ADDRESS_EXTRA", serverAddress)
                    putString("ACCOUNT_EXTRA", account)
                    putString("SERVER_PASSWORD_EXTRA", password)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = Slide(Gravity.END)
        serverAddress = arguments?.getString("SERVER_ADDRESS_EXTRA") ?: ""
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account_input, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The path is appended directly to serverAddress, so an address "x" gives
        // "x/core/getcustomimage?type=main", and a trailing slash on the address would produce a
        // double slash.
        Glide.with(this).load("$serverAddress/core/getcustomimage?type=main").into(requireView().findViewById<ImageView>(ViewIds.customImage))
        requireView().findViewById<TextView>(ViewIds.accountInputServer).text = serverAddress
        requireView().findViewById<EditText>(ViewIds.accountInput).setText(arguments?.getString("ACCOUNT_EXTRA") ?: "")
        requireView().findViewById<EditText>(ViewIds.accountInputPassword).setText(arguments?.getString("SERVER_PASSWORD_EXTRA") ?: "")

        requireView().findViewById<ImageView>(ViewIds.backButton).setOnClickListener {
            (activity as AppCompatActivity?)?.onBackPressed()
        }

        requireView().findViewById<ImageView>(ViewIds.settingsButton).setOnClickListener {
            startActivity(Intent(context, SettingsActivity::class.java))
        }

        // The done key on the password field logs in and consumes the event; any other action
        // returns false so the default handling still runs.
        requireView().findViewById<EditText>(ViewIds.accountInputPassword).setOnEditorActionListener { _, actionId, _ ->

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                login()
                return@setOnEditorActionListener true
            }

            return@setOnEditorActionListener false

        }

        requireView().findViewById<MaterialButton>(ViewIds.loginButton).setOnClickListener {
            login()
        }

        requireView().findViewById<TextView>(ViewIds.forgotPasswordText).setOnClickListener {
            forgotPassword()
        }

        requireView().findViewById<MaterialButton>(ViewIds.ssoButton).setOnClickListener {
            (activity as MainActivity?)?.showSsoFragment(serverAddress)
        }

        requireView().findViewById<MaterialButton>(ViewIds.addAccountButton).setOnClickListener {
            (activity as MainActivity?)?.showAddAccountInput(serverAddress)
        }

        // context!! throws if the fragment is detached at this point. The callback can arrive
        // after the user has left, so isAdded is checked before touching the view; the button
        // stays hidden when loading fails or the list is empty.
        OfflineFileListTask(context!!, object: FileListLoader.FileListCallback {
            override fun onFileListLoaded(success: Boolean, loader: FileListLoader) {
                if(success && loader.fileList.isNotEmpty() && isAdded){
                    requireView().findViewById<MaterialButton>(ViewIds.offlineFilesButton).apply {
                        visibility = View.VISIBLE
                    }
                    requireView().findViewById<MaterialButton>(ViewIds.offlineFilesButton).setOnClickListener {
                        (activity as MainActivity?)?.openLocalBrowse()
                    }
                }
            }
        }).execute("")
    }

    /**
     * Hides the keyboard first, then either rejects the input with a snackbar or builds the
     * session properties for MainActivity.startAccountSession.
     */
    private fun login() {
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view?.windowToken, 0)

        // Blank means empty or whitespace only; the values sent below are not trimmed, so any
        // surrounding spaces reach the session unchanged.
        if (requireView().findViewById<EditText>(ViewIds.accountInput).text.toString().isBlank() || requireView().findViewById<EditText>(ViewIds.accountInputPassword).text.toString().isBlank()) {
            (activity
                    ?.findViewById<ViewGroup>(android.R.id.content)
                    ?: throw NullPointerException()
                    ).let {
                SnackbarHelper.make(it, 1, getString(R.string.incomplete_account_info)).show()
            }
            return
        }
        // Besides the three user values, a fixed OS value is added to the map.
        PropertyMap().apply {
            put("server", serverAddress)
            put("account", requireView().findViewById<EditText>(ViewIds.accountInput).text.toString())
            put("password", requireView().findViewById<EditText>(ViewIds.accountInputPassword).text.toString())
            put("OS", "TONIDO_CLOUD")
        }.apply {
            (activity as MainActivity?)?.startAccountSession(this)
        }
    }

    /**
     * Opens a dialog prefilled with the trimmed account text and gives it requestPasswordReset,
     * which takes a profile, calls the reset endpoint for serverAddress and reports the outcome in
     * a snackbar; a snackbar call throws if the fragment has no activity by then.
     */
    private fun forgotPassword() {
        val requestPasswordReset: (String) -> Unit = { profile ->
            ApiRequests.resetPassword(serverAddress, profile, object : Callback<GenericCommandResponse> {
                override fun onResponse(call: Call<GenericCommandResponse>, response: Response<GenericCommandResponse>) {
                    // Success needs an HTTP success and a command result other than 0; a missing
                    // body or result also passes, since null != 0.
                    if (response.isSuccessful && response.body()?.command?.result != 0) {
                        (activity
                                ?.findViewById<ViewGroup>(android.R.id.content)
                                ?: throw NullPointerException()
                                ).let {
                            SnackbarHelper.make(it, 0, getString(R.string.forgot_password_confirmation)).show()
                        }
                    } else {
                        // Other cases reuse onFailure with the server's message; when that message
                        // is null or blank, onFailure shows the generic error string instead.
                        onFailure(call, Throwable(response.body()?.command?.message))
                    }
                }

                override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                    (activity
                            ?.findViewById<ViewGroup>(android.R.id.content)
                            ?: throw NullPointerException()
                            ).let {
                        SnackbarHelper.make(it, 0, if (t.message.isNullOrBlank()) getString(R.string.forgot_password_error) else t.message?:"").show()
                    }
                }
            })
        }
        DialogHelper.showForgotPasswordDialog(context!!, requireView().findViewById<EditText>(ViewIds.accountInput).text.toString().trim(), requestPasswordReset).show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
