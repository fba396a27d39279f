/*
 * Shows a detail card for one shelf book. The constructors inflate the layout and then call
 * loadBook, which reads the book from the database by ID and fills in the cover, name, author,
 * format and size. Books with a positive ID and a type other than 29 open an online detail page
 * when tapped. Before either click action runs, the registered ClickListener is notified, so a
 * host can react first. The formatting helpers all read bookItem and the unknownInfo placeholder,
 * so initViews must run before loadBook.
 */
package com.torbedor.iReader.bookshelf.ui.bookDetail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.PageEventReporter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.bookshelf.ui.ActivityUpdateCover;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.SelectedView;

import java.io.File;

@SuppressLint("ViewConstructor")
public class BookDetailFrameLayout extends FrameLayout {

	/**
	 * Set by loadBook; when the database has no row for the ID it is null and loadBook leaves the
	 * views as inflated.
	 */
	public BookItem bookItem;
	
	public TextView bookNameView;
	private TextView authorView;
	private TextView typeView;
	private TextView sizeView;
	private ImageView rightIconView;
	private SelectedView coverView;
	
	private ClickListener clickListener;
	
	/**
	 * Parent directory of the book file, recorded by loadBook.
	 */
	private String bookDir;
	
	/**
	 * Placeholder text for any missing field; it is read from resources in initViews and used by
	 * every formatting helper.
	 */
	private String unknownInfo;
	
	/**
	 * Notifies the host first, then builds the detail URL: types 26 and 27 get a plugin URL
	 * carrying id, name and type, passed through URL.appendURLParam, and all other types append
	 * the book ID to the online detail base URL.
	 */
	private View.OnClickListener openDetailListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (bookItem != null) {
				if (clickListener != null) {
					clickListener.onAction();
				}
				String url;
				if(bookItem.mType == 26 || bookItem.mType == 27){
					StringBuilder sb = new StringBuilder();
					sb.append("plugin://pluginwebdiff_bookstore/BookStoreFragment?key=ch_readClub_detail");
					sb.append("&id=").append(bookItem.mBookID);
					sb.append("&name=").append(bookItem.mName);
					sb.append("&reqType=").append(bookItem.mType);
					url = URL.appendURLParam(sb.toString());
				}else{
					url = URL.URL_BOOK_ONLINE_DETAIL+bookItem.mBookID;
				}
				// getContext() must be an Activity here, because it is cast for the router.
				UrlRouter.openUrl((Activity)getContext(), url, null);
				PageEventReporter.clickBookshelfItem("bk", "" + bookItem.mBookID, bookItem.mName, "window", "详情弹窗", "edit");
			}
		}

	};
	
	/**
	 * For a click on coverView, logs a ps01 event with the book ID and name, then starts
	 * ActivityUpdateCover with the book file path and a bottom slide transition; the host is
	 * notified for a click on any view.
	 */
	private View.OnClickListener updateCoverListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (clickListener != null) {
				clickListener.onAction();
			}
			if (v == coverView) {
				ArrayMap<String, String> map = new ArrayMap<String, String>();
				map.put("bid", String.valueOf(bookItem == null ? 0 : bookItem.mBookID));
				map.put("bookName", String.valueOf(bookItem == null ? 0 : bookItem.mName));
				BEvent.event("ps01", map);
				Intent i = new Intent(getContext(), ActivityUpdateCover.class);
				i.putExtra("BookPath", bookItem.mFile);
				getContext().startActivity(i);
				Util.overridePendingTransition(APP.getCurrActivity(), R.anim.pop_in_bottom, R.anim.slide_out_bottom);			}
		}
	};

	/**
	 * Each constructor inflates the views before loading the book, because loadBook writes into
	 * those views and reads unknownInfo.
	 */
	public BookDetailFrameLayout(Context context, Long bookID) {
		super(context);
		initViews(context);
		loadBook(bookID);
	}

	public BookDetailFrameLayout(Context context, AttributeSet attrs, Long bookID) {
		super(context, attrs);
		initViews(context);
		loadBook(bookID);
	}

	public BookDetailFrameLayout(Context context, AttributeSet attrs, int defStyle, Long bookID) {
		super(context, attrs, defStyle);
		initViews(context);
		loadBook(bookID);
	}

	/**
	 * Inflates book_detail_view attached to this layout and keeps references to its child views.
	 */
	private void initViews(Context context) {
		unknownInfo = context.getResources().getString(R.string.book_detail_unknow_info);
		LayoutInflater inflater = LayoutInflater.from(context);
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.book_detail_view, this, true);
		bookNameView = (TextView) v.findViewById(R.id.bookdetaild_name);
		authorView = (TextView) v.findViewById(R.id.bookdetaild_author);
		typeView = (TextView) v.findViewById(R.id.bookdetaild_type);
		sizeView = (TextView) v.findViewById(R.id.bookdetaild_filelength);
		rightIconView = (ImageView)v.findViewById(R.id.icon_right);
		coverView = (SelectedView) v.findViewById(R.id.Cover_detail_image);
	}

	/**
	 * Reads the book row for bookID and fills the whole card; if no row is found, nothing is
	 * changed.
	 */
	@SuppressLint({ "DefaultLocale", "SdCardPath", "RtlHardcoded" })
	public void loadBook(Long bookID) {
		String temp;
		bookItem = DBAdapter.getInstance().queryBook(bookID);
		if (bookItem != null) {
			// Only books with a positive ID and a type other than 29 get the wave background, the
			// detail click handlers and the visible right icon; other books get no background and
			// the icon is hidden.
			if(bookItem != null && bookItem.mBookID > 0 && bookItem.mType != 29){
				setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_water_wave_rectangle));
				setOnClickListener(openDetailListener);
				bookNameView.setOnClickListener(openDetailListener);
				authorView.setOnClickListener(openDetailListener);
				typeView.setOnClickListener(openDetailListener);
				sizeView.setOnClickListener(openDetailListener);
				rightIconView.setVisibility(View.VISIBLE);
			}else{
				setBackgroundDrawable(null);
				rightIconView.setVisibility(View.GONE);
			}
			if (bookItem != null) {
				Bitmap bimg = null;
				File bf = new File(bookItem.mFile);
				bookDir = bf.getParent();
				// Prefers the cover file derived from the book path; if that file does not exist,
				// it falls back to the download icon path built from the cover URL for the book's
				// type and ID.
				String coverPath = PATH.getBookCoverPath(bookItem.mFile);
				if (!FILE.isExist(coverPath)) {
					coverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(BookshelfSyncManager.getCoverUrl(bookItem.mType, bookItem.mBookID));
				}
				// A stored cover path takes precedence; only an empty one is replaced by the
				// resolved path, and this changes the loaded book object in place.
				if (StringUtil.isEmpty(bookItem.mCoverPath)) {
					bookItem.mCoverPath = coverPath;
				}
				
				// a PDF still showing the default cover gets no cover image
				String showPath;
				if (bookItem.mType == 12 && coverPath.equals(bookItem.mCoverPath)) {
					showPath = "";
				} else {
					showPath = bookItem.mCoverPath;
				}
				
				// With no path to show, bimg stays null, so the check below gives the cover the
				// book name as text.
				if (!TextUtils.isEmpty(showPath)) {
					bimg = VolleyLoader.getInstance().get(showPath, BookImageView.coverWidth, BookImageView.coverHeight);
				}
				// A missing or invalid bitmap makes the cover show the book name through setFont
				// instead of an image.
				if (BitmapUtil.isInvalid(bimg)) {
					coverView.setFont(bookItem.mName, Color.TRANSPARENT);
				}
				coverView.setNameTopPadding(Util.dipToPixel(getContext(), 8));
				coverView.setSrcBitmap(bimg);
				coverView.setSelectedGravity(Gravity.RIGHT | Gravity.TOP);
				// Puts the cover into its selected state, with the selected mark at the top right.
				coverView.changeSelectedStatus(true);
				bookNameView.setText(formatBookName(bookItem.mName));
				// Author, format and size come from format resources rendered with Html.fromHtml,
				// so the text may carry markup; a null or empty value becomes unknownInfo.
				temp = String.format(APP.getString(R.string.bookshelf__detial_view__author), getTextOrUnknown(bookItem.mAuthor));
				authorView.setText(Html.fromHtml(temp));

				temp = String.format(APP.getString(R.string.bookshelf__detial_view__format), getTextOrUnknown(getTypeLabel(bookItem.mType)));
				typeView.setText(Html.fromHtml(temp));
				if (bookItem.mFile != null && bookItem.mFile.startsWith("/data/data/")) {
					APP.getString(R.string.phone_memory);
				}

				// Makes sure the last page title is not null, again by changing the loaded book in
				// place.
				if (bookItem.mLastPageTitle == null) {
					bookItem.mLastPageTitle = unknownInfo;
				}

				// Maps the stored charset value to its display label through a pair of parallel
				// resource arrays, and type 2 uses its own pair; a value that is not found is kept
				// unchanged, and null becomes unknownInfo.
				int charsetRes = R.array.charset_array;
				int valueRes = R.array.charset_value;
				if (2 == bookItem.mType) {
					charsetRes = R.array.umd_charset_array;
					valueRes = R.array.umd_charset_value;
				}

				String cs = bookItem.mCharset;
				int idx = Util.getResArrayIndex(getContext(), valueRes, cs);
				if (idx >= 0)
					cs = Util.getResArrayValue(getContext(), charsetRes, idx);

				if (cs == null)
					cs = this.unknownInfo;
				temp = "";
				if (bf.exists()) {
					// kb holds kilobytes; e.g. 2,621,440 bytes gives 2560.0 KB,
					// shown as "2.50MB", while 512,000 bytes shows "500.00KB".
					double kb = bf.length() / 1024.0;
					if (kb < 1024.0f) {
						temp += String.format("%.2fKB", kb);
					} else {
						temp += String.format("%.2fMB", kb / 1024.0f);
					}
				} else {
					// When the book file is missing, the size shows the unknown placeholder.
					temp += getContext().getResources().getString(R.string.book_detail_unknow_info);
				}
				temp = String.format(APP.getString(R.string.bookshelf__detial_view__size), temp);
				sizeView.setText(Html.fromHtml(temp));
			}
		}
	}
	
	/**
	 * Returns str unless it is null or empty; text made only of spaces passes through unchanged.
	 */
	private String getTextOrUnknown(String str) {
		return str != null && !str.equals("") ? str : unknownInfo;
	}
	
	/**
	 * A blank name becomes unknownInfo; for types 26 and 27 the name is wrapped in 《》 unless it
	 * already starts with 《, so ABC becomes 《ABC》. Relies on bookItem being loaded.
	 */
	private String formatBookName(String str) {
		if (StringUtil.isBlank(str)) {
			str = unknownInfo;
		} else {
			if(bookItem.mType == 26 || bookItem.mType == 27 ){
				if(!str.startsWith("《")){
					str = "《"+str+"》";
				}
			}
		}
		return str;
	}

	/**
	 * Maps a type code to a format label. Type 1 uses the upper-cased file extension, so book.epub
	 * gives EPUB, and an empty extension gives TXT. Types 5 and 24 both give EPUB, 9 and 10 both
	 * give EBK3, and any code not listed gives unknownInfo.
	 */
	private String getTypeLabel(int type) {
		String str = unknownInfo;
		switch (type) {
		case 1:
			str = FILE.getExt(bookItem.mFile);
			if (!TextUtils.isEmpty(str)) {
				str = str.toUpperCase();
			} else {
				str = "TXT";
			}

			break;
		case 2:
			str = "UMD";
			break;
		case 3:
			str = "CHM";
			break;
		case 4:
			str = "HTM";
			break;
		case 5:
			str = "EPUB";
			break;
		case 24:
			str = "EPUB";
			break;
		case 29:
			str = "HWN";
			break;
		case 12:
			str = "PDF";
			break;
		case 14:
			str = "DOC";
			break;
		case 15:
			str = "DOCX";
			break;
		case 16:
			str = "WPS";
			break;
		case 17:
			str = "XLS";
			break;
		case 18:
			str = "XLSX";
			break;
		case 19:
			str = "ET";
			break;
		case 20:
			str = "PPT";
			break;
		case 21:
			str = "PPTX";
			break;
		case 22:
			str = "DPS";
			break;
		case 8:
			str = "EBK2";
			break;
		case 9:
			str = "EBK3";
			break;
		case 10:
			str = "EBK3";
			break;
		case 7:
			str = "PDB";
			break;
		case 6:
			str = "IMG";
			break;
		case 25:
			str = "MOBI";
			break;
		default:
			str = unknownInfo;
			break;
		}

		return str;
	}

	/**
	 * The listener is called before the detail action runs and, for coverView, before the cover
	 * action runs.
	 */
	public void setClickListener(ClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public interface ClickListener {
		void onAction();
	}
}
