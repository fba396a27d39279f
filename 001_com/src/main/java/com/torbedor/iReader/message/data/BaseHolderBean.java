/*
 * Abstract serializable base whose subclasses must supply a style-name string.
 */
package com.torbedor.iReader.message.data;

import java.io.Serializable;

public abstract  class BaseHolderBean  implements Serializable {

    public abstract  String  getStyleName();

}
