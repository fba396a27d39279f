/*
 * Shows a list of drawables in a RecyclerView, one ImageView per item. Each item is built in code
 * with a fixed width of two thirds of the screen and a margin on each side. Binding only sets the
 * drawable at that position. The count follows the list passed in, which the adapter keeps and
 * reads directly.
 */
package com.torbedor.iReader.ui.view.themeDetail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The preview pictures of a skin, each about two thirds of the screen wide.
 */
public class ThemeGalleryAdapter extends RecyclerView.Adapter<ThemeGalleryAdapter.Holder> {

    static class Holder extends RecyclerView.ViewHolder {
        Holder(ImageView view) {
            super(view);
        }
    }

    private final Context context;
    private final ArrayList<Drawable> drawables;

    public ThemeGalleryAdapter(Context context, ArrayList<Drawable> drawables) {
        this.context = context;
        this.drawables = drawables;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Example: on a screen 1080 pixels wide each item is 720 pixels wide.
        int width = context.getResources().getDisplayMetrics().widthPixels * 2 / 3;
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        // For a 720-pixel item the gap is 36, so neighbouring items sit 72 pixels apart.
        int gap = width / 20;
        lp.setMargins(gap, 0, gap, 0);
        image.setLayoutParams(lp);
        return new Holder(image);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ((ImageView) holder.itemView).setImageDrawable(drawables.get(position));
    }

    @Override
    public int getItemCount() {
        // Reads the list on each call; after the list changes, a notify call is needed before the
        // change shows.
        return drawables.size();
    }
}
