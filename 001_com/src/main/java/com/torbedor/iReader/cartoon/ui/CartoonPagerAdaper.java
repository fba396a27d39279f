/*
 * Drives a ViewPager over a list of pages that may be framed by a head and a tail sentinel.
 * Sentinel slots show a CartoonPageView set to the chapter just before the first or just after the
 * last real chapter. Real pages are shown, preloaded through the reader and given a danmu
 * controller. Chapters are added with prependPages and appendPages, which insert inside the
 * sentinels, while resetPages leaves only the two sentinels. Views are kept on a stack after
 * destroyItem and reused by instantiateItem. getItemPosition finds a view's page by the tag set at
 * bind time.
 */
package com.torbedor.iReader.cartoon.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonPaintHead.Page;
import com.torbedor.iReader.cartoon.CartoonReader;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.read.Config.ConfigMgr;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

public class CartoonPagerAdaper extends PagerAdapter implements CartoonPageList {
	/**
	 * Only views created after this is set subscribe to it; recycled views keep whatever
	 * subscription they already had.
	 */
	private Observable loadingObservable;
	private LinkedList<View> recycledViews = new LinkedList<View>();
	private CartoonPageView currentView;
	private Context context;
	private CartoonPageView.ReloadListener reloadListener;
	private CartoonReader reader;
	/**
	 * The same two sentinel objects are reused by every resetPages. This lets indexOf and
	 * getItemPosition match them by equality across resets.
	 */
	private Page headSentinel;
	private Page tailSentinel;
	private List<Page> pages;

	public CartoonPagerAdaper(Context context, CartoonReader reader, CartoonPageView.ReloadListener listener) {
		this.context = context;
		reloadListener = listener;
		this.reader = reader;
		pages = new ArrayList<CartoonPaintHead.Page>();
		headSentinel = new Page(null);
		headSentinel.index = PAGE_HEAD_MARK;
		tailSentinel = new Page(null);
		tailSentinel.index = PAGE_TAIL_MARK;
	}

	public void setLoadingObservable(Observable loadingAnimObservable) {
		this.loadingObservable = loadingAnimObservable;
	}

	public void setReader(CartoonReader reader) {
		this.reader = reader;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return pages == null ? 0 : pages.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		// The position may be past the end after the list shrank, so the page is looked up only
		// when it still exists.
		if (getCount() > position && pages.get(position) != null) {
			pages.get(position).releaseDanmu();
		}
		if (view instanceof CartoonPageView) {
			((CartoonPageView) view).recycleImage();
		}
		container.removeView(view);
		// push with poll in instantiateItem makes reuse last-in, first-out.
		recycledViews.push(view);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		CartoonPageView view = null;
		if (object instanceof CartoonPageView) {
			view = (CartoonPageView) object;
		}
		if (view != currentView) {
			// Overlays change only when the view actually changes and the pager is on screen. Only
			// the primary page shows its overlay.
			if (currentView != null && container.isShown()) {
				currentView.setOverlayVisible(false);
			}
			if (view != null && container.isShown()) {
				view.setOverlayVisible(true);
			}
			currentView = view;
		}
	}

	public CartoonPageView getCurrentView() {
		return currentView;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		CartoonPageView view = (CartoonPageView) recycledViews.poll();
		if (view == null) {
			view = new CartoonPageView(context);
			view.setReloadListener(reloadListener);
			if (loadingObservable != null) {
				loadingObservable.addObserver(view);
			}
		}
		Page page = pages.get(position);
		view.setTag(R.id.tag_key, page);
		if (page.index == PAGE_HEAD_MARK) {
			// For example, if the first real chapter is 5 the head view gets chapter 4. With no
			// real pages getFirstChapterId returns -1, so the head view gets -2.
			view.setChapterId(getFirstChapterId() - 1);
			container.addView(view);
		} else if (page.index == PAGE_TAIL_MARK) {
			view.setChapterId(getLastChapterId() + 1); // 最后一页
			container.addView(view);
		} else {
			view.showPage(page, false);
			container.addView(view);
			reader.preloadPage(page, 11);
			// The overlay starts hidden and setPrimaryItem turns it on for the current page.
			view.setOverlayVisible(false);
			bindPageView(page, view);
		}
		return view;
	}

	public void bindPageView(Page page, CartoonPageView view) {
		if (page == null || view == null) {
			return;
		}
		ZoomImageView iv = (ZoomImageView) view.getImageView();
		iv.setDanmuController(page.getOrCreateDanmu());
		page.getDanmu(ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened());
	}

	/**
	 * If the view shows a page that CartoonUtil.isInvalidPage rejects, it is rebound to whatever
	 * real page now sits at the position, excluding the last slot. True is returned only when the
	 * view's old page was the tail sentinel. For example, with four entries and the tail at 3,
	 * appendPages puts a chapter at 3, so the view at 3 is reshown and true is returned.
	 */
	public boolean isTailReloaded(int position, Object obj) {
		if (obj != null) {
			CartoonPageView view = (CartoonPageView) obj;
			Page page = (Page) view.getTag(R.id.tag_key);
			if (CartoonUtil.isInvalidPage(page)) {
				int size = getCount();
				if (position >= 0 && position < (size - 1)) {
					Page targetPage = pages.get(position);
					if (targetPage != null && targetPage.head != null) {
						view.showPage(targetPage, false);
						view.setTag(R.id.tag_key, targetPage);
						reader.preloadPage(targetPage, 11);
					}
				}
				if (page != null && page.index == PAGE_TAIL_MARK) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		// -1 when the view's page is no longer in the list, which resolveItemPosition maps to
		// POSITION_NONE.
		int position = -1;
		if (object instanceof View && pages != null) {
			position = pages.indexOf(((View) object).getTag(R.id.tag_key));
		}
		int result = resolveItemPosition(position, object);
		// A page still held moves with its view to its new index.
		return result == POSITION_UNCHANGED ? position : result;
	}

	/**
	 * In-range positions keep the view and out-of-range ones drop it. For example, after ten pages
	 * are prepended a view whose page was at 2 is reported at 12.
	 */
	public int resolveItemPosition(int position, Object object) {
		return (position >= 0 && position < getCount()) ? POSITION_UNCHANGED : POSITION_NONE;
	}

	@Override
	public void resetPages() {
		if (pages == null) {
			pages = new ArrayList<CartoonPaintHead.Page>();
		}
		// The list is reused, so outside holders of getPages see the reset too.
		pages.clear();
		pages.add(headSentinel);
		pages.add(tailSentinel);
	}

	@Override
	public void removeHeadIfSentinel() {
		if (pages != null && pages.size() > 0) {
			Page first = pages.get(0);
			if (first.index == PAGE_HEAD_MARK) {
				pages.remove(0);
			}
		}
	}

	@Override
	public void removeTailIfSentinel() {
		if (pages != null && pages.size() > 0) {
			Page last = pages.get(pages.size() - 1);
			if (last.index == PAGE_TAIL_MARK) {
				pages.remove(pages.size() - 1);
			}
		}
	}

	@Override
	public void prependPages(List<Page> chapterPage) {
		// An empty list is left unchanged, so resetPages must run first for chapters to be added.
		if (chapterPage != null && pages != null && pages.size() > 0) {
			Page first = pages.get(0);
			if (first.index == PAGE_HEAD_MARK) {
				// Inserting at 1 keeps the head sentinel first.
				pages.addAll(1, chapterPage);
			} else {
				pages.addAll(0, chapterPage);
			}
		}
	}

	@Override
	public void appendPages(List<Page> chapterPage) {
		if (chapterPage != null && pages != null && pages.size() > 0) {
			Page last = pages.get(pages.size() - 1);
			if (last.index == PAGE_TAIL_MARK) {
				// Inserting before the last slot keeps the tail sentinel last.
				pages.addAll(pages.size() - 1, chapterPage);
			} else {
				pages.addAll(chapterPage);
			}
		}
	}

	@Override
	public void clearPages() {
		if (pages != null && pages.size() > 0) {
			pages.clear();
		}
	}

	@Override
	public int getPageCount() {
		return pages == null ? 0 : pages.size();
	}

	@Override
	public int getFirstChapterId() {
		// Only one leading sentinel is skipped. The result is -1 when that page is a sentinel or
		// has no head.
		int chapId = -1;
		if (pages != null && pages.size() > 0) {
			Page page = pages.get(0);
			if (page.index == PAGE_HEAD_MARK && pages.size() > 1) {
				page = pages.get(1);
			}
			if (page.index != PAGE_HEAD_MARK && page.index != PAGE_TAIL_MARK && page.head != null) {
				chapId = page.head.mChapID;
			}
		}
		return chapId;
	}

	@Override
	public int getLastChapterId() {
		int chapId = -1;
		if (pages != null && pages.size() > 0) {
			Page page = pages.get(pages.size() - 1);
			if (page.index == PAGE_TAIL_MARK && pages.size() > 1) {
				page = pages.get(pages.size() - 2);
			}
			if (page.index != PAGE_HEAD_MARK && page.index != PAGE_TAIL_MARK && page.head != null) {
				chapId = page.head.mChapID;
			}
		}
		return chapId;
	}

	@Override
	public int findPagePosition(int chapId, int pageId) {
		int position = -1;
		if (pages != null && pages.size() > 0) {
			int size = pages.size();
			for (int i = 0; i < size; i++) {
				Page page = pages.get(i);
				// The first match wins. The index field is compared as the page id within the
				// chapter.
				if (page.index == pageId && page.head != null && page.head.mChapID == chapId) {
					position = i;
					break;
				}
			}
		}
		return position;
	}

	@Override
	public Page getPage(int position) {
		int size = getPageCount();
		return (position >= 0 && position < size) ? pages.get(position) : null;
	}

	@Override
	public void setPages(List<Page> pages) {
		// A null list is ignored. Otherwise the given list itself is kept, so later changes made
		// by the caller show here.
		if (pages != null) {
			this.pages = pages;
		}
	}

	@Override
	public List<Page> getPages() {
		return pages;
	}
}
