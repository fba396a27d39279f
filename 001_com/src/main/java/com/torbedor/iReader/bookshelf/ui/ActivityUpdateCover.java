/*
 * Lets the user pick a book's shelf cover from a grid of nine choices: a default cover, seven
 * bundled asset images and a custom picture from an album plugin. onCreate reads the book path and
 * registers a cover-update receiver, and onAttachedToWindow loads the book from the database and
 * builds the grid. A tap either writes the chosen path into the book record or opens the album
 * picker. The field coverPath holds the current cover: each handler updates it and then rebinds
 * the grid, and CoverAdapter highlights whichever Cover matches it. finish unregisters the
 * receiver.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.PageEventReporter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.bookshelf.receiver.UpdateCoverReceiver;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.SelectedView;

import java.util.ArrayList;

/**
 * 修改书籍封面
 */
public class ActivityUpdateCover extends ActivityBase implements UpdateCoverReceiver.CoverUpdateListener {

    private GridView coverGrid;

    private LayoutInflater inflater;

    /**
     * Key used to look the book up in DBAdapter on every load, selection and result; taken from
     * the "BookPath" extra and null when the intent lacks it.
     */
    private String bookPath; // 书籍路径
    /**
     * Path of the cover currently in effect; it must be non-null before the grid binds, because
     * Cover.isSelected calls contains on it.
     */
    private String coverPath; // 当前书籍封面路径
    private String bookName; // 书籍名称

    private CoverAdapter coverAdapter;
    private UpdateCoverReceiver updateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            bookPath = intent.getStringExtra("BookPath");
        }
        inflater = LayoutInflater.from(getApplicationContext());
        setContentView(R.layout.book_cover_update);
        coverGrid = (GridView) findViewById(R.id.skin_grid_id);
        // Registered before any cover is loaded, so broadcasts with the update action reach
        // onCoverUpdated for the whole life of the screen.
        registerUpdateReceiver();
    }

    /**
     * Builds the grid from the book's database record; nothing is shown if the lookup returns
     * null. The default cover path depends on book type: type 12 gets an empty path, types 26 and
     * 27 derive it from the picture URL, and other types use the book's local cover path. For
     * every type but 12, a path whose file is missing is replaced by one derived from the cover
     * URL that BookshelfSyncManager builds from type and book ID.
     */
    private void loadCovers() {
        BookItem book = DBAdapter.getInstance().queryBook(bookPath);
        if (book != null) {
            String coverPath = book.mCoverPath;
            String dfc = "";
            if (book.mType == 12) {
                dfc = "";
            } else {
                if (book.mType == 26) {
                    dfc = FileDownloadConfig.getDownloadFullIconPathHashCode(book.mPicUrl);
                } else if (book.mType == 27) {
                    dfc = FileDownloadConfig.getDownloadFullIconPathHashCode(book.mPicUrl);
                } else {
                    dfc = PATH.getBookCoverPath(bookPath);
                }

                if (!FILE.isExist(dfc)) {
                    dfc = FileDownloadConfig.getDownloadFullIconPathHashCode(BookshelfSyncManager
                            .getCoverUrl(book.mType, book.mBookID));
                }
            }

            // A stored cover path wins; only when none is stored does the default path become
            // current, so the default tile starts highlighted.
            this.coverPath = book.mCoverPath;
            if (this.coverPath == null) {
                this.coverPath = dfc;
            }

            bookName = book == null ? "" : book.mName;

            // Array order is grid order, and each Cover's keyHash comes from its display name, so
            // renaming a tile changes where its saved images are looked for.
            Cover defCover = new Cover(Cover.TYPE_DEFAULT, dfc, "默认封面", 0);
            Cover cover1 = new Cover(Cover.TYPE_ASSET, "/assets/cover1.png", "悠远", 0xa6222222);
            Cover cover2 = new Cover(Cover.TYPE_ASSET, "/assets/cover2.png", "写意", 0xa6222222);
            Cover cover3 = new Cover(Cover.TYPE_ASSET, "/assets/cover3.png", "微尘", 0xa6ffffff);
            Cover cover4 = new Cover(Cover.TYPE_ASSET, "/assets/cover4.png", "浓墨", 0xa6222222);
            Cover cover5 = new Cover(Cover.TYPE_ASSET, "/assets/cover5.png", "余白", 0xa6222222);
            Cover cover6 = new Cover(Cover.TYPE_ASSET, "/assets/cover6.png", "雅致", 0xa6222222);
            Cover cover7 = new Cover(Cover.TYPE_ASSET, "/assets/cover7.png", "清新", 0xa6222222);
            Cover cover8 = new Cover(Cover.TYPE_CUSTOM, "coustom", "自定义", 0xa6222222);

            Cover[] covers = { defCover, cover1, cover2, cover3, cover4, cover5, cover6, cover7, cover8 };

            coverAdapter = new CoverAdapter(covers);
            coverGrid.setAdapter(coverAdapter);

            // Cleaned after the adapter is set; the grid creates its item views on a later layout
            // pass, so bindCover already sees the cleaned name, as do the file names built in
            // onCoverSelected.
            bookName = Util.getClearBookName(bookName);
        }// if(book
    }

    /**
     * Covers are loaded when the window attaches rather than in onCreate, and every click is
     * routed to onCoverSelected with the tapped item view, whose tag holds its ViewHolder.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadCovers();
        coverGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onCoverSelected(view);
            }

        });
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.book_cover_update);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Request and result codes are ignored: whatever the picker did, the book is re-read and its
     * stored cover, or an empty string when none is stored, becomes current so the highlight
     * follows the database.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BookItem browserItem = DBAdapter.getInstance().queryBook(bookPath);
        if (browserItem != null) {
            coverPath = StringUtil.isEmpty(browserItem.mCoverPath) ? "" : browserItem.mCoverPath;
            if (coverAdapter != null) {
                coverAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles a tap on one tile, identified by the ViewHolder tag of the item view. The custom
     * tile only launches the picker and leaves the database alone; any other tile writes a new
     * cover path into the book record at once.
     */
    private void onCoverSelected(View itemView) {
        BookItem book = DBAdapter.getInstance().queryBook(bookPath);
        if (book != null) {
            ViewHolder v = (ViewHolder) itemView.getTag();
            if (v.cover.type == Cover.TYPE_CUSTOM) {
                PageEventReporter.clickChangeCover("custom", "");
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("insert_result", new ArrayList<String>());
                bundle.putInt("key_from_type", 1);
                bundle.putInt("key_max_num", 1);

                // 删除已有的封面
                FILE.delAndCreateNew(PATH.getCoverDir() + v.cover.keyHash);

                // The target file lives inside the freshly emptied directory named by the custom
                // tile's keyHash, so isSelected later matches it through that hash; the current
                // time in milliseconds followed by the book name makes each pick a new file name.
                coverPath = PATH.getCoverDir() + v.cover.keyHash + "/" + System.currentTimeMillis() + bookName;
                bundle.putString("key_cover_path", coverPath);

                // The album picker is asked for at most one image and is given coverPath as the
                // place to save it.
                PluginRely.startActivityOrFragmentForResult(this, "plugin://pluginwebdiff_bookstore3/AlbumFragment",
                        bundle, 0, false);
                Util.overridePendingTransition(this, R.anim.pop_in_bottom, R.anim.slide_out_bottom);
            } else {
                coverPath = v.cover.coverPath;
                // Recomputes the default path by book type, with the same missing-file fallback to
                // the synced cover URL as loadCovers.
                if (v.cover.type == Cover.TYPE_DEFAULT) {
                    if (book.mType == 26) {
                        book.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(book.mPicUrl);
                    } else if (book.mType == 27) {
                        book.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(book.mPicUrl);
                    } else {
                        book.mCoverPath = PATH.getBookCoverPath(bookPath);
                    }

                    if (!FILE.isExist(book.mCoverPath)) {
                        book.mCoverPath = FileDownloadConfig
                                .getDownloadFullIconPathHashCode(BookshelfSyncManager.getCoverUrl(
                                        book.mType, book.mBookID));
                    }
                } else {
                    // Asset covers are stored per book under a name joining the tile's keyHash and
                    // the book name; the file is written only once, from the bitmap the tile has
                    // already drawn, and is put in the Volley cache under the same path.
                    String sdCoverPath = PATH.getCoverDir() + v.cover.keyHash + bookName;
                    if (!FILE.isExist(sdCoverPath)) {
                        Bitmap bitmap = v.coverView.getDrawBitmap();
                        BitmapUtil.saveBitmap(bitmap, sdCoverPath);

                        VolleyLoader.getInstance().addCache(sdCoverPath, bitmap);
                    }

                    if (book != null)
                        book.mCoverPath = sdCoverPath;
                }

                if (book != null)
                    PageEventReporter.clickChangeCover("cover", book.mCoverPath);

                // 更新DB
                DBAdapter.getInstance().updateBook(book);
                // Rebinding after the update moves the highlight, since coverPath now holds the
                // chosen tile's path.
                coverAdapter.notifyDataSetChanged();
            }
        }// if(book
    }

    /**
     * The transition is applied after super.finish so it sets this screen's exit animation, and
     * the receiver is released here.
     */
    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
        unregisterUpdateReceiver();
    }

    /**
     * Called by UpdateCoverReceiver with the new cover path; it only moves the highlight and does
     * not write to the database.
     */
    @Override
    public void onCoverUpdated(String newCover) {
        coverPath = newCover;
        if (coverAdapter != null) {
            coverAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Skipped when no book path was given, in which case onCoverUpdated never fires; registration
     * failures are ignored.
     */
    private void registerUpdateReceiver() {
        try {
            if (!TextUtils.isEmpty(bookPath)) {
                updateReceiver = new UpdateCoverReceiver(this, bookPath);
                updateReceiver.setCoverListener(this);
                IntentFilter it = new IntentFilter("action_bookshelf_update_cover");
                registerReceiver(updateReceiver, it);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears the field after unregistering so a second call does nothing; failures are ignored.
     */
    private void unregisterUpdateReceiver() {
        try {
            if (updateReceiver != null) {
                unregisterReceiver(updateReceiver);
                updateReceiver = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adapter over the fixed Cover array; rows are recycled, so each bind must set all of a tile's
     * visible state.
     */
    private class CoverAdapter extends BaseAdapter {

        private Cover[] covers;

        private CoverAdapter(Cover[] data) {
            this.covers = data;
        }

        @Override
        public int getCount() {
            return covers == null ? 0 : covers.length;
        }

        @Override
        public Object getItem(int position) {
            return covers == null ? null : covers[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Holder reuse: a new row keeps its views in a ViewHolder stored as the tag, and the Cover
         * is reassigned on every call because a recycled row may have shown another position.
         * onCoverSelected reads this tag back.
         */
        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder v = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.book_cover_item, null);
                v = new ViewHolder();
                v.nameView = (TextView) convertView.findViewById(R.id.Cover_name);
                v.coverView = (SelectedView) convertView.findViewById(R.id.Cover_item_image);
            } else {
                v = (ViewHolder) convertView.getTag();
            }
            convertView.setTag(v);
            v.cover = (Cover) getItem(position);
            bindCover(v);
            return convertView;
        }

        /**
         * The default tile decodes its image at the size of the default drawable and shows the
         * book name only when that decode is invalid; asset tiles decode at the shelf cover size
         * from BookImageView and always show the name; the custom tile shows a load-more icon with
         * no name and no default background. Selection is re-evaluated against the current
         * coverPath on every bind.
         */
        private void bindCover(ViewHolder v) {
            String showName = "";
            Bitmap defBm = null, mapBm = null;

            v.nameView.setText(v.cover.showName);
            defBm = VolleyLoader.getInstance().get(getApplicationContext(), R.drawable.cover_default_new);
            v.coverView.enableDrawDefaultBG();
            switch (v.cover.type) {
            case Cover.TYPE_DEFAULT:
                // 封面图无效时显示书名
                mapBm = VolleyLoader.getInstance().get(getApplicationContext(), v.cover.coverPath, defBm.getWidth(),
                        defBm.getHeight());
                if (BitmapUtil.isInvalid(mapBm)) {
                    showName = bookName;
                }
                v.coverView.setFont(showName, v.cover.fontColor);
                break;
            case Cover.TYPE_ASSET:
                mapBm = VolleyLoader.getInstance().get(getApplicationContext(), v.cover.coverPath,
                        BookImageView.viewWidth, BookImageView.bottomY);
                v.coverView.setFont(bookName, v.cover.fontColor);
                break;
            case Cover.TYPE_CUSTOM:
                mapBm = VolleyLoader.getInstance().get(getApplicationContext(), R.drawable.load_more);
                v.coverView.setFont("", v.cover.fontColor);
                v.coverView.disableDrawDefaultBG();
                break;
            }

            if (v.cover.isSelected(coverPath)) {
                v.coverView.changeSelectedStatus(true);
            } else {
                v.coverView.changeSelectedStatus(false);
            }

            v.coverView.setSrcBitmap(mapBm);
        }
    }

    private class ViewHolder {
        private TextView nameView;
        private SelectedView coverView;
        private Cover cover;
    }

    /**
     * One grid entry. keyHash is the decimal string of the hash of showName followed by "1", or
     * just "1" when showName is null; images saved from this tile use it as a directory or
     * file-name prefix under the cover directory.
     */
    private class Cover {

        public static final int TYPE_DEFAULT = 0;
        public static final int TYPE_ASSET = 1;
        public static final int TYPE_CUSTOM = 2;

        private final String marker = "1";

        private int type;
        private String coverPath;
        private String showName;
        private int fontColor;

        private String keyHash;

        public Cover(int type, String coverPath, String showName, int fontColor) {
            this.type = type;
            this.coverPath = coverPath;
            this.showName = showName;
            this.fontColor = fontColor;
            keyHash = showName == null ? marker : String.valueOf((showName + marker).hashCode());
        }

        /**
         * Matches either a path saved from this tile, which embeds keyHash, or this tile's own
         * source path, as with the default tile when the current cover is its computed path. For
         * example, after picking 悠远 the book stores coverDir + keyHash + bookName, which contains
         * the 悠远 keyHash.
         */
        private boolean isSelected(String coverPath) {
            return coverPath.contains(keyHash) || coverPath.equals(this.coverPath);
        }
    }

}
