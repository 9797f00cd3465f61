/*
 * String-to-string map carrying account fields, login parameters and file entries.
 */
package com.ixroren.android;

import java.util.HashMap;

public class PropertyMap extends HashMap<String, String> {


}
