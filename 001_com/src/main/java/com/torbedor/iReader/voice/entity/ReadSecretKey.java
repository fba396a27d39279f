/*
 * Holds three public string fields with no behaviour: type, encStr and btnText.
 */
package com.torbedor.iReader.voice.entity;

public class ReadSecretKey {

    public String type;
    public String encStr;
    public String btnText;
}
