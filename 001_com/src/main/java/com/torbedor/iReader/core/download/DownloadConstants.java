/*
 * Final class with no constants or other members.
 */
package com.torbedor.iReader.core.download;

public final class DownloadConstants {
}
