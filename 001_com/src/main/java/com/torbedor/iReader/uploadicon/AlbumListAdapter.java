/*
 * Supplies list-mode album tiles showing a cover, the album name and the photo count. The
 * constructor sets the shared AlbumClickListener.mode to 0 and records the external storage
 * folder's last path segment. An album with that name is shown under a localized root-directory
 * label. The static size helpers read mode, so they serve both this adapter and the grid adapter.
 */
package com.torbedor.iReader.uploadicon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class AlbumListAdapter extends BaseAdapter {

    static class ListHolder {
        RelativeLayout container;
        ImageView image;
        TextView title;
        TextView subtitle;
    }

    private Context context;

    private LayoutInflater inflater;

    /**
     * 默认显示图片
     */
    private Bitmap defaultBitmap;

    private ArrayList<Album> albums;

    /**
     * Static and recomputed on every construction; used only to detect the root-storage album.
     */
    private static String sdCardName;

    public AlbumListAdapter(Context context, ArrayList<Album> mPhotos) {
        this.context = context;
        albums = mPhotos;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        defaultBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.upload_icon_default);
        AlbumClickListener.mode = 0;
        String sdCard = Environment.getExternalStorageDirectory().toString();
        // This is the text after the last '/'; for example, "/storage/emulated/0" gives "0". If
        // the path has no '/', lastIndexOf returns -1 and the whole string is kept.
        sdCardName = sdCard.substring(sdCard.lastIndexOf('/') + 1, sdCard.length());
    }

    @Override
    public int getCount() {
        // A null list yields zero rows instead of throwing.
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
        ListHolder holder;
        if (convertView == null) {
            holder = new ListHolder();
            convertView = inflater.inflate(R.layout.upload_icon_item, parent, false);
            holder.container = (RelativeLayout) convertView.findViewById(R.id.upload_icon_item_rl);
            holder.image = (ImageView) convertView.findViewById(R.id.upload_icon_item_image);
            holder.title = (TextView) convertView.findViewById(R.id.upload_icon_item_text);
            holder.subtitle = (TextView) convertView.findViewById(R.id.upload_icon_item_text2);
            // getItemWidth is used for both dimensions, so each tile is square. With mode 0, a
            // display 1080 px wide and 20 dip = 60 px, this gives (1080-60)/2 = 510 px.
            convertView.setLayoutParams(new AbsListView.LayoutParams(getItemWidth(), getItemWidth()));
            convertView.setTag(holder);
        } else {
            holder = (ListHolder) convertView.getTag();
        }
        bindItem(holder, albums.get(position), position);
        return convertView;
    }

    private void bindItem(ListHolder holder, Album album, int position) {
        // This stores the row index in the Album so AlbumClickListener can copy it into
        // UploadIconHelper.sCurrentPosition on a tap.
        album.mPosition = position;
        holder.container.setTag(album);
        holder.container.setOnClickListener(new AlbumClickListener());
        bindText(holder, album);
        bindImage(holder, album);
    }

    @SuppressLint("SetTextI18n")
    private void bindText(ListHolder holder, Album album) {
        // mAlbumName must be non-null, because equals is called on it.
        holder.title.setText(album.mAlbumName.equals(sdCardName) ?
                APP.getString(R.string.upload_icon_album_rootdirectory) : album.mAlbumName);
        // The count is joined directly to the localized unit string with no separator.
        holder.subtitle.setText(album.mNum + APP.getString(R.string.upload_icon_album_sheet));
    }

    private void bindImage(ListHolder holder, Album album) {
        holder.image.setTag(R.id.bitmap_str_key, album.mCoverUrl);
        // The cover is requested at 160x120. If the bitmap is invalid, the ImageView is left
        // unchanged.
        Bitmap bitmap = VolleyLoader.getInstance().get(album.mCoverUrl, 160, 120);
        if (holder.image != null && !BitmapUtil.isInvalid(bitmap)) {
            holder.image.setImageBitmap(bitmap);
        }
    }

    /**
     * In mode 0 this is half the display width minus 20 dip; in any other mode it is 6/26 of the
     * display width. For example, 1080 px gives 249 px in grid mode.
     */
    public static int getItemWidth() {
        return AlbumClickListener.mode == 0 ? (DeviceInfor.DisplayWidth() - Util.dipToPixel(APP.getAppContext(), 20)) / 2 : DeviceInfor.DisplayWidth() * 6 / 26;
    }

    /**
     * In mode 0 this is a quarter of the display width plus 5, so 1080 px gives 275. In any other
     * mode it equals getItemWidth, which makes the image square.
     */
    public static int getItemHeight() {
        return AlbumClickListener.mode == 0 ? DeviceInfor.DisplayWidth() / 4 + 5 : DeviceInfor.DisplayWidth() * 6 / 26;
    }

    /**
     * Used by the grid adapter for its images, which are centered horizontally in their container.
     */
    public static RelativeLayout.LayoutParams createItemLayoutParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getItemWidth(), getItemHeight());
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        return params;
    }
}
