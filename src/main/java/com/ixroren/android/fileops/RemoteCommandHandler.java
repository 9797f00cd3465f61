/*
 * Pulls remote management commands for this client from the server, acknowledges them, then
 * applies each one in order. fetchCommands posts the client id and a device status string, and
 * onNetworkCallComplete parses the reply into the shared AppState remoteCommands list before
 * calling sendAck. The ack reply comes back to onNetworkCallComplete and starts processCommands.
 * processCommands drains that list from the front, setting AppState flags, showing snackbars or
 * wiping files, and finally tells the Callback whether any command blocked or wiped the client.
 * Each reply is routed by its request tag, so the fetch must come before the ack.
 */
package com.ixroren.android.fileops;

import android.content.Context;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.ixroren.android.AppState;
import com.ixroren.android.PreferenceStore;
import com.ixroren.android.PropertyMap;
import com.ixroren.android.R;
import com.ixroren.android.RequestMethod;
import com.ixroren.android.ResponseParser;
import com.ixroren.android.activity.MainActivity;
import com.ixroren.android.components.SnackbarHelper;
import com.ixroren.android.util.FileCloudUtils;
import com.ixroren.android.util.OfflineSyncUtils;
import com.ixroren.android.network.HttpRequest;
import com.ixroren.android.network.LogUploadTask;

import java.io.ByteArrayInputStream;
import timber.log.Timber;


/** RemoteCommandHandler fetches remote management commands from the server,
  acknowledges them and handles each one, such as remote wipe or login blocks. */
public class RemoteCommandHandler implements HttpRequest.NetworkCallback
{
    /**
     * Used to show snackbars and to read strings and preferences; every branch that shows a
     * snackbar casts it to AppCompatActivity, so it must be one when those commands arrive.
     */
    private Context context;
    /**
     * Holds the latest request; fetchCommands and sendAck each replace it with a new one.
     */
    private HttpRequest request=null;
    /**
     * Must supply the "server" base URL, which both endpoints and the log upload are built on.
     */
    private PropertyMap settings;
    /**
     * May be null, in which case the queue is still drained but nothing is reported.
     */
    private Callback listener=null;
    /**
     * Set to true by the block, wipe, mobile-block and unmet-passcode commands and never cleared
     * in this instance, so onFinished reports true if any handled command set it.
     */
    private boolean wipeClient = false;

    /** Called once all commands are handled; the flag tells whether the client was blocked or wiped. */
    public interface Callback
    {
        void onFinished(boolean blocked);
    }

    public RemoteCommandHandler(Context context, PropertyMap settings, Callback listener)
    {
        this.context = context;
        this.settings = settings;
        this.listener = listener;
    }

    /**
     * Does nothing when settings is null. The reply comes back to onNetworkCallComplete under the
     * GET_RMC_COMMANDS_TAG tag.
     */
    public void fetchCommands()
    {
        if(settings == null)
        {
            return;
        }
        
        String url = settings.get("server") + "/core/getrmccommands";

        request = new HttpRequest (url, RequestMethod.POST, this);
        request.addParam("remote_client_id", AppState.getInstance().remoteClientId);
        request.addParam("remote_client_status", "0");
        request.addParam("remote_client_status_message", buildClientStatus());
        // The tag is how onNetworkCallComplete tells this reply apart from the ack reply.
        request.tag = "GET_RMC_COMMANDS_TAG";
        request.execute();
    }

    /**
     * Closes MainActivity's progress dialog, if one exists, so it does not cover the snackbar; any
     * other context is left alone.
     */
    private void dismissDialog(){
        if (context instanceof MainActivity) {
            if (((MainActivity) context).progressDialog != null)
                ((MainActivity) context).progressDialog.dismiss();
        }
    }

    /**
     * Builds comma-separated "label*value" pairs with no trailing comma, e.g. "Password
     * enabled*true,Device type*Phone,...". Device type is "Phone" when isPhone is true.
     */
    private String buildClientStatus()
    {
        StringBuilder clientStatus = new StringBuilder();
        clientStatus.append("Password enabled*" + AppState.getInstance().isLocked + ",");
        clientStatus.append("Device type*" + (AppState.getInstance().isPhone?"Phone":"Tablet") + ",");
        clientStatus.append("Screen density*" + AppState.getInstance().screenDensity + ",");
        clientStatus.append("Screen width*" + AppState.getInstance().screenWidth + ",");
        clientStatus.append("Screen height*" + AppState.getInstance().screenHeight);

        return clientStatus.toString();
    }

    /**
     * Handles the head of the AppState remoteCommands queue, one command per call, and recurses for
     * the rest, so onFinished is reached once the queue is empty.
     */
    private void processCommands()
    {
        // A null or empty queue ends the run: the list is reset to null and the listener, if set,
        // gets the accumulated wipeClient flag. For example, a reply with no commands reaches this
        // point straight from sendAck and reports false.
        if((AppState.getInstance().remoteCommands == null) || (AppState.getInstance().remoteCommands != null && AppState.getInstance().remoteCommands.size() == 0)) {
            AppState.getInstance().remoteCommands = null;
            if(listener != null)
            {
                listener.onFinished(wipeClient);
            }
            return;
        }

        // The head is removed before it is handled, so the recursive call at the end of each
        // branch sees only the rest; each command adds one stack frame.
        PropertyMap command = AppState.getInstance().remoteCommands.get(0);
        AppState.getInstance().remoteCommands.remove(0);

        // Ids are compared as strings; an id not listed below is logged and skipped.
        switch (command.get("remote_command_id"))
        {
            case "10000":
                Timber.d("RMC MESSAGE: %s", command.get("message"));
                dismissDialog();
                // Shows the server-supplied message text as it is.
                SnackbarHelper.make((ViewGroup)((AppCompatActivity) context).findViewById(android.R.id.content), 0, command.get("message")).show();
                processCommands();
                break;
            case "10002":
                Timber.d("ADMIN BLOCKED LOGIN");
                dismissDialog();
                SnackbarHelper.make((ViewGroup)((AppCompatActivity) context).findViewById(android.R.id.content), 0,context.getString(R.string.rmc_block)).show();
                // Blocking login keeps local files; only the wipe command below clears them.
                wipeClient = true;
                processCommands();
                break;
            case "10001":
                Timber.d("RMC REMOTE WIPE RECEIVED");
                dismissDialog();
                SnackbarHelper.make((ViewGroup)((AppCompatActivity) context).findViewById(android.R.id.content), 0,context.getString(R.string.rmc_remote_wipe)).show();
                wipeClient = true;
                // Local files are cleared before the next command is handled.
                FileCloudUtils.clearInternalFiles(context);
                OfflineSyncUtils.startOfflineTask(context);
                processCommands();
                break;
            case "10004":
                Timber.d("ADMIN BLOCKED MOBILE LOGINS");
                dismissDialog();
                SnackbarHelper.make((ViewGroup)((AppCompatActivity) context).findViewById(android.R.id.content), 0,context.getString(R.string.rmc_mobile_block)).show();
                wipeClient = true;
                processCommands();
                break;
            case "10005":
                Timber.d("ADMIN HIDE FAV OPTION");
                // These admin flags are only ever set to true here; no command in this switch
                // clears them.
                AppState.getInstance().isFavoritesDisabled = true;
                processCommands();
                break;
            case "10006":
                Timber.d("ADMIN HIDE PRINT OPTION");
                processCommands();
                break;
            case "10007":
                Timber.d("ADMIN HIDE DOWNLOAD OPTION");
                AppState.getInstance().isDownloadDisabled = true;
                processCommands();
                break;
            case "10008":
                Timber.d("ADMIN HIDE OPEN WITH");
                AppState.getInstance().isOpenWithDisabled = true;
                processCommands();
                break;
            case "10009":
                Timber.d("ADMIN HIDE SHARE");
                AppState.getInstance().isShareDisabled = true;
                processCommands();
                break;
            case "10010":
                Timber.d("ADMIN REQUIRES PASSCODE");
                // IS_LOCKED is read from this named private preference file.
                PreferenceStore preferenceStore = new PreferenceStore(context, context.getSharedPreferences("WEfewetg", Context.MODE_PRIVATE));
                // Passcode rule: if IS_LOCKED is unset or false, the message is shown and the
                // client is flagged. Processing moves on either way.
                if(!preferenceStore.getBoolean("IS_LOCKED", false))
                {
                    dismissDialog();
                    SnackbarHelper.make((ViewGroup) ((AppCompatActivity) context).findViewById(android.R.id.content), 0, context.getString(R.string.rmc_require_passcode)).show();
                    wipeClient = true;
                }
                processCommands();
                break;
            case "10011":
                Timber.d("ADMIN DISABLE EDIT");
                AppState.getInstance().isEditDisabled = true;
                processCommands();
                break;
            case "10012":
                Timber.d("ADMIN SEND LOGS");
                String jsonData = command.get("payload");
                // The log file is copied into the cache directory, and that copy's path is what
                // gets uploaded together with the command's payload.
                String logCopyPath = FileCloudUtils.copyLogFile(AppState.getInstance().filesDirPath + "/logs.txt", AppState.getInstance().cacheDirPath);
                LogUploadTask task = new LogUploadTask(null, logCopyPath, jsonData,
                        settings.get("server"), true,null);
                task.execute();
                // The next command is handled as soon as execute returns, without waiting for the
                // upload result.
                processCommands();
                break;
            default:
                Timber.d("Unknown ID: %s", command.get("remote_command_id"));
                processCommands();
        }
    }

    /**
     * Acknowledges every queued command in one request before any of them is handled; with an
     * empty queue it skips the network and goes straight to processCommands.
     */
    private void sendAck()
    {
        if(AppState.getInstance().remoteCommands.size() > 0) {
            String url = settings.get("server") + "/core/ackrmccommands";
            request = new HttpRequest(url, RequestMethod.POST, this);
            // Joins each command's rid with "#" and no trailing separator, so rids 5, 7 and 9 give
            // "5#7#9".
            StringBuilder commandIds = new StringBuilder();
            for(int i = 0; i < AppState.getInstance().remoteCommands.size(); i++)
            {
                commandIds.append(AppState.getInstance().remoteCommands.get(i).get("rid"));
                if(i != AppState.getInstance().remoteCommands.size() - 1)
                {
                    commandIds.append("#");
                }
            }
            Timber.d("Command Rids = %s", commandIds.toString());

            request.addParam("remote_client_id", AppState.getInstance().remoteClientId);
            request.addParam("command_rids", commandIds.toString());
            request.tag = "ACK_RMC_COMMANDS_TAG";
            request.execute();
        }else
        {
            processCommands();
        }
    }

    //Decide what to do depending on tag
    @Override
    public void onNetworkCallComplete(boolean success, final HttpRequest request)
    {
        // Tags are matched ignoring case.
        if(request.tag.equalsIgnoreCase("GET_RMC_COMMANDS_TAG"))
        {
            ResponseParser parser = new ResponseParser();

            try {
                // The reply is parsed for rmc_command items, and parser.items replaces the shared
                // queue.
                parser.parse(new ByteArrayInputStream(request.responseBody.toByteArray()), "rmc_command");
                AppState.getInstance().remoteCommands = parser.items;
                sendAck();
            }catch (Exception ex)
            {
                // Any exception from parsing, the ack or the command handling started from here is
                // only logged, and the run stops at that point.
                Timber.d("Unknown Response. Exception %s", ex.toString());
            }
            return;
        } else
        if(request.tag.equalsIgnoreCase("ACK_RMC_COMMANDS_TAG"))
        {
            try {
                // A failed ack is only logged; the commands are still applied.
                if (!FileCloudUtils.isResponseSuccess(request)) {
                    Timber.d("RMC Command Ack Failed!");
                }
                processCommands();
            }catch (Exception ex)
            {
                Timber.d("Unknown Response. Exception %s", ex.toString());
            }
            return;
        }
    }
}
