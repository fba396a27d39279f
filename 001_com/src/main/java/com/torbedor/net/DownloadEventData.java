/*
 * Plain holder for a local file's path, bytes written, total size and last-modified value.
 */
package com.torbedor.net;

public class DownloadEventData {
    public String filePath;	//文件路径
    public int downloadedSize;	//已下载字节数
    public int totalSize;	//文件总大小
    public String lastModified;
}
