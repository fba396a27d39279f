package com.torbedor.iReader.wifi.http;

import com.torbedor.iReader.wifi.liteserver.HttpHeaders;

/**
 * multipart 中一项的头
 */
public class FileItemHeaders extends HttpHeaders {
}
