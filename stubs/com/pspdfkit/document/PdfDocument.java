/*
 * Stand-in for the PDF viewer library com.pspdfkit, written for this project (the library itself is
 * not served here). Only the members the app calls.
 *
 * A PDF opened from a file:// or content:// Uri. The viewer holds no edits of its own, so the
 * document's state is the file's content: it counts as modified when the file's content differs
 * from what it was at opening (or at the last save), and saving takes the content as it now is as
 * the saved state and reports the save.
 */
package com.pspdfkit.document;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.function.Consumer;

public class PdfDocument {

    private final Context context;
    private final Uri uri;
    private final Consumer<PdfDocument> onSaved;
    private byte[] savedDigest;

    /**
     * Opens the document at uri; onSaved is told of every save.
     *
     * @throws IOException when the document cannot be read
     */
    public PdfDocument(Context context, Uri uri, Consumer<PdfDocument> onSaved) throws IOException {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.uri = uri;
        this.onSaved = onSaved;
        savedDigest = digest();
    }

    /** Whether the document's file changed since it was opened or last saved. */
    public boolean wasModified() {
        try {
            // The library's wasModified reports unsaved edits held by the viewer; this stub
            // instead rehashes the whole file on each call and compares that hash with the saved
            // one.
            return !Arrays.equals(savedDigest, digest());
        } catch (IOException e) {
            // A file that can no longer be read is not what was opened.
            return true;
        }
    }

    /** Saves when modified; returns whether it saved. */
    public boolean saveIfModified() {
        byte[] current;
        try {
            current = digest();
        } catch (IOException e) {
            return false;
        }
        if (Arrays.equals(savedDigest, current)) {
            return false;
        }
        // Nothing is written here, unlike the library, whose saveIfModified writes pending edits
        // to the file; the stub only takes the current hash as saved and tells onSaved.
        savedDigest = current;
        if (onSaved != null) {
            onSaved.accept(this);
        }
        return true;
    }

    private byte[] digest() throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return digest.digest();
    }
}
