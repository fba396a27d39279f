/*
 * Turns a request string into the signature AdManager puts into its request bodies.
 */
package com.torbedor.ad;

public interface RequestSigner {

    String sign(String data);

}
