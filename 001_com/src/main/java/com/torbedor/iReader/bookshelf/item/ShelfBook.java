/*
 * Holds one book on the shelf. A small set of fields goes to JSON through fastjson, and many more
 * are kept only in memory for display, sorting and reading state. Only bookId, bookType, bookName,
 * resourceName, author, readTime and totalSize are serialized, under the names in their
 * annotations; every other field is marked serialize = false. Two books are equal when uuid,
 * bookType and addTime match, and hashCode hashes the same three fields. The pinyin and uuid
 * getters fill their fields on first use and cache them.
 */
package com.torbedor.iReader.bookshelf.item;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;

import java.util.UUID;

public class ShelfBook {

    /**
     * Serialized as "bId"; 0 means no id assigned, which is what isDefaultId checks.
     */
    @JSONField(name = "bId")        public int     bookId;       //书籍id
    @JSONField(name = "bType")      public int     bookType;     //书籍格式
    @JSONField(name = "bName")      public String  bookName     = "";
    @JSONField(name = "rName")      public String  resourceName;  //资源名称
    @JSONField(name = "author")     public String  author       = "";
    /**
     * Written under its own name; serialize = true is also the fastjson default.
     */
    @JSONField(name = "readTime",serialize = true)
    public String  readTime;

    @JSONField(serialize = false)   public boolean isRemoved; //是否可以删除

    @JSONField(serialize = false)   public boolean isChanged; // 标记是否需要更新
    @JSONField(serialize = false)   public String  filePath;
    @JSONField(name = "totalSize")  public int totalSize;
    @JSONField(serialize = false)   public String  fileMd5;
    @JSONField(serialize = false)   public String  cover;
    @JSONField(serialize = false)   public String  coverUrl;
    @JSONField(serialize = false)   public String  bookUrl;
    @JSONField(serialize = false)   public String  fileSuffix;

    @JSONField(serialize = false)   public boolean isNew;
    @JSONField(serialize = false)   public long    addTime;
    @JSONField(serialize = false)   public int readerType;

    //书籍来源
    @JSONField(serialize = false)   public int bookSource;
    @JSONField(serialize = false)   public int     sourceType;
    @JSONField(serialize = false)   public String  shortName    = "";
    @JSONField(serialize = false)   public int     chapterIndex = 0;
    /**
     * Starts empty, which getUuid treats as unset; until then, books with empty uuids, the same
     * bookType and the same addTime are equal.
     */
    @JSONField(serialize = false)   public String  uuid         = "";
    @JSONField(serialize = false)   public String  authorPinYin = "";
    @JSONField(serialize = false)   public String  publisher;// 书籍出版社
    @JSONField(serialize = false)   public String  category;// 书籍分类
    @JSONField(serialize = false)   public int     progress;
    @JSONField(serialize = false)   public String  lastChapter;
    @JSONField(serialize = false)   public String  namePinYin   = "";
    @JSONField(serialize = false)   public String  searchPinYin = "";
    @JSONField(serialize = false)   public String  subTitle     = "";
    @JSONField(serialize = false)   public String  description  = "";
    @JSONField(serialize = false)   public long    priceLimit   = 100000000;  //价格  max:100000000分
    @JSONField(serialize = false)   public long    syncLimit    = 100000000;  // 云备份剩余时间
    @JSONField(serialize = false)   public boolean isLocal      = false;      //本地收藏的书籍
    @JSONField(serialize = false)   public boolean isTop;       //是否置顶
    @JSONField(serialize = false)   public int     sortIndex;
    @JSONField(serialize = false)   public byte    flag;        //排序状态
    @JSONField(serialize = false)   public int     subIndex;
    @JSONField(serialize = false)   public int version;
    @JSONField(serialize = false)   public boolean isNewFlag    = false;      //新书标志
    @JSONField(serialize = false)   public int pageCount;
    @JSONField(serialize = false)   public String  lastReadPosition;
    @JSONField(serialize = false)   public long    lastReadTime;        //上次阅读时间
    @JSONField(serialize = false)   public int readStatus;     //阅读状态
    @JSONField(serialize = false)   public int downloadState;  // 下载状态
    @JSONField(serialize = false)   public boolean isDownloaded;// 是否缓存完成
    @JSONField(serialize = false)   public String  extraInfo;
    @JSONField(serialize = false)   public int     extraType;

    @JSONField(serialize = false)
    public BookStatus bookDetail;
    @JSONField(serialize = false)   public boolean isPriceRemind;  //降价提醒
    @JSONField(serialize = false)   public boolean isPlaying;      //正在播放
    @JSONField(serialize = false)   public int     fileType;
    @JSONField(serialize = false)   public String  className;      //所在文件夹
    public ShelfBook() {
    }

    @Override
    public int hashCode() {
        final int prime  = 31;
        int       result = 1;
        // Folds uuid, bookType and addTime together with the multiply-by-31 scheme. addTime is
        // reduced to an int by XOR-ing its high and low halves, as Long.hashCode does.
        result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
        result = prime * result + bookType;
        result = prime * result + (int) (addTime ^ (addTime >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so a subclass instance never equals a plain ShelfBook
        // with the same fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ShelfBook other = (ShelfBook) obj;
        if (uuid == null) {
            if (other.uuid != null) {
                return false;
            }
        } else if (!uuid.equals(other.uuid)) {
            return false;
        }
        if (bookType != other.bookType) {
            return false;
        }
        if (addTime != other.addTime) {
            return false;
        }
        return true;
    }

    public String getPinYin() {
        // The cache test is emptiness, so an empty conversion result is computed again on every
        // call.
        if (TextUtils.isEmpty(namePinYin)) {
            // 计算书的拼音搜索用的字段
            namePinYin = core.getPinYinStr(bookName);
        }
        return namePinYin;
    }

    public String getSearchPinYin() {
        if (TextUtils.isEmpty(searchPinYin)) {
            // Kept apart from namePinYin and computed by SearchLocalBookUtil.getPinYin from
            // bookName.
            searchPinYin = SearchLocalBookUtil.getPinYin(bookName);
        }
        return searchPinYin;
    }

    public String getUuid() {
        if (TextUtils.isEmpty(uuid)) {
            // Assigning a uuid here changes the equals and hashCode results for this book, so a
            // book placed in a hashed set before its first getUuid call hashes differently
            // afterwards.
            this.uuid = UUID.randomUUID().toString();
        }
        return uuid;
    }

    public boolean isDefaultId() {
        return bookId == 0;
    }

}
