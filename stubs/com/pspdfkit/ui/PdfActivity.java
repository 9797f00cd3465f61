/*
 * Stand-in for the PDF viewer library com.pspdfkit, written for this project (the library itself is
 * not served here). Only the members the app calls.
 *
 * A plain PDF viewer activity: opens the document whose Uri is the intent's data (file:// or
 * content://) and shows its name and page count. Its views are made in code. Subclasses hear of
 * document saves through onDocumentSaved.
 */
package com.pspdfkit.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pspdfkit.configuration.activity.PdfActivityConfiguration;
import com.pspdfkit.document.PdfDocument;

import java.io.IOException;

public class PdfActivity extends AppCompatActivity {

    private PdfDocument document;

    /** Opens the document at uri in a PdfActivity. */
    public static void showDocument(Context context, Uri uri, PdfActivityConfiguration configuration) {
        Intent intent = PdfActivityIntentBuilder.fromUri(context, uri).configuration(configuration).build();
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        String name = uri != null ? displayName(uri) : "";
        setTitle(name);

        TextView text = new TextView(this);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setGravity(Gravity.CENTER);
        // Only this text view is ever shown: no page of the document is rendered here, unlike the
        // library's PdfActivity, which displays the pages.
        setContentView(text);

        if (uri == null) {
            text.setText("No document to show");
            return;
        }
        try {
            document = new PdfDocument(this, uri, this::onDocumentSaved);
        } catch (IOException e) {
            text.setText(name + "\n\nThe document cannot be opened: " + e.getMessage());
            return;
        }
        int pages = pageCount(uri);
        text.setText(pages > 0 ? name + "\n\n" + pages + (pages == 1 ? " page" : " pages") : name);
    }

    /** The open document, or null when it could not be opened. */
    public PdfDocument getDocument() {
        return document;
    }

    /** Called after the document was saved. */
    public void onDocumentSaved(PdfDocument document) {
    }

    private String displayName(Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException e) {
                // Fall back to the Uri's last segment.
            }
        }
        String last = uri.getLastPathSegment();
        return last != null ? last : uri.toString();
    }

    /** The document's page count, or 0 when it cannot be read. */
    private int pageCount(Uri uri) {
        try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r")) {
            if (descriptor == null) {
                return 0;
            }
            try (PdfRenderer renderer = new PdfRenderer(descriptor)) {
                return renderer.getPageCount();
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }
}
