/*
 * Stand-in for the PDF viewer library com.pspdfkit, written for this project (the library itself is
 * not served here). Only the members the app calls.
 *
 * What a PdfActivity lets the user do. The plain viewer of this stand-in has no printing, sharing,
 * editing or settings menu, so every switch here already holds there; the configuration records
 * the choices and nothing more.
 */
package com.pspdfkit.configuration.activity;

import android.content.Context;

import com.pspdfkit.configuration.settings.SettingsMenuItemType;
import com.pspdfkit.configuration.sharing.ShareFeatures;

import java.util.EnumSet;

public final class PdfActivityConfiguration {

    private final boolean printingEnabled;
    private final boolean annotationEditingEnabled;
    private final boolean formEditingEnabled;
    private final boolean bookmarkEditingEnabled;
    private final boolean documentEditorEnabled;
    private final ShareFeatures shareFeatures;
    private final EnumSet<SettingsMenuItemType> settingsMenuItems;

    private PdfActivityConfiguration(Builder builder) {
        printingEnabled = builder.printingEnabled;
        annotationEditingEnabled = builder.annotationEditingEnabled;
        formEditingEnabled = builder.formEditingEnabled;
        bookmarkEditingEnabled = builder.bookmarkEditingEnabled;
        documentEditorEnabled = builder.documentEditorEnabled;
        shareFeatures = builder.shareFeatures;
        settingsMenuItems = EnumSet.copyOf(builder.settingsMenuItems);
    }

    public static class Builder {

        private boolean printingEnabled = true;
        private boolean annotationEditingEnabled = true;
        private boolean formEditingEnabled = true;
        private boolean bookmarkEditingEnabled = true;
        private boolean documentEditorEnabled = true;
        private ShareFeatures shareFeatures;
        private EnumSet<SettingsMenuItemType> settingsMenuItems = EnumSet.allOf(SettingsMenuItemType.class);

        public Builder(Context context) {
        }

        public Builder disablePrinting() {
            printingEnabled = false;
            return this;
        }

        public Builder disableAnnotationEditing() {
            annotationEditingEnabled = false;
            return this;
        }

        public Builder disableFormEditing() {
            formEditingEnabled = false;
            return this;
        }

        public Builder disableBookmarkEditing() {
            bookmarkEditingEnabled = false;
            return this;
        }

        public Builder disableDocumentEditor() {
            documentEditorEnabled = false;
            return this;
        }

        public Builder setEnabledShareFeatures(ShareFeatures shareFeatures) {
            this.shareFeatures = shareFeatures;
            return this;
        }

        public Builder setSettingsMenuItems(EnumSet<SettingsMenuItemType> settingsMenuItems) {
            this.settingsMenuItems = EnumSet.copyOf(settingsMenuItems);
            return this;
        }

        public PdfActivityConfiguration build() {
            return new PdfActivityConfiguration(this);
        }
    }
}
