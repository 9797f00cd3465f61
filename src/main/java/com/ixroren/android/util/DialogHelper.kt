/*
 * Builds, configures and shows a set of MaterialDialog dialogs and bottom sheets from one
 * stateless companion object, each method inflating a layout, filling in text, hiding or dimming
 * rows, attaching listener objects and returning the shown dialog. Most methods follow the same
 * order: create with customView, call noAutoDismiss, look up views through getCustomView, set text
 * and visibility, attach listeners, then show. The share, file and folder sheets also measure the
 * finished view and use that height as the peek height before showing. Most listeners get the
 * dialog itself as an argument, and the dialog is also handed back to the caller. The file and
 * folder menus read AppState flags once while they are built, so later flag changes do not reach a
 * sheet that is already open.
 */
package com.ixroren.android.util

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.bottomsheets.setPeekHeight
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import com.ixroren.android.AppState
import com.ixroren.android.R
import com.ixroren.android.R.id as ViewIds
import com.ixroren.android.listener.EntryActionListener
import com.ixroren.android.listener.EntryListener
import com.ixroren.android.retrofit.model.ColorTag
import com.ixroren.android.retrofit.model.Entry

/**
 * Holds no instance state, and every method lives in the companion object and is called as
 * DialogHelper.showX. Each method creates its own MaterialDialog(context), so two calls give two
 * independent dialogs that share no views or listeners.
 */
class DialogHelper {
    companion object {
        /**
         * Asks for a security code in the shared input_dialog_layout. The submit listener and the
         * cancel listener are both built with callback and failback, so which of the two runs for
         * which tap is decided inside those listeners, not here.
         */
        fun showSecurityCodeDialog(
            context: Context,
            callback: (code: String) -> Unit,
            failback: () -> Unit
        ): MaterialDialog {
            // Every customView call in this object passes dialogWrapContent and noVerticalPadding
            // as true. The dialog is sized to the custom view and the library's own vertical
            // padding around it is dropped, so each layout supplies its own spacing.
            val dialog = MaterialDialog(context).customView(
                R.layout.input_dialog_layout,
                dialogWrapContent = true,
                noVerticalPadding = true
            )

            // noAutoDismiss stops the library from closing the dialog when its own action buttons
            // are pressed. The action views here are plain views inside the custom layout, so any
            // closing after a tap on them comes from the listeners attached below.
            dialog.noAutoDismiss()
            // Each lookup goes through getCustomView, which returns the inflated layout. If an id
            // is missing from that layout, findViewById returns null and the call made on the
            // result throws. The layout files and these ids therefore have to change together.
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_title)
                .setText(R.string.security_code_required)
            // The EditText is kept in a local only to set its hint. Its text is not read anywhere
            // in this method, so the entered code is handled only by the listeners attached below.
            val editText = dialog.getCustomView().findViewById<EditText>(ViewIds.dialog_input)
            editText.hint = context.getString(R.string.enter_security_code)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).setText(R.string.cancel)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).setText(R.string.account_input_login)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action)
                .setOnClickListener(DialogInputSubmitListener(dialog, context, callback, failback))
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action)
                .setOnClickListener(DialogCancelInvokeListener(dialog, context, callback, failback))

            // show runs only after every view has been configured, so the dialog never appears
            // with the layout's default texts or visibility first.
            dialog.show()
            return dialog
        }

        /**
         * Collects a code in its own layout. isDcaFlow has two effects: when true it replaces the
         * description text, and in both cases it is passed to the two submit routes. When it is
         * false, the description keeps the text the layout declares.
         */
        fun showAddAccountDcaCodeDialog(
            context: Context,
            isDcaFlow: Boolean,
            callback: (code: String) -> Unit
        ): MaterialDialog {
            val dialog = MaterialDialog(context).customView(
                R.layout.dialog_add_account_dca_code,
                dialogWrapContent = true,
                noVerticalPadding = true
            )

            dialog.noAutoDismiss()
            if (isDcaFlow) dialog.getCustomView().findViewById<TextView>(ViewIds.dca_code_description).setText(R.string.add_account_dca_admin_approval)
            // The submit view and the keyboard editor action on the input get listeners built from
            // the same dialog, flag and callback, so either route can lead to the callback. The
            // cancel view's listener is built from the dialog alone.
            dialog.getCustomView().findViewById<TextView>(ViewIds.dca_code_submit)
                .setOnClickListener(CodeInputSubmitListener(dialog, isDcaFlow, callback))
            dialog.getCustomView().findViewById<EditText>(ViewIds.dca_code_input).setOnEditorActionListener(
                CodeEditorActionListener(dialog, isDcaFlow, callback)
            )
            dialog.getCustomView().findViewById<TextView>(ViewIds.dca_code_cancel)
                .setOnClickListener(DcaCodeCancelListener(dialog))
            dialog.show()
            return dialog
        }

        /**
         * Reuses input_dialog_layout to ask for an account name. The callback goes only to the
         * submit listener. The cancel listener is built with just the dialog, so it has no
         * reference to the callback.
         */
        fun showDcaRequestAccessDialog(
            context: Context,
            callback: (account: String) -> Unit
        ): MaterialDialog {
            val dialog = MaterialDialog(context).customView(
                R.layout.input_dialog_layout,
                dialogWrapContent = true,
                noVerticalPadding = true
            )
            dialog.noAutoDismiss()
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_title).setText(R.string.add_account_dca_title)
            val editText = dialog.getCustomView().findViewById<EditText>(ViewIds.dialog_input)
            editText.hint = context.getString(R.string.account)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).setText(R.string.cancel)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action)
                .setText(R.string.add_account_dca_request_access)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action)
                .setOnClickListener(DcaRequestSubmitListener(dialog, context, callback))
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action)
                .setOnClickListener(DcaRequestCancelListener(dialog))

            dialog.show()
            return dialog
        }

        /**
         * Opens a bottom sheet with six content actions, each row wired by its view id to its own
         * listener built from the same dialog and EntryActionListener. Unlike the share, file and
         * folder sheets, it sets no peek height, so its opening height is left to the BottomSheet
         * defaults.
         */
        fun showAddContentBottomSheet(
            context: Context,
            callback: EntryActionListener
        ): MaterialDialog {
            // Passing BottomSheet turns the dialog into a sheet that rises from the bottom.
            // WRAP_CONTENT lets its height follow the content instead of filling the screen.
            val dialog = MaterialDialog(context, BottomSheet(LayoutMode.WRAP_CONTENT)).customView(
                R.layout.add_content_bottom_sheet,
                dialogWrapContent = true,
                noVerticalPadding = true
            )
            dialog.noAutoDismiss()

            // What a tap on each row does is set only by the listener paired with its id here.
            // Renaming an id in the layout without changing it here breaks the lookup.
            dialog.getCustomView().findViewById<LinearLayout>(ViewIds.add_content_folder)
                .setOnClickListener(AddFolderListener(dialog, callback))

            dialog.getCustomView().findViewById<LinearLayout>(ViewIds.add_content_camera)
                .setOnClickListener(TakePictureListener(dialog, callback))

            dialog.getCustomView().findViewById<LinearLayout>(ViewIds.add_content_video)
                .setOnClickListener(ScanDocumentListener(dialog, callback))

            dialog.getCustomView().findViewById<LinearLayout>(ViewIds.add_content_note)
                .setOnClickListener(WriteNoteListener(dialog, callback))

            dialog.getCustomView().findViewById<LinearLayout>(ViewIds.add_content_upload)
                .setOnClickListener(UploadFilesListener(dialog, callback))

            dialog.getCustomView().findViewById<LinearLayout>(ViewIds.add_content_gallery)
                .setOnClickListener(MoreActionsListener(dialog, callback))
            dialog.show()
            return dialog
        }

        /**
         * Builds one tinted swatch per color tag in the tag_colors row, in list order. It marks
         * the swatch whose value equals the entry's current tag with a check and gives every
         * swatch a select listener. With an empty list the dialog still shows, only with no
         * swatches in the row.
         */
        fun showColorTagDialog(
            context: Context,
            colorTags: List<ColorTag>,
            entry: Entry,
            callback: (entry: Entry, value: String) -> Unit
        ): MaterialDialog {
            val dialog = MaterialDialog(context)
                .customView(
                    R.layout.apply_color_tag_dialog,
                    dialogWrapContent = true,
                    noVerticalPadding = true
                )
            // density is the display's dp-to-px factor, for example 1.0 on an mdpi screen and 3.0
            // on an xxhdpi screen. Every size in the loop is a dp value multiplied by it.
            val scale = context.resources.displayMetrics.density
            for (tag in colorTags) {
                // Sizes are multiplied by the density and then truncated to whole pixels. At
                // density 3.0 a swatch is 45 * 3 = 135 px square. At density 2.625 it is 118 px.
                // The margin and the padding below are scaled the same way.
                val params = LinearLayout.LayoutParams((45 * scale).toInt(), (45 * scale).toInt())
                // Swatches are added below, after this check, so childCount is the number of tags
                // already placed. The first swatch gets no start margin, and every later one gets
                // 24 * scale px, so gaps fall only between swatches.
                if (dialog.getCustomView().findViewById<LinearLayout>(ViewIds.tag_colors).childCount > 0) {
                    params.marginStart = (24 * scale).toInt()
                }
                // A new ImageView is made for each tag, with my_files_badge as its background. The
                // tint below recolors that background, so the badge drawable decides the swatch's
                // shape.
                val image = ImageView(context).apply {
                    layoutParams = params
                    background = ContextCompat.getDrawable(context, R.drawable.my_files_badge)
                }

                // Color.parseColor reads the tag's value, for example #FF0000 into opaque red. It
                // throws IllegalArgumentException for a string it cannot read, which would end the
                // loop and the method before the dialog is shown.
                val myColor = Color.parseColor(tag.value)
                // Tinting the background rather than replacing it keeps the badge's shape. Each
                // swatch gets its own ColorStateList holding just that tag's color.
                ViewCompat.setBackgroundTintList(image, ColorStateList.valueOf(myColor))
                // Each swatch's listener gets its own tag plus the whole list, the dialog, the
                // callback and the entry. The density is passed truncated to an Int, so 3.0 gives
                // 3, 2.625 gives 2 and 1.5 gives 1.
                image.setOnClickListener(
                    ColorTagSelectListener(
                        tag,
                        dialog,
                        scale.toInt(),
                        context,
                        colorTags,
                        callback,
                        entry
                    )
                )

                // The current tag is found by exact string equality. A value stored on the entry
                // as #ff0000 therefore does not match a tag written #FF0000, and no check appears.
                // A null colorTag matches no tag.
                if (entry.colorTag == tag.value) {
                    image.setImageResource(R.drawable.ic_check)
                    // The check icon sits inside 8 dp of padding on each side. At density 3.0 that
                    // is 24 px per side, leaving 135 - 48 = 87 px for the icon inside a 135 px
                    // swatch.
                    val size = (8 * scale).toInt()
                    image.setPadding(size, size, size, size)
                }
                // The row is looked up again on each pass but is the same view every time, so the
                // swatches land in one row in the order of colorTags.
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.tag_colors).addView(image)
            }

            dialog.show()
            return dialog
        }

        /**
         * One of several confirm dialogs on dialog_layout that differ mainly in the content string
         * and the listener classes. The loader is hidden, the title and the positive view both
         * read confirm_label, and the negative view reads cancel. Here the positive listener
         * carries the no-argument callback and the negative one only the dialog.
         */
        fun showCommentDeleteConfirmDialog(
            context: Context,
            callback: () -> Unit
        ): MaterialDialog {
            val dialog = MaterialDialog(context).customView(
                R.layout.dialog_layout,
                dialogWrapContent = true,
                noVerticalPadding = true
            )

            dialog.noAutoDismiss()
            // Hiding the ProgressBar keeps a loading indicator out of a confirm dialog. The
            // loading, message, logging-in and processing dialogs below leave dialog_loader as the
            // layout sets it.
            dialog.getCustomView().findViewById<ProgressBar>(ViewIds.dialog_loader).visibility = View.GONE
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_title).setText(R.string.confirm_label)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_content)
                .setText(R.string.comments_delete_confirm)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action)
                .setText(R.string.confirm_label)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).setText(R.string.cancel)

            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action)
                .setOnClickListener(DismissAndRunListener(dialog, callback))
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action)
                .setOnClickListener(HideDialogListener(dialog))

            dialog.show()
            return dialog
        }

        /**
         * Same confirm layout with confirm_delete_msg. The callback here is an EntryListener
         * instead of a lambda, and it goes only to the positive listener.
         */
        fun showDeleteConfirmDialog(
            context: Context,
            callback: EntryListener
        ): MaterialDialog {
            val dialog = MaterialDialog(context).customView(
                R.layout.dialog_layout,
                dialogWrapContent = true,
                noVerticalPadding = true
            )

            dialog.noAutoDismiss()
            dialog.getCustomView().findViewById<ProgressBar>(ViewIds.dialog_loader).visibility = View.GONE
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_title).setText(R.string.confirm_label)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_content)
                .setText(R.string.confirm_delete_msg)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action)
                .setText(R.string.confirm_label)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).setText(R.string.cancel)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action)
                .setOnClickListener(DeleteConfirmListener(dialog, callback))
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action)
                .setOnClickListener(DeleteCancelListener(dialog))

            dialog.show()
            return dialog
        }

        /**
         * Confirm dialog for deleting metadata. It has the same wiring shape as the comment delete
         * dialog: the callback goes to the positive listener and only the dialog goes to the
         * negative one, through differently named listener classes.
         */
        fun showMetadataDeleteConfirmDialog(
            context: Context,
            callback: () -> Unit
        ): MaterialDialog {
            val dialog = MaterialDialog(context).customView(
                R.layout.dialog_layout,
                dialogWrapContent = true,
                noVerticalPadding = true
            )

            dialog.noAutoDismiss()
            dialog.getCustomView().findViewById<ProgressBar>(ViewIds.dialog_loader).visibility = View.GONE
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_title).setText(R.string.confirm_label)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_content)
                .setText(R.string.metadata_delete_confirm)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action)
                .setText(R.string.confirm_label)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).setText(R.string.cancel)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action)
                .setOnClickListener(DismissAndInvokeListener(dialog, callback))
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action)
                .setOnClickListener(DismissButtonListener(dialog))

            dialog.show()
            return dialog
        }

        /**
         * Confirm dialog for removing a share. Its cancel listener class, CancelButtonListener, is
         * also used by the download folder confirmation below.
         */
        fun showShareDeleteConfirmDialog(
            context: Context,
            callback: () -> Unit
        ): MaterialDialog {
            val dialog = MaterialDialog(context).customView(
                R.layout.dialog_layout,
                dialogWrapContent = true,
                noVerticalPadding = true
            )

            dialog.noAutoDismiss()
            dialog.getCustomView().findViewById<ProgressBar>(ViewIds.dialog_loader).visibility = View.GONE
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_title).setText(R.string.confirm_label)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_content)
                .setText(R.string.share_delete_message)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action)
                .setText(R.string.confirm_label)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).setText(R.string.cancel)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action)
                .setOnClickListener(DismissAndRunActionListener(dialog, callback))
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action)
                .setOnClickListener(CancelButtonListener(dialog))

            dialog.show()
            return dialog
        }

        /**
         * Confirms downloading a folder. The entry is held only by the positive listener, so
         * nothing else in the dialog refers to which folder the confirmation is about.
         */
        fun showDownloadFolderConfirmDialog(
            context: Context,
            entry: Entry,
            callback: EntryListener
        ): MaterialDialog {
            val dialog = MaterialDialog(context).customView(
                R.layout.dialog_layout,
                dialogWrapContent = true,
                noVerticalPadding = true
            )

            dialog.noAutoDismiss()
            dialog.getCustomView().findViewById<ProgressBar>(ViewIds.dialog_loader).visibility = View.GONE
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_title).setText(R.string.confirm_label)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_content)
                .setText(R.string.download_folder_conf)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action)
                .setText(R.string.confirm_label)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).setText(R.string.cancel)
            // The positive action also receives the entry the confirmation is about.
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action)
                .setOnClickListener(DownloadFolderConfirmListener(dialog, callback, entry))
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action)
                .setOnClickListener(CancelButtonListener(dialog))

            dialog.show()
            return dialog
        }

        /**
         * Opens a bottom sheet for one share assignee, with four permission boxes preset from the
         * arguments, then attaches five change listeners that each receive every argument. The
         * starting flags are plain Booleans copied into each listener when it is built, so those
         * copies do not follow later taps. The live state is held by the CheckBox views
         * themselves.
         */
        fun showSharePermissionDialog(
            context: Context,
            inputValue: String,
            canDownload: Boolean,
            canUpload: Boolean,
            canShare: Boolean,
            canSync: Boolean,
            showUploadAndSync: Boolean,
            isGroup: Boolean,
            callback: (canDownload: Boolean, canUpload: Boolean, canShare: Boolean, canSync: Boolean) -> Unit
        ): MaterialDialog {

            val dialog = MaterialDialog(context, BottomSheet(LayoutMode.WRAP_CONTENT)).customView(
                R.layout.share_assignee_dialog,
                dialogWrapContent = true,
                noVerticalPadding = true
            )

            dialog.noAutoDismiss()

            val input =
                dialog.getCustomView().findViewById<TextView>(ViewIds.share_assignee_dialog_email)
            // The assignee field is looked up as a TextView. This works whether the layout
            // declares a TextView or an EditText there, since EditText extends TextView.
            input.setText(inputValue)
            // The checked states are set before any listener is attached below, so presetting them
            // fires no callback. If a listener were attached first, it would run during building
            // for each box whose value differs from the layout default.
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_download).isChecked =
                canDownload
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).isChecked =
                canUpload
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_share).isChecked =
                canShare
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).isChecked =
                canSync
            // When upload and sync are not offered, both boxes and their titles are hidden and the
            // boxes are forced off, overriding the arguments. For example, canUpload true with
            // showUploadAndSync false still leaves the upload box unchecked. The listeners below
            // still receive the caller's original canUpload and canSync.
            if (!showUploadAndSync) {
                dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).visibility = GONE
                dialog.getCustomView().findViewById<TextView>(ViewIds.share_permission_dialog_upload_title).visibility = GONE
                dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).visibility = GONE
                dialog.getCustomView().findViewById<TextView>(ViewIds.share_permission_dialog_sync_title).visibility = GONE
                dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).isChecked = false
                dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).isChecked = false
            }
            // Only the group case changes the icon. For a single assignee the layout's own icon
            // stays.
            if (isGroup) {
                dialog.getCustomView().findViewById<ImageView>(ViewIds.share_assignee_dialog_icon)
                    .setImageResource(R.drawable.ic_group)
            }
            // The view box's checked state is never set in this method, so it starts at the layout
            // default. Its listener is built from the same arguments as the other four.
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_view)
                .setOnCheckedChangeListener(
                    ViewPermissionCheckListener(
                        dialog,
                        inputValue,
                        canDownload,
                        canUpload,
                        canShare,
                        canSync,
                        showUploadAndSync,
                        isGroup,
                        callback
                    )
                )

            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_download)
                .setOnCheckedChangeListener(
                    DownloadPermissionCheckListener(
                        dialog,
                        inputValue,
                        canDownload,
                        canUpload,
                        canShare,
                        canSync,
                        showUploadAndSync,
                        isGroup,
                        callback
                    )
                )

            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_upload)
                .setOnCheckedChangeListener(
                    UploadPermissionCheckListener(
                        dialog,
                        inputValue,
                        canDownload,
                        canUpload,
                        canShare,
                        canSync,
                        showUploadAndSync,
                        isGroup,
                        callback
                    )
                )

            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_share)
                .setOnCheckedChangeListener(
                    SharePermissionCheckListener(
                        dialog,
                        inputValue,
                        canDownload,
                        canUpload,
                        canShare,
                        canSync,
                        showUploadAndSync,
                        isGroup,
                        callback
                    )
                )
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_sync)
                .setOnCheckedChangeListener(
                    SyncPermissionCheckListener(
                        dialog,
                        inputValue,
                        canDownload,
                        canUpload,
                        canShare,
                        canSync,
                        showUploadAndSync,
                        isGroup,
                        callback
                    )
                )


            // Measuring with UNSPECIFIED in both directions lets the view report its full natural
            // height with no limit. This runs after the rows are hidden, so GONE rows add nothing.
            // That pixel height becomes the peek height, so the collapsed sheet is as tall as the
            // content. Moving this before the visibility changes would leave the height of the
            // hidden rows in the sheet.
            dialog.getCustomView().measure(
                View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED
            )
            dialog.setPeekHeight(literal = dialog.getCustomView().measuredHeight)

            dialog.show()
            return dialog
        }

        /**
         * Shows a loading message built by formatting fileName into file_loading_dialog, with a
         * single action. The positive view is relabeled cancel and given CloseDialogListener, and
         * the negative view is hidden.
         */
        fun showFileLoadingDialog(
            context: Context,
            fileName: String
        ): MaterialDialog {
            val dialog = MaterialDialog(context).customView(
                R.layout.dialog_layout,
                dialogWrapContent = true,
                noVerticalPadding = true
            )
            dialog.noAutoDismiss()
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_title).setText(R.string.loading)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_content)
                .setText(context.getString(R.string.file_loading_dialog, fileName))
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action)
                .setText(R.string.cancel)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action)
                .setOnClickListener(CloseDialogListener(dialog))
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action)
                .visibility = View.GONE

            dialog.show()
            return dialog
        }

        /**
         * Builds the action menu for one file. The header has a thumbnail or a type icon, the name
         * and a details line. The rows are then shown, hidden, dimmed or wired according to
         * AppState flags, isReadOnly and isOffline. Visibility is decided first, listeners are
         * attached after, and the sheet is measured last so hidden rows do not count toward its
         * peek height.
         */
        fun showFileMenuBottomSheet(
            context: Context,
            callback: EntryActionListener,
            entry: Entry,
            isReadOnly: Boolean,
            isOffline: Boolean
        ): MaterialDialog {
            val dialog = MaterialDialog(context, BottomSheet(LayoutMode.WRAP_CONTENT)).customView(
                R.layout.file_menu_bottom_sheet,
                dialogWrapContent = true,
                noVerticalPadding = true
            )
            dialog.noAutoDismiss()

            // Only image extensions load a server thumbnail. Every other file gets a static icon
            // that FileCloudUtils picks from the extension.
            if (FileCloudUtils.isImageExtension(entry.ext)) {
                // Uri.encode percent-encodes the path, including slashes and spaces, so /My
                // Files/a b.jpg becomes %2FMy%20Files%2Fa%20b.jpg and stays a single name value in
                // the query. The server URL from AppState is used as it is.
                val url = AppState.getInstance().serverUrl + "/core/getfsthumbimage?redirect=1&name=" + Uri.encode(entry.path) + "&width=600&height=600"
                // Glide shows ic_image while the request runs, then puts the result into the
                // header icon. The load is asynchronous and starts before show, so the thumbnail
                // can arrive after the sheet is already on screen.
                Glide.with(context).load(url)
                    .apply(
                        RequestOptions().placeholder(R.drawable.ic_image)
                    )
                    .into(
                        dialog.getCustomView().findViewById<ImageView>(ViewIds.file_menu_icon)
                    )
            } else {
                dialog.getCustomView().findViewById<ImageView>(ViewIds.file_menu_icon).setImageResource(
                    FileCloudUtils.getFileIconResource(entry.ext),
                )
            }
            dialog.getCustomView().findViewById<TextView>(ViewIds.file_menu_title).setText(entry.name)
            // Size and modified are inserted by string templates as they are, with no formatting
            // here. Unlike the folder menu, this line is shown whatever value modified holds.
            dialog.getCustomView().findViewById<TextView>(ViewIds.file_menu_details).setText("${entry.size} - ${entry.modified}")
            // The open-with row is hidden only by its own flag. isBrowsingOffline does not affect
            // it, unlike download, share and favorites.
            if (AppState.getInstance().isOpenWithDisabled) {
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_open_with).visibility = GONE
            }
            // Download is hidden when disabled or while busy.
            if (AppState.getInstance().isDownloadDisabled || AppState.getInstance().isBrowsingOffline) {
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_download).visibility = GONE
            }
            if (AppState.getInstance().isShareDisabled || AppState.getInstance().isBrowsingOffline) {
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_share).visibility = GONE
            }
            if (AppState.getInstance().isFavoritesDisabled || AppState.getInstance().isBrowsingOffline) {
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_star).visibility = GONE
            } else {
                // A favorite list id counts as set only when it is non-blank and not the string 0.
                // Null, blank and 0 all show the add action, while a value such as 12 shows the
                // remove action with the unstar icon.
                if (!entry.favoriteListId.isNullOrBlank() && entry.favoriteListId != "0") {
                    dialog.getCustomView().findViewById<ImageView>(ViewIds.file_menu_star_icon).setImageResource(R.drawable.ic_unstar)
                    dialog.getCustomView().findViewById<TextView>(ViewIds.file_menu_star_text).setText(R.string.remove_fav)
                } else {
                    dialog.getCustomView().findViewById<ImageView>(ViewIds.file_menu_star_icon).setImageResource(R.drawable.ic_star_thin)
                    dialog.getCustomView().findViewById<TextView>(ViewIds.file_menu_star_text).setText(R.string.add_to_favorites)
                }
            }

            // The direct link is offered only for paths whose second segment is SHARED
            if (!AppState.getInstance().isShareDisabled && !AppState.getInstance().isBrowsingOffline && !FileUtils.isNullOrEmpty(entry.path) && entry.path.split("/").size > 1 && entry.path.split("/")[1] == "SHARED") {
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_direct_link).visibility = VISIBLE
            }
            // The edit rows have three outcomes. They are hidden when editing is disabled or
            // isBrowsingOffline is set, dimmed to half opacity and unclickable when the entry is
            // read-only, and left as laid out otherwise. For example, editing allowed, not
            // browsing offline and isReadOnly true gives four dimmed rows.
            if (!AppState.getInstance().isEditDisabled && !AppState.getInstance().isBrowsingOffline) {
                if (isReadOnly) {
                    // Setting a click listener on a view also makes it clickable. These rows stay
                    // unclickable only because the block below attaches their listeners just when
                    // the entry is not read-only. If listeners are ever attached for read-only
                    // entries, these isClickable lines must run after them.
                    dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_copy).isClickable = false
                    dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_copy).alpha = 0.5f
                    dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_move).isClickable = false
                    dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_move).alpha = 0.5f
                    dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_rename).isClickable = false
                    dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_rename).alpha = 0.5f
                    dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_delete).isClickable = false
                    dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_delete).alpha = 0.5f
                }
            } else {
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_copy).visibility = GONE
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_move).visibility = GONE
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_rename).visibility = GONE
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_delete).visibility = GONE
            }
            // isBrowsingOffline hides both the color tag row and the info icon. Otherwise the
            // per-entry isOffline hides only the color tag row, and the info icon is still wired.
            if (AppState.getInstance().isBrowsingOffline) {
                dialog.getCustomView().findViewById<ConstraintLayout>(ViewIds.file_menu_color_tag).visibility = GONE
                dialog.getCustomView().findViewById<ImageView>(ViewIds.file_menu_info).visibility = GONE
            } else {
                if (!isOffline) {
                    // Any non-null colorTag must be a string Color.parseColor accepts, such as
                    // #00FF00, or building the menu throws IllegalArgumentException. A null
                    // colorTag leaves the tint view as the layout sets it.
                    if (entry.colorTag != null) {
                        dialog.getCustomView().findViewById<View>(ViewIds.file_tag_title_color).visibility = VISIBLE
                        ViewCompat.setBackgroundTintList(
                            dialog.getCustomView().findViewById<View>(ViewIds.file_tag_title_color),
                            ColorStateList.valueOf(Color.parseColor(entry.colorTag)),
                        )
                    }
                    dialog.getCustomView().findViewById<ConstraintLayout>(ViewIds.file_menu_color_tag)
                        .setOnClickListener(
                            ShowColorTagsListener(
                                dialog,
                                entry,
                                context,
                                isReadOnly,
                                isOffline,
                                callback
                            )
                        )
                } else {
                    dialog.getCustomView().findViewById<ConstraintLayout>(ViewIds.file_menu_color_tag).visibility = GONE
                }
                dialog.getCustomView().findViewById<ImageView>(ViewIds.file_menu_info).setOnClickListener(
                    ShowEntryInfoListener(
                        dialog,
                        entry,
                        context,
                        isReadOnly,
                        isOffline,
                        callback
                    )
                )
            }
            // The open-with row gets its listener even when it was hidden above. Hiding it is
            // what keeps it from being used.
            dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_open_with)
                .setOnClickListener(OpenWithListener(dialog, entry, context, isReadOnly, isOffline, callback))
            // The same holds for download, share, star and direct link: each gets a listener even
            // when it was hidden above. The send row has no visibility rule in this method at all,
            // so it always keeps the layout's visibility and a listener.
            dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_download)
                .setOnClickListener(FileDownloadListener(dialog, entry, context, isReadOnly, isOffline, callback))
            dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_share)
                .setOnClickListener(FileShareListener(dialog, entry, context, isReadOnly, isOffline, callback))
            dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_star)
                .setOnClickListener(ToggleFavoriteListener(dialog, entry, context, isReadOnly, isOffline, callback))
            dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_send)
                .setOnClickListener(SendFileListener(dialog, entry, context, isReadOnly, isOffline, callback))
            dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_direct_link)
                .setOnClickListener(CopyDirectLinkListener(dialog, entry, context, isReadOnly, isOffline, callback))
            // When editing is disabled these four rows are hidden, but for a writable entry they
            // still get listeners here.
            if (!isReadOnly) {
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_copy)
                    .setOnClickListener(StartCopyListener(dialog, entry, context, isReadOnly, isOffline, callback))
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_move)
                    .setOnClickListener(MoveEntryListener(dialog, entry, context, isReadOnly, isOffline, callback))
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_delete)
                    .setOnClickListener(DeleteEntryListener(dialog, entry, context, isReadOnly, isOffline, callback))
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_rename)
                    .setOnClickListener(RenameEntryListener(dialog, entry, context, isReadOnly, isOffline, callback))
            }
            // The history row and the info icon both use ShowEntryInfoListener. The history row is
            // wired and left visible even when isBrowsingOffline hides the info icon.
            dialog.getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_history)
                .setOnClickListener(ShowEntryInfoListener(dialog, entry, context, isReadOnly, isOffline, callback))
            
            // Measured after every visibility change, for the same reason as in the share sheet:
            // hidden rows must not count toward the peek height.
            dialog.getCustomView().measure(
                View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED
            )
            dialog.setPeekHeight(literal = dialog.getCustomView().measuredHeight)

            dialog.show()
            return dialog
        }

        /**
         * Shows a title and message with both action views hidden and no listener attached. With
         * noAutoDismiss set and no wired view, nothing inside the dialog closes it, so the
         * returned dialog is the handle for closing it from code.
         */
        fun showMessageDialog(
            context: Context,
            title: String,
            content: String
        ): MaterialDialog {
            val dialog = MaterialDialog(context).customView(
                R.layout.dialog_layout,
                dialogWrapContent = true,
                noVerticalPadding = true
            )

            dialog.noAutoDismiss()
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_title).setText(title)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_content).setText(content)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).visibility = GONE
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).visibility = GONE

            dialog.show()
            return dialog
        }

        /**
         * Builds the action menu for one folder in the same order as the file menu. It uses a
         * fixed folder icon and adds an offline sync switch and an upload row, and it has no
         * open-with, send or thumbnail handling. Its listeners take the callback before the flags
         * and receive no context.
         */
        fun showFolderMenuBottomSheet(
            context: Context,
            callback: EntryActionListener,
            entry: Entry,
            isReadOnly: Boolean,
            isOffline: Boolean
        ): MaterialDialog {
            val dialog = MaterialDialog(context, BottomSheet(LayoutMode.WRAP_CONTENT)).customView(
                R.layout.folder_menu_bottom_sheet,
                dialogWrapContent = true,
                noVerticalPadding = true
            )
            dialog.noAutoDismiss()

            dialog.getCustomView().findViewById<ImageView>(ViewIds.folder_menu_icon)
                .setImageResource(R.drawable.ic_folder)
            // The details line appears only when modified holds real text. Null, blank or the
            // literal string null all hide it, while any other value is shown as it is.
            dialog.getCustomView().findViewById<TextView>(ViewIds.folder_menu_title).text = entry.name
            if (!entry.modified.isNullOrBlank() && entry.modified != "null") {
                dialog.getCustomView().findViewById<TextView>(ViewIds.folder_menu_details).apply {
                    visibility = View.VISIBLE
                    text = entry.modified
                }
            } else {
                dialog.getCustomView().findViewById<TextView>(ViewIds.folder_menu_details).apply {
                    visibility = View.GONE
                }
            }

            if (AppState.getInstance().isShareDisabled || AppState.getInstance().isBrowsingOffline) {
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_share).visibility = GONE
            }
            if (AppState.getInstance().isFavoritesDisabled || AppState.getInstance().isBrowsingOffline) {
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_star).visibility = GONE
            } else {
                // The favorite id rule matches the file menu: non-blank and not 0 means the folder
                // is already a favorite.
                if (!entry.favoriteListId.isNullOrBlank() && entry.favoriteListId != "0") {
                    dialog.getCustomView().findViewById<ImageView>(ViewIds.folder_menu_star_icon).setImageResource(R.drawable.ic_unstar)
                    dialog.getCustomView().findViewById<TextView>(ViewIds.folder_menu_star_text).setText(R.string.remove_fav)
                } else {
                    dialog.getCustomView().findViewById<ImageView>(ViewIds.folder_menu_star_icon).setImageResource(R.drawable.ic_star_thin)
                    dialog.getCustomView().findViewById<TextView>(ViewIds.folder_menu_star_text).setText(R.string.add_to_favorites)
                }
            }
            // With download disabled or while busy, the offline and download rows are hidden and the
            // switch keeps its layout default. Otherwise the switch reflects whether the path is
            // already synced.
            if (AppState.getInstance().isDownloadDisabled || AppState.getInstance().isBrowsingOffline) {
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_offline).visibility = GONE
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_download).visibility = GONE
            } else {
                // The switch is checked before its listener is attached below, so restoring the
                // synced state does not trigger a change callback. If the listener were attached
                // first, opening the menu for a synced folder would fire it.
                if (OfflineSyncUtils.isSyncedPath(entry.path)) {
                    dialog.getCustomView().findViewById<Switch>(ViewIds.folder_menu_offline_switch).isChecked = true
                }
            }
            // The switch listener is attached even when the offline row is hidden. It gets the
            // dialog, entry, callback and both flags, but no context.
            dialog.getCustomView().findViewById<Switch>(ViewIds.folder_menu_offline_switch).setOnCheckedChangeListener(OfflineSwitchListener(dialog, entry, callback, isReadOnly, isOffline))

            // The direct link is offered only for paths whose second segment is SHARED
            if (!AppState.getInstance().isShareDisabled && 
            !AppState.getInstance().isBrowsingOffline && 
            !FileUtils.isNullOrEmpty(entry.path) && 
            entry.path.split("/")
                .size > 1 && entry.path.split("/")[1] == "SHARED"
            ) {
                // Same SHARED segment rule and split behavior as in the file menu.
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_direct_link).visibility = VISIBLE
            }
            // Unlike the file menu, disabling edits or browsing offline here also hides the upload
            // row. For read-only folders the upload row is neither dimmed nor left without a
            // listener.
            if (!AppState.getInstance().isEditDisabled && !AppState.getInstance().isBrowsingOffline) {
                if (isReadOnly) {
                    dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_delete).isClickable =
                        false
                    dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_delete).alpha = 0.5f
                    dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_move).isClickable =
                        false
                    dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_move).alpha = 0.5f
                    dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_rename).isClickable =
                        false
                    dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_rename).alpha = 0.5f
                    dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_copy).isClickable =
                        false
                    dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_copy).alpha = 0.5f
                }
            } else {
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_upload).visibility = GONE
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_copy).visibility = GONE
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_move).visibility = GONE
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_rename).visibility = GONE
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_delete).visibility = GONE
            }
            // Same split as the file menu: isBrowsingOffline hides the info icon and the color tag
            // row, otherwise isOffline hides only the color tag row.
            if (AppState.getInstance().isBrowsingOffline) {
                dialog.getCustomView().findViewById<ImageView>(ViewIds.folder_menu_info).visibility =
                    GONE
                dialog.getCustomView().findViewById<ConstraintLayout>(ViewIds.folder_menu_color_tag).visibility = GONE
            } else {
                if (!isOffline) {
                    // As in the file menu, a non-null colorTag must parse as a color, or building
                    // the sheet throws.
                    if (entry.colorTag != null) {
                        dialog.getCustomView().findViewById<View>(ViewIds.folder_tag_title_color).visibility = VISIBLE
                        ViewCompat.setBackgroundTintList(
                            dialog.getCustomView().findViewById<View>(ViewIds.folder_tag_title_color),
                            ColorStateList.valueOf(Color.parseColor(entry.colorTag)),
                        )
                    }
                    dialog.getCustomView().findViewById<ConstraintLayout>(ViewIds.folder_menu_color_tag)
                        .setOnClickListener(
                            ShowColorTagsListener(
                                dialog,
                                entry,
                                callback,
                                isReadOnly,
                                isOffline
                            )
                        )
                } else {
                    dialog.getCustomView().findViewById<ConstraintLayout>(ViewIds.folder_menu_color_tag).visibility =
                        GONE
                }
                // The info icon and the history row both use EntryDetailsClickListener, so the two
                // open the same kind of handler.
                dialog.getCustomView().findViewById<ImageView>(ViewIds.folder_menu_info).setOnClickListener(
                    EntryDetailsClickListener(
                        dialog,
                        entry,
                        callback,
                        isReadOnly,
                        isOffline
                    )
                )
            }

            // Download, share, upload, history, star and direct link get listeners
            // unconditionally. Only their visibility, set above, decides whether they can be
            // reached.
            dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_download)
                .setOnClickListener(
                    FolderDownloadListener(
                        dialog,
                        entry,
                        callback,
                        isReadOnly,
                        isOffline
                    )
                )
            dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_share)
                .setOnClickListener(FolderShareListener(dialog, entry, callback, isReadOnly, isOffline))
            dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_upload)
                .setOnClickListener(UploadToFolderListener(dialog, entry, callback, isReadOnly, isOffline))
            dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_history)
                .setOnClickListener(EntryDetailsClickListener(dialog, entry, callback, isReadOnly, isOffline))
            dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_star)
                .setOnClickListener(ToggleFavoriteListener(dialog, entry, callback, isReadOnly, isOffline))
            dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_direct_link)
                .setOnClickListener(
                    CopyDirectLinkListener(
                        dialog,
                        entry,
                        callback,
                        isReadOnly,
                        isOffline
                    )
                )
            // Delete, move, copy and rename are wired only for writable folders, which matches the
            // dimmed, unclickable state set for read-only ones above.
            if (!isReadOnly) {
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_delete)
                    .setOnClickListener(
                        DeleteEntryListener(
                            dialog,
                            entry,
                            callback,
                            isReadOnly,
                            isOffline
                        )
                    )
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_move)
                    .setOnClickListener(
                        FolderMoveListener(
                            dialog,
                            entry,
                            callback,
                            isReadOnly,
                            isOffline
                        )
                    )
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_copy)
                    .setOnClickListener(
                        StartCopyListener(
                            dialog,
                            entry,
                            callback,
                            isReadOnly,
                            isOffline
                        )
                    )
                dialog.getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_rename)
                    .setOnClickListener(
                        RenameEntryListener(
                            dialog,
                            entry,
                            callback,
                            isReadOnly,
                            isOffline
                        )
                    )
            }

            // Measured after every visibility change, so the peek height covers only the visible
            // rows, including the details line that is hidden for folders without a usable
            // modified value.
            dialog.getCustomView().measure(
                View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED
            )
            dialog.setPeekHeight(literal = dialog.getCustomView().measuredHeight)

            dialog.show()
            return dialog
        }

        /**
         * Wraps a view the caller has already built, instead of a layout resource. A View can have
         * only one parent, so content must not already be attached elsewhere, or adding it throws
         * IllegalStateException. No listeners are set here, so all behavior comes from content and
         * the returned dialog.
         */
        fun showCustomViewDialog(
            context: Context,
            content: View
        ): MaterialDialog {
            val dialog = MaterialDialog(context).customView(
                view = content,
                dialogWrapContent = true,
                noVerticalPadding = true
            )
            dialog.noAutoDismiss()
            dialog.show()
            return dialog
        }

        /**
         * Shows only a logging-in message: the title and both action views are hidden and nothing
         * is wired, so no view inside the dialog closes it. The loader keeps its layout state.
         */
        fun showLoggingInDialog(
            context: Context
        ): MaterialDialog {
            val dialog = MaterialDialog(context).customView(
                R.layout.dialog_layout,
                dialogWrapContent = true,
                noVerticalPadding = true
            )

            dialog.noAutoDismiss()
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_title).visibility = GONE
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).visibility = GONE
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).visibility = GONE
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_content)
                .setText(context.getString(R.string.account_input_logging_in))

            dialog.show()
            return dialog
        }

        /**
         * Offers two choices, photo and video, each wired to its own listener built from the
         * dialog and callback. No cancel view is wired in this method.
         */
        fun showMediaTypeDialog(
            context: Context,
            callback: EntryListener
        ): MaterialDialog {
            val dialog = MaterialDialog(context).customView(
                R.layout.media_type_dialog_layout,
                dialogWrapContent = true,
                noVerticalPadding = true
            )

            dialog.noAutoDismiss()
            dialog.getCustomView().findViewById<LinearLayout>(ViewIds.media_type_photo)
                .setOnClickListener(UploadImagesListener(dialog, callback))

            dialog.getCustomView().findViewById<LinearLayout>(ViewIds.media_type_video)
                .setOnClickListener(UploadVideosListener(dialog, callback))

            dialog.show()
            return dialog
        }

        /**
         * Input dialog for a folder name. The positive view uses the
         * offline_files_download_folder_create_button string as its label. Only the submit
         * listener gets the context and callback, and the cancel listener gets just the dialog.
         */
        fun showCreateFolderDialog(
            context: Context,
            callback: EntryListener
        ): MaterialDialog {
            val dialog = MaterialDialog(context).customView(
                R.layout.input_dialog_layout,
                dialogWrapContent = true,
                noVerticalPadding = true
            )

            dialog.noAutoDismiss()
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_title)
                .setText(R.string.create_new_folder)
            val editText = dialog.getCustomView().findViewById<EditText>(ViewIds.dialog_input)
            editText.hint = context.getString(R.string.new_folder_dialog_hint)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).setText(R.string.cancel)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action)
                .setText(R.string.offline_files_download_folder_create_button)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action)
                .setOnClickListener(CreateFolderSubmitListener(dialog, context, callback))
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action)
                .setOnClickListener(CreateFolderCancelListener(dialog))

            dialog.show()
            return dialog
        }

        /**
         * Same input layout and wiring shape as folder creation, with the note title and hint. The
         * positive label is the same create string.
         */
        fun showWriteNoteDialog(
            context: Context,
            callback: EntryListener
        ): MaterialDialog {
            val dialog = MaterialDialog(context).customView(
                R.layout.input_dialog_layout,
                dialogWrapContent = true,
                noVerticalPadding = true
            )

            dialog.noAutoDismiss()
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_title)
                .setText(R.string.write_note_title)
            val editText = dialog.getCustomView().findViewById<EditText>(ViewIds.dialog_input)
            editText.hint = context.getString(R.string.write_note_hint)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).setText(R.string.cancel)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action)
                .setText(R.string.offline_files_download_folder_create_button)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action)
                .setOnClickListener(WriteNoteSubmitListener(dialog, context, callback))
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action)
                .setOnClickListener(WriteNoteCancelListener(dialog))

            dialog.show()
            return dialog
        }

        fun showProcessingDialog(
            context: Context
        ): MaterialDialog {
            val dialog = MaterialDialog(context).customView(
                R.layout.dialog_layout,
                dialogWrapContent = true,
                noVerticalPadding = true
            )

            dialog.noAutoDismiss()
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_title).visibility = GONE
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).visibility = GONE
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).visibility = GONE
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_content)
                .setText(context.getString(R.string.processing))

            dialog.show()
            return dialog
        }

        /**
         * Prefills the input with the current name. The hint is set first but is visible only
         * while the field is empty. The submit listener also receives the original name, kept
         * separately from whatever the user edits in the field.
         */
        fun showRenameDialog(
            context: Context,
            callback: EntryListener,
            name: String
        ): MaterialDialog {
            val dialog = MaterialDialog(context).customView(
                R.layout.input_dialog_layout,
                dialogWrapContent = true,
                noVerticalPadding = true
            )

            dialog.noAutoDismiss()
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_title)
                .setText(R.string.rename_file)
            val editText = dialog.getCustomView().findViewById<EditText>(ViewIds.dialog_input)
            editText.hint = context.getString(R.string.write_note_hint)
            dialog.getCustomView().findViewById<EditText>(ViewIds.dialog_input).setText(name)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).setText(R.string.cancel)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action)
                .setText(R.string.rename_file)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action)
                .setOnClickListener(RenameSubmitListener(dialog, context, name, callback))
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action)
                .setOnClickListener(DialogDismissListener(dialog))

            dialog.show()
            return dialog
        }

        /**
         * Prefills the input with profile and passes profile again to the submit listener. action,
         * which takes one String, goes only to that listener, and the cancel listener gets just
         * the dialog.
         */
        fun showForgotPasswordDialog(
            context: Context,
            profile: String,
            action: (attr: String) -> Unit
        ): MaterialDialog {
            val dialog = MaterialDialog(context).customView(
                R.layout.input_dialog_layout,
                dialogWrapContent = true,
                noVerticalPadding = true
            )

            dialog.noAutoDismiss()
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_title)
                .setText(R.string.forgot_password_title)
            val editText = dialog.getCustomView().findViewById<EditText>(ViewIds.dialog_input)
            editText.hint = context.getString(R.string.share_add_user_hint)
            dialog.getCustomView().findViewById<EditText>(ViewIds.dialog_input).setText(profile)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).setText(R.string.cancel)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action)
                .setText(R.string.confirm_label)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action)
                .setOnClickListener(ForgotPasswordSubmitListener(dialog, context, profile, action))
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action)
                .setOnClickListener(ResetDialogListener(dialog))

            dialog.show()
            return dialog
        }

        /**
         * Confirm dialog whose callback takes a Boolean. Both the confirm and the cancel listener
         * receive the same callback, so one function serves both answers, with the value chosen
         * inside those listeners.
         */
        fun showSaveChangesDialog(
            context: Context,
            callback: (saveChanges: Boolean) -> Unit
        ): MaterialDialog {
            val dialog = MaterialDialog(context).customView(
                R.layout.dialog_layout,
                dialogWrapContent = true,
                noVerticalPadding = true
            )

            dialog.noAutoDismiss()
            dialog.getCustomView().findViewById<ProgressBar>(ViewIds.dialog_loader).visibility = View.GONE
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_title).setText(R.string.confirm_label)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_content)
                .setText(R.string.pdf_save_changes_title)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action)
                .setText(R.string.confirm_label)
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).setText(R.string.cancel)

            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action)
                .setOnClickListener(SaveChangesConfirmListener(dialog, callback))
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action)
                .setOnClickListener(SaveChangesCancelListener(dialog, callback))

            dialog.show()
            return dialog
        }

        /**
         * Lets the user choose a sync type for path using two radio buttons plus confirm, help and
         * cancel views. The title formats the display name that FileUtils derives from the path
         * into offline_files_sync_type_body.
         */
        fun showSyncTypeDialog(
            context: Context,
            path: String,
            callback: EntryListener
        ): MaterialDialog {
            val dialog = MaterialDialog(context).customView(
                R.layout.sync_type_dialog,
                dialogWrapContent = true,
                noVerticalPadding = true
            )

            dialog.noAutoDismiss()
            dialog.getCustomView().findViewById<TextView>(ViewIds.sync_type_dialog_title).setText(context.getString(R.string.offline_files_sync_type_body, FileUtils.getDisplayName(path)))
            // Each radio button's change listener gets only the dialog and is named for the
            // opposite button: the two-way button gets OneWayUncheckListener and the one-way
            // button gets TwoWayUncheckListener.
            dialog.getCustomView().findViewById<RadioButton>(ViewIds.sync_type_dialog_two_way_button).setOnCheckedChangeListener(OneWayUncheckListener(dialog))
            dialog.getCustomView().findViewById<RadioButton>(ViewIds.sync_type_dialog_one_way_button).setOnCheckedChangeListener(TwoWayUncheckListener(dialog))
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).setOnClickListener(SyncTypeConfirmListener(dialog, context, path, callback))
            // The help listener is the only one in this dialog built without the dialog itself. It
            // gets the context, path and callback instead, while the confirm listener gets all
            // four.
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_neutral_action).setOnClickListener(SyncTypeHelpListener(context, path, callback))
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).setOnClickListener(ExitDialogListener(dialog))

            dialog.show()
            return dialog
        }
        
        /**
         * Shows help text from its own layout with a single wired view, the positive action, which
         * gets DismissDialogListener.
         */
        fun showSyncTypeHelpDialog(
            context: Context
        ): MaterialDialog {
            val dialog = MaterialDialog(context).customView(
                R.layout.sync_type_help_dialog,
                dialogWrapContent = true,
                noVerticalPadding = true
            )

            dialog.noAutoDismiss()
            dialog.getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).setOnClickListener(DismissDialogListener(dialog))

            dialog.show()
            return dialog
        }
    }
}
