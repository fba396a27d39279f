/*
 * Holds a tip message and a list of reserve entries. Each ReserveBookItem is a plain set of public
 * fields with no logic, and it extends AlreBexBase so it can be used wherever that type is
 * expected.
 */
package com.torbedor.iReader.cloud3.vo;

import java.util.List;

/**
 * 云书架的预约书目（运营数据）
 */
public class CloudReserveBean {
    public String mTipMessage;
    public List<ReserveBookItem> mBookList;

    public static class ReserveBookItem extends AlreBexBase {
        public String id;
        public String name;
        public String author;
        public String picUrl;
        public String createTime;
        public String isbn;
        public String bookUrl;
        public String buyUrl;
        public String bottom;
        public boolean isShelf;
    }
}
