/*
 * Callback that receives a parsed gift together with its loaded, non-null bitmap.
 */
package app.gift;

import android.graphics.Bitmap;

public interface GiftLoadListener {

    void onGiftImageLoaded(UserGift gift, Bitmap bitmap);

}
