/*
 * Base adapter that adds itself to the PriceRemindManager singleton on construction and redraws
 * its views whenever a price-remind update succeeds; failures are ignored.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.widget.BaseAdapter;

import com.torbedor.iReader.bookshelf.item.PriceRemindBook;
import com.torbedor.iReader.bookshelf.manager.PriceRemindManager;

import java.util.List;

/**
 * 降价提醒 基类
 */
public abstract class PriceRemindAdapter2 extends BaseAdapter implements PriceRemindManager.PriceRemindListener {

    /**
     * Because registration is in the constructor, every subclass instance becomes a listener as
     * soon as it is created.
     */
    public PriceRemindAdapter2() {
        PriceRemindManager.getInstance().addListener(this);
    }
    @Override
    public void onSuccess(List<PriceRemindBook> priceRemindBooks, String priceString) {
        notifyDataSetChanged();
    }

    @Override
    public void onFailure() {
    }
}
