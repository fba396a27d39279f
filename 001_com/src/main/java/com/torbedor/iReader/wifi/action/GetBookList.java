/*
 * Answers a wifi request with the supported-format books found under the book directory and its
 * subfolders, returned as name and size entries. When nothing is found the response has code -1, a
 * null body and a not-found message.
 */
package com.torbedor.iReader.wifi.action;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.wifi.liteserver.ActionResponse;
import com.torbedor.iReader.wifi.liteserver.HttpContext;

import app.bookshelf.ExtensionFileFilter;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class GetBookList extends AbsAction {

    /**
     * Accumulator that listBooks fills across its recursive calls; it is created on the first
     * match and stays null while nothing matches.
     */
    ArrayList<WifiBook> books;

    @Override
    public ActionResponse execute(String uri, HttpContext context) {

        ActionResponse<ArrayList<WifiBook>> response = new ActionResponse<>();
        /**读取路径下的书籍**/
        ArrayList<WifiBook> bookList = listBooks(new File(PATH.getBookDir()));
        /**判断是否存在**/
        if (bookList != null && bookList.size() != 0) {//存在书籍
            response.code = this.code;
            response.body = bookList;
            response.msg = this.message;
        } else {
            // On a fresh instance, -1 covers both a missing or unreadable book directory and one
            // with no supported files, since listBooks then returns null.
            response.code = -1;
            response.body = null;
            response.msg = "未找到书籍";
        }
        return response;
    }

    /**
     * Recursive calls ignore their return value and add to the shared books field instead; hidden
     * files are skipped, and a file counts when its extension equals an entry of
     * SUPPORTED_EXTENSIONS, ignoring case.
     */
    private ArrayList<WifiBook> listBooks(File file) {
        File[] files = file.listFiles();
        String name;
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    listBooks(files[i]);
                } else {
                    if (files[i].isHidden()) {
                        continue;
                    }
                    name = files[i].getName();
                    String ext = FILE.getExt(name);
                    for (int h = 0; h < ExtensionFileFilter.SUPPORTED_EXTENSIONS.length; h++) {
                        if (ext.equalsIgnoreCase(ExtensionFileFilter.SUPPORTED_EXTENSIONS[h])) {
                            WifiBook book = new WifiBook();
                            book.bookName = name;
                            book.bookSize = files[i].length();
                            if (books == null) {
                                books = new ArrayList<>();
                            }
                            books.add(book);
                            // Stops at the first matching extension so each file is added once.
                            break;
                        }
                    }

                }
            }
        }
        return books;
    }

    public static class WifiBook implements Serializable {
        /**
         * The annotations fix the JSON keys sent to the client, independent of the Java field
         * names.
         */
        @JSONField(name = "bookName")
        public String bookName;
        @JSONField(name = "bookSize")
        public long bookSize;
        @JSONField(name = "md5")
        public String md5;
    }
}
