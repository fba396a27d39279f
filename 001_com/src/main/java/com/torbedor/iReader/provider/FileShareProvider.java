/*
 * Uses the support library FileProvider unchanged under this app-specific class name.
 */
package com.torbedor.iReader.provider;

import android.support.v4.content.FileProvider;

public class FileShareProvider extends FileProvider {
}
