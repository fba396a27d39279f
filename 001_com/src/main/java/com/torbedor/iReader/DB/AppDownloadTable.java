/*
 * Defines the column names of the appdownload table and builds the SQL that creates it. The name
 * constants are shared with code that reads and writes download rows. createTableSql pairs each
 * name with an SQLite type and joins the pairs into one create statement. The statement uses
 * create-if-not-exists, so running it on a database that already has the table changes nothing.
 */
package com.torbedor.iReader.DB;

import java.util.ArrayList;

public final class AppDownloadTable {
    public static final String tableName = "appdownload";

    public static final String idColumn = "_id";// 下载ID
    public static final String filePathNameColumn = "file_path_name";// 下载保存路径名称
    public static final String fileDownloadUrlColumn = "file_download_url";// 文件Url(下载链接)
    public static final String fileTotalSizeColumn = "file_total_size";// 文件长度
    public static final String fileDownloadStateColumn = "file_download_state";// 下载状态
    /**
     * Unlike fileTotalSizeColumn, which is created as integer, this size column is created with
     * text type.
     */
    public static final String fileSizeColumn = "file_size";
    public static final String appIdColumn = "app_id";
    public static final String fileNameColumn = "file_name";
    public static final String filePathNameTempColumn = "file_path_name_temp";// 下载中保存路径名称
    public static final String fileImageIconColumn = "file_image_icon";
    public static final String fileVersionNameColumn = "file_version_name";
    public static final String fileVersionCodeColumn = "file_version_code";
    public static final String filePackageNameColumn = "file_package_name";
    public static final String filePackageTypeColumn = "file_package_type";
    public static final String fileDesColumn = "file_des";
    public static final String callbackUrlColumn = "callback_url";
    public static final String softNameColumn = "soft_name";
    public static final String classifyIdColumn = "classify_id";
    public static final String isGiveColumn = "is_give";
    public static final String virturlCountColumn = "virturl_count";

    public static final String extraParam2Column = "p2";
    public static final String extraParam3Column = "p3";

    /**
     * Pairs a column name with the SQLite type clause written after it, such as "integer primary
     * key autoincrement"; the type string is copied into the statement as given.
     */
    static class ColumnDef {
        public String name;
        public String type;

        public ColumnDef(String aName, String aType) {
            name = aName;
            type = aType;
        }
    }

    /**
     * Columns are written in list order, so the order of the add calls is the column order of a
     * new table. Adding a column here reaches only fresh databases: because the statement is
     * create-if-not-exists, a device that already has the table keeps its old columns.
     */
    public static String createTableSql() {
        ArrayList<ColumnDef> columns = new ArrayList<ColumnDef>();

        // The key uses a literal equal to idColumn and is an autoincrement integer, so each
        // inserted row gets a new id.
        columns.add(new ColumnDef("_id", "integer primary key autoincrement"));
        columns.add(new ColumnDef(appIdColumn, "text"));
        columns.add(new ColumnDef(fileNameColumn, "text"));
        columns.add(new ColumnDef(filePathNameColumn, "text"));
        columns.add(new ColumnDef(filePathNameTempColumn, "text"));
        columns.add(new ColumnDef(fileDownloadUrlColumn, "text"));
        columns.add(new ColumnDef(fileTotalSizeColumn, "integer"));
        columns.add(new ColumnDef(fileDownloadStateColumn, "integer"));
        columns.add(new ColumnDef(fileVersionNameColumn, "text"));
        columns.add(new ColumnDef(fileVersionCodeColumn, "integer"));
        columns.add(new ColumnDef(filePackageNameColumn, "text"));
        columns.add(new ColumnDef(filePackageTypeColumn, "text"));
        columns.add(new ColumnDef(fileDesColumn, "text"));
        columns.add(new ColumnDef(fileSizeColumn, "text"));
        columns.add(new ColumnDef(fileImageIconColumn, "text"));
        columns.add(new ColumnDef(callbackUrlColumn, "text"));
        columns.add(new ColumnDef(softNameColumn, "text"));
        columns.add(new ColumnDef(classifyIdColumn, "text"));
        columns.add(new ColumnDef(isGiveColumn, "text"));
        columns.add(new ColumnDef(virturlCountColumn, "text"));

        columns.add(new ColumnDef(extraParam2Column, "text"));
        columns.add(new ColumnDef(extraParam3Column, "text"));

        StringBuilder sql = new StringBuilder();
        sql.append("create table if not exists ");
        sql.append(tableName);
        sql.append(" (");
        int len = columns.size();
        // Each pair is written as name, space and type, with a comma after every index but the
        // last. For two columns the result is "create table if not exists appdownload (_id integer
        // primary key autoincrement,app_id text);".
        for (int i = 0; i < len; ++i) {
            ColumnDef col = columns.get(i);
            if (col != null) {
                sql.append(col.name);
                sql.append(" ");
                sql.append(col.type);
                if (i != len - 1) {
                    sql.append(",");
                }
            }
        }
        sql.append(");");

        return sql.toString();
    }

}
