/*
 * Supplies grid cells for a list of Album items. Each cell caches its views in a holder and sizes
 * its image with AlbumListAdapter.createItemLayoutParams. Each cell's container is tagged with its
 * Album and gets a new AlbumClickListener, and its cover is fetched from VolleyLoader. The
 * constructor sets the shared AlbumClickListener.mode to 1, so those shared size helpers return
 * grid dimensions for the cells built here.
 */
package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.BitmapUtil;

import java.util.ArrayList;

public class AlbumGridAdapter extends BaseAdapter {

    /**
     * Only container and image are filled by this adapter; title and subtitle stay unset.
     */
    static class GridHolder {
        RelativeLayout container;
        ImageView image;
        TextView title;
        TextView subtitle;
    }

    private Context context;
    private LayoutInflater inflater;

    private GridView gridView;

    /**
     * 默认显示图片
     */
    private Bitmap defaultBitmap;

    private ArrayList<Album> albums;

    public AlbumGridAdapter(Context context, ArrayList<Album> mPhotos, GridView mGridView) {
        this.context = context;
        albums = mPhotos;
        gridView = mGridView;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlbumClickListener.mode = 1;
        defaultBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.upload_icon_default);
    }

    @Override
    public int getCount() {
        // A null list yields zero cells instead of throwing.
        return albums == null ? 0 : albums.size();
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridHolder holder;
        // Layout params are applied only when a cell is first inflated. A recycled cell keeps the
        // size it was created with, even if mode changes later.
        if (convertView == null) {
            holder = new GridHolder();
            convertView = inflater.inflate(R.layout.upload_icon_item2, parent, false);
            holder.container = (RelativeLayout) convertView.findViewById(R.id.upload_icon_item_rl);
            holder.image = (ImageView) convertView.findViewById(R.id.upload_icon_item_image);
            holder.image.setLayoutParams(AlbumListAdapter.createItemLayoutParams());
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            convertView.setTag(holder);
        } else {
            holder = (GridHolder) convertView.getTag();
        }
        // Binding runs on every call, because a recycled cell still holds the previous position's
        // Album and image.
        bindItem(holder, albums.get(position));
        return convertView;
    }

    private void bindItem(GridHolder holder, Album album) {
        // Unlike the list adapter, this one does not write mPosition. A click therefore records
        // whatever position the Album already carries.
        holder.container.setTag(album);
        holder.container.setOnClickListener(new AlbumClickListener());
        bindImage(holder, album);
    }

    private void bindImage(GridHolder holder, Album album) {
        String url = album.mCoverUrl;
        holder.image.setTag(url);
        // The image is cleared first, so a recycled cell does not keep the previous cover when the
        // loader returns no valid bitmap.
        holder.image.setImageBitmap(null);
        holder.image.setTag(R.id.bitmap_str_key, url);
        // A 160x120 bitmap is requested. If BitmapUtil reports it invalid, the cell is left blank.
        Bitmap bitmap = VolleyLoader.getInstance().get(url, 160, 120);
        if (holder.image != null && !BitmapUtil.isInvalid(bitmap)) {
            holder.image.setImageBitmap(bitmap);
        }
    }

}
