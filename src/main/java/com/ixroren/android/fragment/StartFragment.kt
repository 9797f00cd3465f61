/*
 * Validates the server address typed on the start screen, turns it into a base URL and pushes the
 * account form above this screen with that URL. Nothing is saved here; the address only travels on
 * as the form's argument.
 */
package com.ixroren.android.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.fragment.app.Fragment

import com.ixroren.android.R
import com.google.android.material.button.MaterialButton

/**
 * First screen when no account is saved: the user enters the server address, and the account form
 * opens for it.
 */
class StartFragment : Fragment() {

    companion object {

        @JvmStatic
        fun newInstance(): StartFragment {
            return StartFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view to the container itself.
        return inflater.inflate(R.layout.fragment_start, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<MaterialButton>(R.id.start_continue_button).setOnClickListener {
            openAccountForm()
        }
    }

    private fun openAccountForm() {
        val input = requireView().findViewById<EditText>(R.id.start_server_input)
        // A blank or whitespace-only field shows the error on the input and keeps the user on this
        // screen.
        if (input.text.toString().isBlank()) {
            input.error = getString(R.string.start_screen_server_required)
            return
        }
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.hideSoftInputFromWindow(view?.windowToken, 0)

        // Every later call appends "/core/..." to the server, so the address gets a scheme (https
        // when none is typed) and loses any trailing "/".
        var server = input.text.toString().trim()
        if (!server.contains("://")) {
            server = "https://$server"
        }
        server = server.trimEnd('/')
        // The form is added over this fragment rather than replacing it, and the back stack entry
        // lets Back return here. commitAllowingStateLoss avoids an exception if the click lands
        // after the state was saved.
        parentFragmentManager.beginTransaction()
            .add(R.id.fragment_container, AccountInputFragment.newInstance(server, null, null))
            .addToBackStack(null)
            .commitAllowingStateLoss()
    }
}
