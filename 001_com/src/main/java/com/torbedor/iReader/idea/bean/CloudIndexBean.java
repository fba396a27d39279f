/*
 * Declares a subtype that adds nothing to BookHighLight's inherited members.
 */
package com.torbedor.iReader.idea.bean;

import com.torbedor.iReader.JNI.runtime.BookHighLight;

public class CloudIndexBean extends BookHighLight {
}
