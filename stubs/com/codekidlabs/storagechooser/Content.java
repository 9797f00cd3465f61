/*
 * Stand-in for the folder picker library com.codekidlabs.storagechooser, written for this project
 * (the library itself is not served here). Only the members the app calls.
 *
 * The texts a StorageChooser shows; each has a plain default.
 */
package com.codekidlabs.storagechooser;

public class Content {

    String internalStorageText = "Internal storage";
    String cancelLabel = "Cancel";
    String selectLabel = "Select";
    String textfieldHintText = "Folder name";
    String folderCreatedToastText = "Folder created";
    String folderErrorToastText = "The folder could not be created";
    String createLabel = "Create";
    String overviewHeading = "Storage";

    /** Name shown for the device's shared storage in the overview. */
    public void setInternalStorageText(String text) {
        internalStorageText = text;
    }

    public void setCancelLabel(String label) {
        cancelLabel = label;
    }

    public void setSelectLabel(String label) {
        selectLabel = label;
    }

    /** Hint of the new folder's name field. */
    public void setTextfieldHintText(String text) {
        textfieldHintText = text;
    }

    public void setFolderCreatedToastText(String text) {
        folderCreatedToastText = text;
    }

    public void setFolderErrorToastText(String text) {
        folderErrorToastText = text;
    }

    /** Label of the button that creates a folder (and opens the new-folder field). */
    public void setCreateLabel(String label) {
        createLabel = label;
    }

    /** Heading of the overview that lists the storages. */
    public void setOverviewHeading(String text) {
        overviewHeading = text;
    }
}
