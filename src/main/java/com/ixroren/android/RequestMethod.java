/*
 * Request kinds for HttpRequest; FileListLoader uses only GET and POST.
 */
package com.ixroren.android;

public enum RequestMethod {
    GET, POST, DOWNLOAD_FILE, UPLOAD
}
