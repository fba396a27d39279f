/*
 * Receives the phone number and send type when a verify code is requested.
 */
package com.torbedor.iReader.account.Login.ui;

/**
 * Asks for a verify code for the phone; sendType is SmsCodeSender.SEND_TYPE_SMS or SEND_TYPE_VOICE.
 */
public interface PcodeListener {
    void onSendCode(String phone, int sendType);
}
