package com.torbedor.iReader.Platform.Share;

/**
 * The edit step before a share: the words the user added and a picture of the shared card (or "").
 */
public interface IShareEdit {
    void onEdit(String text, String picturePath);
}
