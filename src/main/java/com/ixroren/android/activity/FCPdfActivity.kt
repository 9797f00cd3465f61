/*
 * Shows a PDF in the viewer screen and, when the user leaves by Back or the Up arrow, offers to
 * upload the local file to the remote path. Both paths come from the launching intent in onCreate.
 * The exit routes look at the documentSaved flag, which onDocumentSaved sets, and at the
 * document's own modified state to decide whether to show the save-changes dialog. Both routes
 * share one dialog callback: on yes it saves pending edits and then uploads the local file to the
 * server URL held in AppState; on either answer it finishes the activity.
 */
package com.ixroren.android.activity

import android.os.Bundle
import android.view.MenuItem
import com.ixroren.android.AppState
import com.ixroren.android.util.DialogHelper
import com.ixroren.android.util.TransferManager
import com.pspdfkit.document.PdfDocument
import com.pspdfkit.ui.PdfActivity

class FCPdfActivity : PdfActivity() {

    private var localPdfPath = ""
    private var remotePdfPath = ""
    /**
     * Set once a save completes while online and never cleared, so a later exit still prompts even
     * when no edits remain.
     */
    private var documentSaved = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        localPdfPath = intent.extras?.getString("LOCAL_PDF_FILEPATH") ?: ""
        remotePdfPath = intent.extras?.getString("REMOTE_PDF_FILEPATH") ?: ""
    }

    override fun onDocumentSaved(document: PdfDocument) {
        super.onDocumentSaved(document)

        // While browsing offline the flag stays false, so that save alone does not trigger the
        // upload prompt on exit.
        if (AppState.getInstance().isBrowsingOffline) return
        documentSaved = true
    }

    override fun onBackPressed() {
        // A locally saved or still modified document is offered for upload before leaving
        if (documentSaved || document?.wasModified() == true) {
            DialogHelper.showSaveChangesDialog(this) {
              if (it) {
                // Edits are written to the local file first so the upload that follows includes
                // them.
                document?.saveIfModified()
                TransferManager.uploadFiles(
                  this@FCPdfActivity,
                  AppState.getInstance().serverUrl,
                  remotePdfPath,
                  listOf(localPdfPath)
                )
              }
              finish()
            }.show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (!documentSaved && document?.wasModified() != true) {
                    finish()
                } else {
                    DialogHelper.showSaveChangesDialog(this) {
                      if (it) {
                        document?.saveIfModified()
                        TransferManager.uploadFiles(
                          this@FCPdfActivity,
                          AppState.getInstance().serverUrl,
                          remotePdfPath,
                          listOf(localPdfPath)
                        )
                      }
                      finish()
                    }.show()
                }
            }
        }
        // The home item still reaches the superclass after finish() is called or the dialog is
        // shown.
        return super.onOptionsItemSelected(item)
    }
}
