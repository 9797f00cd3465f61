/*
 * List of PropertyMap rows, used for parsed file listings and AppState lists.
 */
package com.ixroren.android;

import java.util.ArrayList;

public class FileMapList extends ArrayList<PropertyMap> {

}
