/*
 * Holds one multipart part's field name and whether it is a plain form field; suffix and saveFile
 * stay null until other code sets them.
 */
package com.torbedor.iReader.wifi.http;

import java.io.File;

/**
 * multipart 中的一项：普通字段或上传的文件
 */
public class EmotPackCache {
    private String name;
    private boolean formField;
    /** 文件后缀 */
    public String suffix;
    /** 保存到的文件 */
    public File saveFile;

    public EmotPackCache(String name, boolean formField) {
        this.name = name;
        this.formField = formField;
    }

    public boolean isFormField() {
        return formField;
    }

    public String getName() {
        return name;
    }
}
