/*
 * Enums whose ordinals are the codes exchanged with the engine, so the constants must keep their
 * order. Each list starts with an unknown value at ordinal 0.
 */
package com.torbedor.iReader.JNI.ui;

/** Touch and key codes as the engine numbers them (by ordinal). */
public class JNIEnum {
	public enum TouchAction {
		TouchAction_Unknow, TouchAction_Down, TouchAction_Move, TouchAction_Up
	}

	public enum KeyCode {
		KeyCode_Unknow, Keycode_Back, KeyCode_Volume_Up, KeyCode_Volume_Down, KeyCode_Menu, KeyCode_Search
	}

	public enum KeyAction {
		KeyAction_Unknow, KeyAction_Down, KeyAction_Up
	}
}
