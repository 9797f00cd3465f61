/*
 * Shows and edits the share of one file or directory entry, and makes every change through
 * ApiRequests callbacks. onViewCreated starts loadShare, which looks up the share for the entry's
 * path. Depending on whether no share exists, the share is private or it carries a password, the
 * flow chains into quickShare, loadUsers then loadGroups, or loadSharePassword before
 * setupRecyclerView and setupShareLink draw the screen. The fragment is the ShareListener for the
 * adapter rows and the add-assignee sheets, so user, group, permission, share-type and password
 * changes come back here as requests. The fields share, isPrivate, isNewShare, isPasswordProtected
 * and password are shared state that each response reads to pick its next step. Every onFailure
 * logs through Timber and shows a snackbar only while the fragment is still added.
 */
package com.ixroren.android.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.bottomsheets.setPeekHeight
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.ixroren.android.PropertyMap
import com.ixroren.android.AppState
import com.ixroren.android.R
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.activity.ServerActivity
import com.ixroren.android.adapter.ShareGroupAdapter
import com.ixroren.android.adapter.SharePermissionsAdapter
import com.ixroren.android.listener.ShareListener
import com.ixroren.android.retrofit.model.Group
import com.ixroren.android.retrofit.model.Share
import com.ixroren.android.retrofit.model.User
import com.ixroren.android.retrofit.response.GenericCommandResponse
import com.ixroren.android.retrofit.response.GetEmailSubjectResponse
import com.ixroren.android.retrofit.response.SearchGroupsResponse
import com.ixroren.android.retrofit.response.ShareGroupsResponse
import com.ixroren.android.retrofit.response.ShareListResponse
import com.ixroren.android.retrofit.response.ShareUsersResponse
import com.ixroren.android.util.ApiRequests
import com.ixroren.android.util.DialogHelper
import com.ixroren.android.viewholder.PasswordViewHolder
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class ShareFragment : Fragment(), ShareListener {
    /**
     * Entry map passed in the arguments. Its "path" key is the server path used for every share
     * lookup, "name" titles the screen, and a "type" of "dir" marks a directory.
     */
    private lateinit var dataEntry: PropertyMap
    /**
     * Current share. It is replaced by the server's copy in loadShare, quickShare and updateShare,
     * and by an empty Share() while none exists yet. Requests after loading use its shareId.
     */
    private lateinit var share: Share
    private var isDirectory = false
    /**
     * Set once a password is loaded or the toggle is switched on. quickShare, setPublicAccess and
     * updateShare read it to decide whether the password is sent.
     */
    private var isPasswordProtected = false
    /**
     * Public permissions picked in the UI, which getAccessFlags turns into four values. The
     * defaults match the public reset in onShareTypeChanged: view and download on, upload off.
     */
    private var allowView = true
    private var allowDownload = true
    private var allowUpload = false
    /**
     * True when all four public flags of the share are 0. It selects the two default rows and
     * makes getAccessFlags return all zeros.
     */
    private var isPrivate = false
    /**
     * True when loadShare found no share for the path. It makes setupRecyclerView reset share to
     * Share(), and it stays true until quickShare's first successful response clears it.
     */
    private var isNewShare = false
    /**
     * Filled by loadUsers and loadGroups for private shares. These lists are handed to each new
     * SharePermissionsAdapter.
     */
    private val users = ArrayList<User>()
    private val groups = ArrayList<Group>()
    /**
     * Password text to send. onPasswordChanged sets it, loadSharePassword fills it from the
     * server, and onPasswordToggled(false) empties it.
     */
    private var password = ""

    /**
     * Rebuilt by every setupRecyclerView call. UserSearchWatcher reads its users, and the add,
     * remove and permission callbacks change its users, groups and entries.
     */
    internal lateinit var shareAdapter: SharePermissionsAdapter
    /**
     * Hold the most recent add-user and add-group sheets; opening a new sheet replaces the
     * reference.
     */
    lateinit var newUserDialog: MaterialDialog
    lateinit var newGroupDialog: MaterialDialog

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The arguments must carry ENTRY_PARAM as newInstance stores it. dataEntry is read right
        // after this, and the cast fails if the value is not a PropertyMap.
        arguments?.let {
            dataEntry = it.getSerializable("ENTRY_PARAM") as PropertyMap
        }
        if (dataEntry["type"] == "dir") {
            isDirectory = true
        }

        // Pan mode keeps the window from resizing while the keyboard is up; onDestroyView switches
        // back to resize mode.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        return inflater.inflate(R.layout.fragment_share, container, false)
    }

    override fun onDestroyView() {
        // Undoes the pan mode set in onCreateView and the app bar hiding done in onViewCreated
        // before the view goes away.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        (activity as ServerActivity?)?.setAppBarVisible(true)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as ServerActivity?)?.setAppBarVisible(false)

        // The header needs the inflated view. loadShare then starts the request chain that in the
        // end builds the list and the link.
        setupHeaderAndButtons()

        loadShare()
    }

    /**
     * Builds a fresh SharePermissionsAdapter from the current flags and share and puts it on the
     * list. It runs at the end of each load path and on the switch to public. The isAdded check
     * covers responses that arrive after the fragment has left.
     */
    private fun setupRecyclerView() {
        if (!isAdded) {
            return
        }

        val shareRecyclerView = requireView().findViewById<RecyclerView>(ViewIds.shareRecyclerview)
        shareRecyclerView.itemAnimator = DefaultItemAnimator()

        // Private shares show only rows 105 and 106. Public shares use buildItemIds, which depends
        // on isDirectory, isNewShare and the password state.
        val shareItems = if (isPrivate) {
            getDefaultItemIds()
        } else {
            buildItemIds()
        }

        // While no share exists on the server, the adapter gets an empty Share(), which replaces
        // any earlier value.
        if (isNewShare) {
            share = Share()
        }

        shareAdapter = SharePermissionsAdapter(
            shareItems,
            users,
            groups,
            isNewShare,
            isDirectory,
            share,
            this
        )

        requireView().findViewById<RecyclerView>(ViewIds.shareRecyclerview).adapter = shareAdapter
    }

    /**
     * Picks the first path from the server's answer. No share means one is created through
     * quickShare. A share whose four public flags are all 0 is private and needs its users and
     * groups. A share with isPublicSecure 1 needs its password. Any other share is shown at once.
     */
    private fun loadShare() {
        showLoader(true)

        ApiRequests.getShareForPath(dataEntry["path"] as String,
            object : Callback<ShareListResponse> {
                override fun onResponse(
                    call: Call<ShareListResponse>,
                    response: Response<ShareListResponse>
                ) {
                    if (!response.isSuccessful) {
                        // An HTTP error is routed into the same onFailure as a network error, so
                        // one place hides the loader and reports.
                        onFailure(
                            call,
                            Throwable("GetShareForPath failed for path : ${dataEntry["path"]}")
                        )
                    } else if (response.body()?.shares.isNullOrEmpty()) {
                        share = Share()
                        // isNewShare must be set before setupRecyclerView, which reads it to reset
                        // share and pick rows, and before quickShare, which reads it to classify
                        // the share the server creates.
                        isNewShare = true
                        setupRecyclerView()
                        quickShare()
                    } else {
                        // Only the first share in the returned list is used.
                        share = response.body()?.shares!![0]
                        // For example, flags 0,0,0,0 give a private share, while a share with only
                        // isPublicViewOnlyAllowed at 1 goes to the public branch.
                        if (share.isPublicAccessAllowed == 0 &&
                            share.isPublicUploadAllowed == 0 &&
                            share.isPublicUploadOnlyAllowed == 0 &&
                            share.isPublicViewOnlyAllowed == 0
                        ) {
                            isPrivate = true
                            share.isPrivate = true
                            // loadUsers chains into loadGroups, which hides the loader and builds
                            // the screen, so the loader stays up until then.
                            loadUsers()
                        } else {
                            if (share.isPublicSecure == 1) {
                                loadSharePassword()
                            } else {
                                showLoader(false)
                                setupRecyclerView()
                                setupShareLink()
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<ShareListResponse>, t: Throwable) {
                    Timber.e(t)
                    showLoader(false)

                    if (isAdded) showError(getString(R.string.share_failure))
                }
            })
    }

    /**
     * First step of the private load. addAll appends to the users list without clearing it first.
     */
    private fun loadUsers() {
        ApiRequests.getUsersForShare(
            share.shareId,
            object : Callback<ShareUsersResponse> {
                override fun onResponse(
                    call: Call<ShareUsersResponse>,
                    response: Response<ShareUsersResponse>
                ) {
                    if (!response.isSuccessful) {
                        onFailure(call, Throwable("GetUsersForShare failed for shareId : ${share.shareId}"))
                    } else {
                        // A successful body must carry a users list, because !! throws on null. An
                        // empty list adds nothing but still continues to loadGroups.
                        if (response.body()?.users!!.isNotEmpty()) {
                            users.addAll(response.body()?.users!!)
                        }

                        loadGroups()
                    }
                }

                override fun onFailure(call: Call<ShareUsersResponse>, t: Throwable) {
                    Timber.e(t)
                    showLoader(false)

                    if (isAdded) showError(getString(R.string.share_failure))
                }
            })
    }

    /**
     * Second and last step of the private load. After the groups are appended, the list and the
     * link are built from the full state.
     */
    private fun loadGroups() {
        ApiRequests.getGroupsForShare(
            share.shareId,
            object : Callback<ShareGroupsResponse> {
                override fun onResponse(
                    call: Call<ShareGroupsResponse>,
                    response: Response<ShareGroupsResponse>
                ) {
                    if (!response.isSuccessful) {
                        onFailure(call, Throwable("GetGroupsForShare failed for shareId : ${share.shareId}"))
                    } else {
                        if (response.body()?.groups!!.isNotEmpty()) {
                            groups.addAll(response.body()?.groups!!)
                        }

                        showLoader(false)

                        setupRecyclerView()
                        setupShareLink()
                    }
                }

                override fun onFailure(call: Call<ShareGroupsResponse>, t: Throwable) {
                    Timber.e(t)
                    showLoader(false)

                    if (isAdded) showError(getString(R.string.share_failure))
                }
            })
    }

    /**
     * Loads the password of a share with isPublicSecure 1. It is written into share, password and
     * isPasswordProtected before setupRecyclerView, so buildItemIds adds row 104 and share-via
     * includes the text.
     */
    private fun loadSharePassword() {
        ApiRequests.getSharePassword(
            share.shareId,
            object : Callback<GenericCommandResponse> {
                override fun onResponse(
                    call: Call<GenericCommandResponse>,
                    response: Response<GenericCommandResponse>
                ) {
                    if (!response.isSuccessful) {
                        onFailure(
                            call,
                            Throwable("GetSharePassword failed for shareId : ${share.shareId}")
                        )
                    } else {
                        // A null body, command or message becomes an empty password rather than a
                        // failure.
                        share.password = response.body()?.command?.message ?: ""
                        isPasswordProtected = true
                        password = share.password

                        showLoader(false)
                        setupRecyclerView()
                        setupShareLink()
                    }
                }

                override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                    Timber.e(t)
                    showLoader(false)

                    if (isAdded) showError(getString(R.string.share_failure))
                }
            })
    }

    /**
     * Creates or re-fetches the share for the path and then applies the locally chosen settings.
     * On the first call for a new share it only classifies what the server created. Later calls
     * push public access or the password through setPublicAccess or updateShare.
     */
    private fun quickShare() {
        // A public, password-protected share with no password text only shows the warning. Nothing
        // is sent, and the loader is left as it was.
        if (!isPrivate && isPasswordProtected && password.isBlank()) {
            val message = getString(R.string.share_password_warning)
            showError(message)

            return
        }

        showLoader(true)

        ApiRequests.quickShare(dataEntry["path"] as String,
            object : Callback<ShareListResponse> {
                override fun onResponse(
                    call: Call<ShareListResponse>,
                    response: Response<ShareListResponse>
                ) {
                    if (response.isSuccessful) {
                        // A missing or empty share list in a successful response is handled as a
                        // failure.
                        if (response.body()?.shares.isNullOrEmpty()) {
                            onFailure(
                                call,
                                Throwable("QuickShare failed for path : ${dataEntry["path"]}")
                            )

                            return
                        }

                        share = response.body()?.shares!![0]
                        // This branch runs once per new share. Afterwards isNewShare is false, and
                        // later calls fall through to the settings below.
                        if (isNewShare) {
                            // Skip next network calls in case of private share
                            isNewShare = false
                            if (share.isPublicAccessAllowed == 0 &&
                                share.isPublicUploadAllowed == 0 &&
                                share.isPublicViewOnlyAllowed == 0 &&
                                share.isPublicUploadOnlyAllowed == 0
                            ) {
                                isPrivate = true
                                share.isPrivate = true

                                setupRecyclerView()
                                setupShareLink()
                                showLoader(false)

                                return
                            }

                            // A created share that already needs a password takes the password
                            // load, which builds the screen itself.
                            if (share.isPublicSecure == 1) {
                                loadSharePassword()

                                return
                            }
                        }

                        // On a private share, setPublicAccess sends all-zero flags, and its
                        // success only shows the link because isPrivate is true.
                        if (isPrivate) {
                            setPublicAccess()

                            return
                        }

                        // Directories always get their public flags pushed. Files push only the
                        // password when one is set; otherwise the link is just shown.
                        if (isDirectory) {
                            setPublicAccess()
                        } else {
                            if (isPasswordProtected) {
                                updateShare()
                            } else {
                                showLoader(false)

                                setupShareLink()
                            }
                        }
                    } else {
                        onFailure(
                            call,
                            Throwable("QuickShare failed for path : ${dataEntry["path"]}")
                        )
                    }
                }

                override fun onFailure(call: Call<ShareListResponse>, t: Throwable) {
                    Timber.e(t)
                    showLoader(false)

                    if (isAdded) showError(getString(R.string.share_failure))
                }
            })
    }

    /**
     * Sends the four getAccessFlags values in index order 0 to 3. On success, a public protected
     * share continues to updateShare, which hides the loader itself. Every other case hides the
     * loader and refreshes the link here.
     */
    private fun setPublicAccess() {
        val accessParams = getAccessFlags()

        ApiRequests.setAllowPublicAccess(share.shareId,
            accessParams[0], accessParams[1], accessParams[2], accessParams[3],
            object : Callback<GenericCommandResponse> {
                override fun onResponse(
                    call: Call<GenericCommandResponse>,
                    response: Response<GenericCommandResponse>
                ) {
                    if (!response.isSuccessful) {
                        onFailure(
                            call,
                            Throwable("SetAllowPublicAccess failed for path : ${dataEntry["path"]}")
                        )
                    } else {
                        if (isPasswordProtected && !isPrivate) {
                            updateShare()
                        } else {
                            showLoader(false)

                            setupShareLink()
                        }
                    }
                }

                override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                    Timber.e(t)
                    showLoader(false)

                    if (isAdded) showError(getString(R.string.share_failure))
                }
            })
    }

    /**
     * Sets the title and the three header buttons. The title gets a leading slash for directories,
     * so a directory named docs shows /docs inside the share_title string.
     */
    private fun setupHeaderAndButtons() {
        val title = requireView().findViewById<TextView>(ViewIds.shareTitle)
        if (isDirectory) {
            title.text = resources.getString(R.string.share_title, "/" + dataEntry["name"])
        } else {
            title.text =
                resources.getString(R.string.share_title, dataEntry["name"])
        }

        requireView().findViewById<ImageView>(ViewIds.backButton).setOnClickListener {
            activity?.onBackPressed()
        }

        requireView().findViewById<ImageView>(ViewIds.deleteButton).setOnClickListener {
            // Deletion runs only from the confirm dialog's callback. context!! needs the fragment
            // to be attached when the button is tapped.
            DialogHelper.showShareDeleteConfirmDialog(context!!) {
                deleteShare()
            }
        }

        requireView().findViewById<TextView>(ViewIds.updateButton).setOnClickListener {
            val imm =
                activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            // Any view's window token identifies the window, so the loader's token is used to
            // close the keyboard.
            imm.hideSoftInputFromWindow(
                requireView().findViewById<FrameLayout>(ViewIds.shareLoader).windowToken,
                0
            )

            // Passwords shorter than 8 characters stay local. For example, "abc1234" has 7
            // characters and only shows a snackbar, while 8 or more shows the loader and runs
            // updateShare.
            if (password.length < 8) {
                (activity as ServerActivity?)?.showSnackbar(getString(R.string.share_password_length), 0)
            } else {
                showLoader(true)

                updateShare()
            }
        }
    }

    /**
     * On success the loader stays visible, because the screen is left through onBackPressed.
     */
    private fun deleteShare() {
        showLoader(true)

        ApiRequests.deleteShare(share.shareId,
            object : Callback<GenericCommandResponse> {
                override fun onResponse(
                    call: Call<GenericCommandResponse>,
                    response: Response<GenericCommandResponse>
                ) {
                    if (!response.isSuccessful) {
                        onFailure(
                            call,
                            Throwable("DeleteShare failed for path : ${dataEntry["path"]}")
                        )
                    } else {
                        // Navigate back
                        activity?.onBackPressed()
                    }
                }

                override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                    Timber.e(t)
                    showLoader(false)

                    if (isAdded) showError(getString(R.string.share_failure))
                }
            })
    }

    /**
     * Resends the share's current settings. It clears the password when isPasswordProtected is
     * false, replaces share with the server's copy, and hides the update button that onPasswordChanged
     * made visible.
     */
    private fun updateShare() {
        ApiRequests.updateShare(share.shareId, share.shareName, share.shareLocation,
            share.validityPeriod, share.shareSizeLimit, share.maxDownloads,
            share.isNotificationHidden, if (isPasswordProtected) password else "",
            object : Callback<ShareListResponse> {
                override fun onResponse(
                    call: Call<ShareListResponse>,
                    response: Response<ShareListResponse>
                ) {
                    // A missing or empty share list counts as failure, because the success branch
                    // reads element 0.
                    if (!response.isSuccessful ||
                        response.body()?.shares.isNullOrEmpty()
                    ) {
                        onFailure(
                            call,
                            Throwable("UpdateShare failed for path : ${dataEntry["path"]}")
                        )
                    } else {
                        share = response.body()?.shares!![0]

                        setupShareLink()

                        // view is null once the view has been destroyed, and then the button
                        // change is skipped. setupShareLink and showLoader check isAdded
                        // themselves.
                        val updateButton =
                            view?.findViewById<TextView>(ViewIds.updateButton)
                        updateButton?.visibility = View.GONE

                        showLoader(false)
                    }
                }

                override fun onFailure(call: Call<ShareListResponse>, t: Throwable) {
                    Timber.e(t)
                    showLoader(false)

                    if (isAdded) showError(getString(R.string.share_failure))
                }
            })
    }

    /**
     * Fills the link text and binds the copy and share-via buttons. The click lambdas read share
     * and password when tapped, not when bound, so later changes to either are picked up without
     * binding again.
     */
    private fun setupShareLink() {
        if (!isAdded) {
            return
        }

        val shareLink = requireView().findViewById<TextView>(ViewIds.shareLinkTextview)
        shareLink.text = share.shareUrl

        requireView().findViewById<ImageView>(ViewIds.copyLinkButton).setOnClickListener {
            val clipboard =
                activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // "Share link" is only the clip's label; the clip text is the share URL.
            val clip = ClipData.newPlainText("Share link", share.shareUrl)
            clipboard.setPrimaryClip(clip)

            Toast.makeText(activity, getString(R.string.share_link_copied), Toast.LENGTH_SHORT)
                .show()
        }

        requireView().findViewById<ImageView>(ViewIds.shareViaButton).setOnClickListener {
            // When protected, the password is appended after a blank line under the
            // mdm_password_title label; otherwise only the URL is sent.
            val message = if (isPasswordProtected) {
                "${share.shareUrl}\n\n ${getString(R.string.mdm_password_title)} : $password"
            } else {
                share.shareUrl
            }

            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, message)
            sendIntent.type = "text/plain"
            // The plain ACTION_SEND intent is started directly, and the system resolves which app
            // receives it.
            startActivity(sendIntent)
        }
    }

    /**
     * Asks the server for a random password. The call counts as successful only when
     * command.result is 1. The result is bound into the password row if that row is on screen, and
     * then updateShare sends the share settings.
     */
    private fun fetchRandomPassword() {
        showLoader(true)

        ApiRequests.getRandomPassword(
            object : Callback<GenericCommandResponse> {
                override fun onResponse(
                    call: Call<GenericCommandResponse>,
                    response: Response<GenericCommandResponse>
                ) {
                    // For example, HTTP 200 with command.result 0 still goes to onFailure.
                    if (!response.isSuccessful ||
                        response.body()?.command == null || response.body()?.command!!.result != 1
                    ) {
                        onFailure(call, Throwable("GetRandomPassword failed"))
                    } else {
                        // The PasswordViewHolder is the row whose id is 104. The holder is null
                        // when that row is not bound or the screen is gone, and then only
                        // updateShare runs.
                        val itemPos = shareAdapter.entries.indexOf(104)
                        val passwordViewHolder =
                            view?.findViewById<RecyclerView>(ViewIds.shareRecyclerview)
                                ?.findViewHolderForAdapterPosition(itemPos) as PasswordViewHolder?

                        if (passwordViewHolder != null) {
                            // A successful command must carry a message, because !! throws on
                            // null.
                            passwordViewHolder.bindPassword(response.body()?.command?.message!!)
                        }

                        updateShare()
                    }
                }

                override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                    showLoader(false)

                    Timber.e(t)
                    if (isAdded) showError(getString(R.string.share_failure))
                }
            })
    }

    /**
     * Starts the three-step invitation for a newly added user: fetch the body template, then the
     * subject, then send. None of these steps changes the loader; failures only log and show a
     * snackbar.
     */
    private fun sendNewUserEmail(email: String) {
        val shareName = share.sharedObjName
        val shareLink = share.shareUrl
        val emailTemplate = "CUSTOMIZATION_TEMPLATE_addnewusertoshare_body_tmpl.txt"
        ApiRequests.getEmailTemplate(emailTemplate, shareName, shareLink, email,
            object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    if (!response.isSuccessful) {
                        onFailure(
                            call,
                            Throwable(
                                "GetEmailTemplate failed for share " +
                                        "${share.shareUrl} and user $email"
                            )
                        )
                    } else {
                        // string() reads the whole template body. A null body throws at !! before
                        // the subject request is made.
                        fetchEmailSubject(response.body()?.string()!!, email)
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Timber.e(t)
                    if (isAdded) showError(getString(R.string.share_failure))
                }
            })
    }

    private fun fetchEmailSubject(body: String, email: String) {
        ApiRequests.getEmailSubject(
            "CUSTOMIZATION_EMAIL_SUBJECT_addnewusertoshare", email,
            object : Callback<GetEmailSubjectResponse> {
                override fun onResponse(
                    call: Call<GetEmailSubjectResponse>,
                    response: Response<GetEmailSubjectResponse>
                ) {
                    // A missing or blank subject counts as failure, so no email is sent without a
                    // subject.
                    if (!response.isSuccessful || response.body()?.subject?.value.isNullOrBlank()) {
                        onFailure(call, Throwable("GetEmailSubject failed for email $email"))
                    } else {
                        sendEmail(body, response.body()?.subject?.value!!, email)
                    }
                }

                override fun onFailure(call: Call<GetEmailSubjectResponse>, t: Throwable) {
                    Timber.e(t)
                    if (isAdded) showError(getString(R.string.share_failure))
                }
            })
    }

    private fun sendEmail(body: String, subject: String, email: String) {
        // The sender's name and address come from AppState's login parameters under "displayname"
        // and "email".
        val sharedBy = AppState.getInstance().loginParams["displayname"]
        val sharedByEmail = AppState.getInstance().loginParams["email"]
        ApiRequests.sendEmail(sharedBy, sharedByEmail, email,
            body, subject, share.shareId,
            object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    // Success has no visible effect; only a failure reports.
                    if (!response.isSuccessful) {
                        onFailure(
                            call,
                            Throwable(
                                "SendEmail failed for share " +
                                        "${share.shareUrl} and user $email"
                            )
                        )
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Timber.e(t)
                    if (isAdded) showError(getString(R.string.share_failure))
                }
            })
    }

    /**
     * Sends four permission flags for one user. Once the server returns result 1, it copies the
     * same flags into the matching adapter user and redraws row 106. The user must be in
     * shareAdapter.users by equality, because an indexOf result of -1 would make the indexing
     * throw.
     */
    private fun setUserAccess(
        user: User,
        readReq: Boolean,
        writeReq: Boolean,
        shareReq: Boolean,
        syncReq: Boolean
    ) {
        showLoader(true)

        ApiRequests.setUserAccessForShare(share.shareId, user.name,
            readReq, writeReq, shareReq, syncReq,
            object : Callback<GenericCommandResponse> {
                override fun onResponse(
                    call: Call<GenericCommandResponse>,
                    response: Response<GenericCommandResponse>
                ) {
                    if (!response.isSuccessful ||
                        response.body()?.command == null || response.body()?.command!!.result != 1
                    ) {
                        onFailure(call, Throwable("SetUserAccess failed for userid : ${user.name}"))
                    } else {
                        showLoader(false)

                        // Update view
                        shareAdapter.users[shareAdapter.users.indexOf(user)].download = readReq
                        shareAdapter.users[shareAdapter.users.indexOf(user)].upload = writeReq
                        shareAdapter.users[shareAdapter.users.indexOf(user)].share = shareReq
                        shareAdapter.users[shareAdapter.users.indexOf(user)].sync = syncReq

                        val assigneeRowPos = shareAdapter.entries.indexOf(106)
                        shareAdapter.notifyItemChanged(assigneeRowPos)
                    }
                }

                override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                    Timber.e(t)
                    showLoader(false)

                    if (isAdded) showError(getString(R.string.share_failure))
                }
            })
    }

    /**
     * Same flow as setUserAccess, keyed by groupId on the server and by equality in
     * shareAdapter.groups.
     */
    private fun setGroupAccess(
        group: Group,
        readReq: Boolean,
        writeReq: Boolean,
        shareReq: Boolean,
        syncReq: Boolean
    ) {
        showLoader(true)

        ApiRequests.setGroupAccessForShare(share.shareId, group.groupId,
            readReq, writeReq, shareReq, syncReq,
            object : Callback<GenericCommandResponse> {
                override fun onResponse(
                    call: Call<GenericCommandResponse>,
                    response: Response<GenericCommandResponse>
                ) {
                    if (!response.isSuccessful ||
                        response.body()?.command == null || response.body()?.command!!.result != 1
                    ) {
                        onFailure(call, Throwable("SetGroupAccess failed for userid : ${group.groupId}"))
                    } else {
                        showLoader(false)

                        // Update view
                        shareAdapter.groups[shareAdapter.groups.indexOf(group)].download = readReq
                        shareAdapter.groups[shareAdapter.groups.indexOf(group)].upload = writeReq
                        shareAdapter.groups[shareAdapter.groups.indexOf(group)].share = shareReq
                        shareAdapter.groups[shareAdapter.groups.indexOf(group)].sync = syncReq

                        val assigneeRowPos = shareAdapter.entries.indexOf(106)
                        shareAdapter.notifyItemChanged(assigneeRowPos)
                    }
                }

                override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                    Timber.e(t)
                    showLoader(false)

                    if (isAdded) showError(getString(R.string.share_failure))
                }
            })
    }

    /**
     * Maps the public choice to the four values passed to setAllowPublicAccess. Private always
     * gives 0,0,0,0. For example, view on, download off and upload on give 1,1,1,0, while view and
     * download on with upload off give 1,0,0,0. Any case with view off reaches the last branch,
     * 1,0,0,1.
     */
    private fun getAccessFlags(): IntArray {
        if (isPrivate) {
            return intArrayOf(0, 0, 0, 0)
        }

        if (allowView && allowDownload && allowUpload) {
            return intArrayOf(1, 1, 0, 0)
        } else if (allowView && allowDownload && !allowUpload) {
            return intArrayOf(1, 0, 0, 0)
        } else if (allowView && !allowDownload && allowUpload) {
            return intArrayOf(1, 1, 1, 0)
        } else if (allowView && !allowDownload && !allowUpload) {
            return intArrayOf(1, 0, 1, 0)
        } else {
            return intArrayOf(1, 0, 0, 1)
        }
    }

    /**
     * The activity must be a ServerActivity. The non-null cast throws when the fragment is
     * detached, and the callbacks check isAdded before calling this.
     */
    internal fun showError(message: String) {
        (activity as ServerActivity).showSnackbar(message, 3)
    }

    /**
     * Toggles the shared loader overlay. The isAdded check skips it when responses arrive after
     * the fragment has left, where requireView would throw.
     */
    private fun showLoader(show: Boolean) {
        if (!isAdded) {
            return
        }

        if (show) {
            requireView().findViewById<FrameLayout>(ViewIds.shareLoader).visibility = View.VISIBLE
        } else {
            requireView().findViewById<FrameLayout>(ViewIds.shareLoader).visibility = View.GONE
        }
    }

    /**
     * Adds the given email as a user of the share. The new user is put first in the list. The
     * invitation email is sent only when isExistingUser is false. newUserDialog must already have
     * been set by onAddUserClicked.
     */
    override fun onUserAdded(email: String, isExistingUser: Boolean) {
        showLoader(true)

        val imm =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        imm.hideSoftInputFromWindow(
            requireView().findViewById<FrameLayout>(ViewIds.shareLoader).windowToken,
            0
        )

        // After result 1, the row 106 is redrawn so the new user shows. The invitation chain
        // starts after the loader is hidden and does not show it again.
        ApiRequests.addUserToShare(email, share.shareId,
            object : Callback<GenericCommandResponse> {
                override fun onResponse(
                    call: Call<GenericCommandResponse>,
                    response: Response<GenericCommandResponse>
                ) {
                    if (!response.isSuccessful ||
                        response.body()?.command == null || response.body()?.command!!.result != 1
                    ) {
                        onFailure(call, Throwable("AddUserToShare failed for emailid  : $email"))
                    } else {
                        // Add to model
                        shareAdapter.users.add(0, User(email, true, false, false, false, true, false, false))
                        showLoader(false)

                        if (!isExistingUser) {
                            sendNewUserEmail(email)
                        }

                        newUserDialog.dismiss()

                        val assigneeRowPos = shareAdapter.entries.indexOf(106)
                        shareAdapter.notifyItemChanged(assigneeRowPos)
                    }
                }

                override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                    Timber.e(t)
                    showLoader(false)

                    if (isAdded) showError(getString(R.string.share_failure))
                }
            })
    }

    /**
     * Adds a group picked in the group sheet. After the server returns result 1, the passed Group
     * object itself gets view and download on and upload, share and sync off. It goes first in
     * shareAdapter.groups, the sheet stored by onAddGroupClicked is dismissed, and row 106 is
     * redrawn.
     */
    override fun onGroupAdded(group: Group) {
        showLoader(true)

        ApiRequests.addGroupToShare(group.groupId, share.shareId,
            object : Callback<GenericCommandResponse> {
                override fun onResponse(
                    call: Call<GenericCommandResponse>,
                    response: Response<GenericCommandResponse>
                ) {
                    if (!response.isSuccessful ||
                        response.body()?.command == null || response.body()?.command!!.result != 1
                    ) {
                        onFailure(call, Throwable("AddGroupToShare failed for groupid  : ${group.groupId}"))
                    } else {
                        // Add permissions to model
                        group.view = true
                        group.download = true
                        group.upload = false
                        group.share = false
                        group.sync = false
                        shareAdapter.groups.add(0, group)

                        newGroupDialog.dismiss()
                        showLoader(false)

                        val assigneeRowPos = shareAdapter.entries.indexOf(106)
                        shareAdapter.notifyItemChanged(assigneeRowPos)
                    }
                }

                override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                    Timber.e(t)
                    showLoader(false)

                    if (isAdded) showError(getString(R.string.share_failure))
                }
            })
    }

    /**
     * Switching on appends row 104 and fetches a random password, whose callback runs updateShare.
     * Switching off clears password, removes row 104, closes the keyboard and sends updateShare
     * with an empty password.
     */
    override fun onPasswordToggled(isProtected: Boolean) {
        if (isProtected) {
            shareAdapter.entries.add(104)
            // The appended entry sits at size - 1, so with 105 and 103 before it, 104 lands at
            // position 2.
            shareAdapter.notifyItemInserted(shareAdapter.entries.size - 1)

            fetchRandomPassword()
        } else {
            password = ""

            shareAdapter.entries.remove(104)
            // After removal the size equals the old position of the removed entry. For example,
            // entries 105, 103, 104 shrink to size 2, which was where 104 stood.
            shareAdapter.notifyItemRemoved(shareAdapter.entries.size)

            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(activity?.window?.decorView?.windowToken, 0)

            showLoader(true)

            updateShare()
        }

        // Set after the requests start. The protected path reaches updateShare only from the
        // fetchRandomPassword callback, which runs after this line, so it sees true.
        isPasswordProtected = isProtected
    }

    override fun onShareTypeChanged(shareType: Int) {
        // 9001 takes the public branch; any other value makes the share private.
        if (shareType == 9001) {
            showLoader(true)

            share.isPrivate = false
            isPrivate = false
            allowView = true
            allowDownload = true
            allowUpload = false

            // The list is rebuilt before the request so the public rows show at once.
            // setPublicAccess then sends view and download on with upload off.
            setupRecyclerView()
            setPublicAccess()

            // A protected share without password text also fetches one. That request runs
            // alongside setPublicAccess, and both end by hiding the loader.
            if (isPasswordProtected) {
                if (password.isBlank()) {
                    fetchRandomPassword()
                }
            }
        } else {
            isPrivate = true

            // Rows are reset in place on the existing adapter to 105 and 106 instead of building a
            // new adapter.
            shareAdapter.entries.clear()
            shareAdapter.entries.addAll(getDefaultItemIds())
            shareAdapter.notifyDataSetChanged()

            // A share not yet created on the server is created first through quickShare. That call
            // then pushes all-zero flags, because isPrivate is now true, unless the created share
            // already has all four at 0. An existing share sends them directly.
            if (isNewShare) {
                quickShare()
            } else {
                showLoader(true)
                setPublicAccess()
            }
        }
    }

    /**
     * Opens the permission dialog with the user's current flags; the four values chosen go to
     * setUserAccess.
     */
    override fun onUserSelected(user: User) {
        DialogHelper.showSharePermissionDialog(
            context!!, user.name, user.download, user.upload, user.share, user.sync,
            isDirectory, false
        ) { readReq, writeReq, shareReq, syncReq ->
            setUserAccess(user, readReq, writeReq, shareReq, syncReq)
        }.show()
    }

    override fun onGroupSelected(group: Group) {
        DialogHelper.showSharePermissionDialog(
            context!!, group.groupName, group.download, group.upload, group.share, group.sync,
            isDirectory, true
        ) { readReq, writeReq, shareReq, syncReq ->
            setGroupAccess(group, readReq, writeReq, shareReq, syncReq)
        }.show()
    }

    /**
     * Removes the user from shareAdapter.users by equality only after the server returns result 1,
     * then redraws row 106.
     */
    override fun onUserRemoved(user: User) {
        showLoader(true)

        ApiRequests.deleteUserFromShare(share.shareId, user.name,
            object : Callback<GenericCommandResponse> {
                override fun onResponse(
                    call: Call<GenericCommandResponse>,
                    response: Response<GenericCommandResponse>
                ) {
                    if (!response.isSuccessful ||
                        response.body()?.command == null || response.body()?.command!!.result != 1
                    ) {
                        onFailure(call, Throwable("DeleteUserFromShare failed for userid : ${user.name}"))
                    } else {
                        showLoader(false)
                        // Remove from model
                        shareAdapter.users.remove(user)

                        val assigneeRowPos = shareAdapter.entries.indexOf(106)
                        shareAdapter.notifyItemChanged(assigneeRowPos)
                    }
                }

                override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                    Timber.e(t)
                    showLoader(false)

                    if (isAdded) showError(getString(R.string.share_failure))
                }
            })
    }

    /**
     * Only stores the text and reveals the update button. Nothing is sent until that button passes
     * the 8-character check.
     */
    override fun onPasswordChanged(password: String) {
        val updateButton = requireView().findViewById<TextView>(ViewIds.updateButton)
        updateButton.visibility = View.VISIBLE
        this.password = password
    }

    /**
     * Same flow as onUserRemoved, keyed by groupId on the server and by equality in
     * shareAdapter.groups.
     */
    override fun onGroupRemoved(group: Group) {
        showLoader(true)

        ApiRequests.deleteGroupFromShare(share.shareId, group.groupId,
            object : Callback<GenericCommandResponse> {
                override fun onResponse(
                    call: Call<GenericCommandResponse>,
                    response: Response<GenericCommandResponse>
                ) {
                    if (!response.isSuccessful ||
                        response.body()?.command == null || response.body()?.command!!.result != 1
                    ) {
                        onFailure(
                            call,
                            Throwable("DeleteGroupFromShare failed for groupId : ${group.groupId}")
                        )
                    } else {
                        showLoader(false)

                        // Remove from model
                        shareAdapter.groups.remove(group)

                        val assigneeRowPos = shareAdapter.entries.indexOf(106)
                        shareAdapter.notifyItemChanged(assigneeRowPos)
                    }
                }

                override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                    Timber.e(t)
                    showLoader(false)

                    if (isAdded) showError(getString(R.string.share_failure))
                }
            })
    }

    /**
     * Builds the add-user bottom sheet. Typing searches profiles through UserSearchWatcher, and
     * the send key adds the typed email through AssigneeEditorListener. noAutoDismiss keeps the
     * sheet open until onUserAdded closes it.
     */
    override fun onAddUserClicked() {
        val dialog = MaterialDialog(context!!, BottomSheet(LayoutMode.WRAP_CONTENT))
        dialog.customView(R.layout.share_add_assignee_dialog, null, false, true, false, true)
        // The dialog is kept in newUserDialog so onUserAdded can dismiss it after a user
        // is added.
        dialog.noAutoDismiss()

        dialog.getCustomView().findViewById<EditText>(ViewIds.shareAddAssigneeDialogText)
            .addTextChangedListener(UserSearchWatcher(dialog, this))

        dialog.getCustomView().findViewById<EditText>(ViewIds.shareAddAssigneeDialogText)
            .setOnEditorActionListener(AssigneeEditorListener(dialog, this))

        // measure(0, 0) uses unspecified sizes, so measuredHeight is the content's natural height,
        // which then becomes the sheet's peek height.
        dialog.getCustomView().measure(0, 0)
        dialog.setPeekHeight(dialog.getCustomView().measuredHeight)

        dialog.show()

        newUserDialog = dialog
        newUserDialog.show()
    }

    /**
     * Stores the three public choices and pushes them at once; getAccessFlags turns them into the
     * four values sent.
     */
    override fun onSharePermissionsChanged(canView: Boolean, canDownload: Boolean, canUpload: Boolean) {
        allowView = canView
        allowDownload = canDownload
        allowUpload = canUpload

        showLoader(true)
        setPublicAccess()
    }

    /**
     * Loads all groups and shows a sheet that lists only groups not yet in shareAdapter.groups,
     * matched by groupId. An empty group list is treated as failure, so no sheet opens.
     */
    override fun onAddGroupClicked() {
        showLoader(true)

        ApiRequests.searchGroups(object : Callback<SearchGroupsResponse> {
            override fun onResponse(
                call: Call<SearchGroupsResponse>,
                response: Response<SearchGroupsResponse>
            ) {
                if (!response.isSuccessful || response.body()?.groups.isNullOrEmpty()) {
                    onFailure(call, Throwable("SearchGroups failed"))
                } else {
                    val groupNames = ArrayList<String>()

                    var index = -1
                    response.body()?.groups?.forEach { group ->
                        groupNames.add(group.groupName)
                    }

                    showLoader(false)

                    // If the fragment lost its context in the meantime, no sheet is built; the
                    // loader was already hidden above.
                    val ctx = context ?: return
                    val dialog = MaterialDialog(ctx, BottomSheet(LayoutMode.WRAP_CONTENT))
                    dialog.customView(R.layout.share_add_group_dialog, null, false, true, false, true)
                    dialog.noAutoDismiss()

                    val groups = ArrayList<Group>()
                    val groupAdapter = ShareGroupAdapter(groups, this@ShareFragment)

                    // For example, server groups with ids 1, 2 and 3 and an existing group 2 leave
                    // 1 and 3 in the sheet.
                    response.body()?.groups?.forEach { group ->
                        index = -1
                        for ((i, existingGroup) in shareAdapter.groups.withIndex()) {
                            if (existingGroup.groupId == group.groupId) {
                                index = i
                                break
                            }
                        }

                        if (index == -1) {
                            groupAdapter.entries.add(group)
                        }
                    }

                    dialog.getCustomView().findViewById<RecyclerView>(ViewIds.shareAddGroupRecyclerview).adapter =
                        groupAdapter

                    dialog.getCustomView().measure(0, 0)
                    dialog.setPeekHeight(dialog.getCustomView().measuredHeight)

                    dialog.show()

                    // Kept so that onGroupAdded can dismiss the sheet after adding a group.
                    newGroupDialog = dialog
                    newGroupDialog.show()
                }
            }

            override fun onFailure(call: Call<SearchGroupsResponse>, t: Throwable) {
                Timber.e(t)
                showLoader(false)

                if (isAdded) showError(getString(R.string.share_failure))
            }
        })
    }

    /**
     * Row ids for a public share, in this order: 105, then 101 for directories only, then 103. Row
     * 104 is added last only when a password applies. onPasswordToggled relies on 104 being the last
     * entry.
     */
    private fun buildItemIds(): ArrayList<Int> {
        val shareItems = ArrayList<Int>()
        shareItems.add(105)
        if (isDirectory) {
            shareItems.add(101)
        }
        shareItems.add(103)

        // An existing share marked isPublicSecure 1 gets row 104 even before isPasswordProtected
        // is set. For example, an existing directory share with isPublicSecure 1 yields 105, 101,
        // 103, 104, while a new file share without a password yields 105, 103.
        if (!isNewShare && share.isPublicSecure == 1) {
            shareItems.add(104)
        } else if (isPasswordProtected) {
            shareItems.add(104)
        }

        return shareItems
    }

    /**
     * Rows for a private share: 105 then 106. onShareTypeChanged reuses this list when switching
     * to private.
     */
    private fun getDefaultItemIds(): ArrayList<Int> {
        val shareItems = ArrayList<Int>()

        shareItems.add(105)
        shareItems.add(106)

        return shareItems
    }

    companion object {
        @JvmStatic
        fun newInstance(entry: PropertyMap): ShareFragment {
            val frag = ShareFragment()
            val args = Bundle()
            args.putSerializable("ENTRY_PARAM", entry)
            frag.arguments = args
            return frag
        }
    }
}
