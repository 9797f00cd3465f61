package com.ixroren.android.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ixroren.android.AccountInfo;
import com.ixroren.android.PropertyMap;
import com.ixroren.android.R;
import com.ixroren.android.activity.MainActivity;
import com.ixroren.android.util.DialogHelper;

import kotlin.Unit;

/**
 * Dialog fragment that is used to retrieve device code from user
 */
public class AccountEntryDialog extends DialogFragment {
    /**
     * These values are given at construction, kept in the arguments so that a re-created dialog
     * has them too, and later used to build the new account once a device code is entered.
     */
    private boolean adminApproval;
    private String account;
    private String server;

    /**
     * The system re-creates the dialog (after a rotation or a restored process) through this
     * constructor; the values then come from the arguments.
     */
    public AccountEntryDialog() {
    }

    public AccountEntryDialog(boolean adminApproval, String account, String server) {
        Bundle args = new Bundle();
        args.putBoolean("ADMIN_APPROVAL_PARAM", adminApproval);
        args.putString("ACCOUNT_PARAM", account);
        args.putString("SERVER_PARAM", server);
        setArguments(args);
    }

    @Nullable
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        adminApproval = requireArguments().getBoolean("ADMIN_APPROVAL_PARAM");
        account = requireArguments().getString("ACCOUNT_PARAM");
        server = requireArguments().getString("SERVER_PARAM");
        // submitAccount is handed over as the dialog's callback, so the dialog closes only when
        // that method calls dismiss().
        return DialogHelper.Companion.showAddAccountDcaCodeDialog(getContext(), adminApproval, this::submitAccount);
    }

    /**
     * Add device account and start loading files
     *
     * @param deviceCode device code
     * @return Kotlin handlers requirement
     */
    private Unit submitAccount(String deviceCode) {
        // An empty code only shows a message and leaves the dialog open for another try.
        if (deviceCode.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.incomplete_account_info), Toast.LENGTH_SHORT).show();
        } else {
            addAccount(account, server, deviceCode, adminApproval);
            dismiss();
        }
        // Kotlin function types expect a Unit result, so every path returns Unit.INSTANCE.
        return Unit.INSTANCE;
    }

    /**
     * Pass the new account to {@link com.ixroren.android.activity.MainActivity}
     *
     * @param account     account name
     * @param server      server URl
     * @param deviceCode  device code
     * @param adminApproval approval flag
     */
    private void addAccount(String account, String server, String deviceCode, boolean adminApproval) {
        final PropertyMap map = new PropertyMap();
        map.put("account", account);
        map.put("server", server);
        map.put("devicecodetoken", deviceCode);
        // The adminapproval key is present only when approval is required; otherwise it is left
        // out entirely.
        if (adminApproval) {
            map.put("adminapproval", "admin");
        }
        final AccountInfo info = new AccountInfo(map);
        // Accounts added here are always marked non-admin and tagged with the fixed os value
        // below.
        info.setIsAdmin("0");
        info.setOs("TONIDO_CLOUD");
        ((MainActivity) getActivity()).saveAccountAndLoad(info);
    }
}
