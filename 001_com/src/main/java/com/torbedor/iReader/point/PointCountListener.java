/*
 * Callback that receives a new integer count whenever it changes.
 */
package com.torbedor.iReader.point;

public interface  PointCountListener {
     void onCountChanged(int count);
}
