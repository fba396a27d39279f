package com.torbedor.iReader.read.ui;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaBase;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.HighlightableBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ViewMeasureHelper;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterOrderPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowIdea;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<ChapterOrderPresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver{

	public static boolean isDebugMode = false;

	public interface BookmarkWindowListener {
		public void onDismiss2();
		public void onIdeasLoaded(ListView listView, ArrayList<IdeaBase> ideas);
	}

	public LayoutCore layoutCore;
	public ConfigChanger configChanger;
	public BookView bookView;
	public BaseBook book;
	public MotionEvent lastMotionEvent = null;
	public String bookType = "";
	private IdeaManager ideaManager;
	private IdeaDialog ideaDialog;
	private BookHighLight currentHighLight;
	private long highLightId;
	public static boolean sBookOpened;

	private boolean ideaLoadEnd = false;
	
	public boolean isPaused;

	private int currentFontIndex = 1; /* 当前的页码 */

	private boolean autoShowMenu;

	static class ButtonBrightnessHelper {

		private static Field buttonBrightnessField;

		/**
		 * The field lookup is cached. This returns true only when buttonBrightness exists on
		 * WindowManager.LayoutParams.
		 */
		static boolean isButtonBrightnessAvailable() {
			try {
				if (buttonBrightnessField == null) {
					buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams")
							.getField("buttonBrightness");
				}
				return true;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * This does nothing until isButtonBrightnessAvailable has found the field. Reflection
		 * failures are only printed.
		 */
		static void setButtonBrightness(WindowManager.LayoutParams lp, float b) {
			if (buttonBrightnessField != null) {
				try {
					buttonBrightnessField.setFloat(lp, b);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Cancelling reports failure reason 2 and then finishes the hosting activity.
	 */
	class FinishOnCancelListener implements APP.OnCancelListener {
		@Override
		public void onCancel(Object param) {
			BookBrowserFragment.this.failOpenWithReason(2);
			BookBrowserFragment.this.getActivity().finish();
		}
	}

	/**
	 * The default avatar is set first, so a view that never loads still shows it. The tag holds
	 * the cache path that the async response is matched against.
	 */
	private void loadWriterAvatar(ImageView writeIcon, String avarStr) {
		writeIcon.setImageResource(com.vellelor.xincao.kuaidiankanshu.R.drawable.idea_default_avatar);
		String pathStr = PATH.getUsrHeadPicPath(avarStr);
		writeIcon.setTag(com.vellelor.xincao.kuaidiankanshu.R.id.bitmap_str_key, pathStr);
		// The avatar is fetched only when an account user name is set.
		if (!StringUtil.isEmpty(Account.getInstance().getUserName())) {
			VolleyLoader.getInstance().get(avarStr, pathStr, new ImageListener() {
				@Override
				public void onErrorResponse(ErrorVolley error) {}

				@Override
				public void onResponse(ImageContainer response, boolean isImmediate) {
					// the view may have been reused for another avatar meanwhile
					if (!BitmapUtil.isRecycled(response.mBitmap)
							&& response.mCacheKey.equals(writeIcon.getTag(com.vellelor.xincao.kuaidiankanshu.R.id.bitmap_str_key))) {
						writeIcon.setImageBitmap(response.mBitmap);
					}
				}
			});
		}
	}

	private void showIdeaDialog(ArrayList<IdeaBase> list, boolean isFromParagraphClick,
			String bottomTipText, int actionId, int markType) {
		int paragraphId = -1;
		String ideaFrom;
		String remark;
		boolean initRemarkEmpty;
		boolean isPrivate;
		// markType 1 means actionId is a highlight key, so the paragraph comes from that row or,
		// if the row is gone, from the first idea in the list. markType -3 means actionId is
		// already the paragraph id. Any other value leaves paragraphId at -1.
		if (isFromParagraphClick) {
			if (markType == 1) {
				BookHighLight highLight = DBAdapter.getInstance().queryHighLightByKeyID(actionId);
				if (highLight != null) {
					paragraphId = (int) highLight.getGroupId();
				} else if (list != null && list.size() > 0) {
					paragraphId = (int) list.get(0).getGroupId();
				}
			} else if (markType == -3) {
				paragraphId = actionId;
			}
			layoutCore.highlightParagraph(paragraphId);
			ideaFrom = layoutCore.getHighlightContent(-1, 0);
			// The idea manager takes chapter numbers one higher than the layout core's chapter
			// index, as in requestIdeas.
			remark = ideaManager.getParagraphRemark(layoutCore.getHighlightParagraphChapterIndex() + 1, (double) paragraphId);
			initRemarkEmpty = TextUtils.isEmpty(remark);
			isPrivate = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
			ArrayMap<String, String> hashMap = new ArrayMap<>();
			hashMap.put("way", "1");
			BEvent.event("ps_note", hashMap);
		} else {
			ideaFrom = layoutCore.getPageContent();
			isPrivate = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
			remark = "";
			initRemarkEmpty = true;
			ArrayMap<String, String> hashMap = new ArrayMap<>();
			hashMap.put("way", "1");
			BEvent.event("bkmu_idea", hashMap);
		}
		// paragraphId is reassigned above, so the anonymous listener needs this effectively-final
		// copy.
		int finalParagraphId = paragraphId;
		Bundle ideaBundle = IdeaDialog.createArguments(ideaFrom, bottomTipText, remark, isPrivate,
				book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0);
		prepareIdeaBundle(ideaBundle);
		// These are captured when the dialog opens, so submitIdea compares against the state the
		// user saw, not settings changed while the dialog was up.
		boolean privateAtOpen = isPrivate;
		boolean remarkEmptyAtOpen = initRemarkEmpty;
		ideaDialog = new IdeaDialog(getActivity(), new IdeaDialog.OnSubmitListener() {
			@Override
			public void onSubmit(String content, String summary, boolean isOnlyForSelf) {
				BookBrowserFragment.this.setIdeaContent(content, summary, isOnlyForSelf);
				if (isFromParagraphClick) {
					// Falls back to -36352 when no colour has been saved.
					int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
					boolean hasRemark = false;
					long id;
					if (BookBrowserFragment.this.book instanceof HighlightableBook) {
						BookBrowserFragment.this.layoutCore.highlightParagraph(finalParagraphId);
						BookBrowserFragment.this.currentHighLight = ((HighlightableBook) BookBrowserFragment.this.book)
								.addParagraphHighlight(null, color, false);
						if (BookBrowserFragment.this.currentHighLight != null && BookBrowserFragment.this.currentHighLight.hasRemark) {
							hasRemark = true;
						} else {
							hasRemark = false;
						}
						id = BookBrowserFragment.this.highLightId = BookBrowserFragment.this.currentHighLight.id;
						if (id == -1L) {
							// the highlight already exists, look it up by its position
							BookHighLight highLight = DBAdapter.getInstance()
									.queryHighLightByUnique(BookBrowserFragment.this.book.getBookItem().mBookID,
									BookBrowserFragment.this.book.getBookItem().mBookID + "_"
									+ BookBrowserFragment.this.layoutCore.getHighlightPosition(true)
									+ BookBrowserFragment.this.layoutCore.getHighlightPosition(false));
							// When the row is found, the new highlight takes its stored id and
							// remark and is written back, so the lookup by id below finds it.
							if (highLight != null) {
								BookHighLight current = BookBrowserFragment.this.currentHighLight;
								id = highLight.id;
								current.id = id;
								if (BookBrowserFragment.this.currentHighLight != null) {
									BookBrowserFragment.this.currentHighLight.remark = highLight.remark;
								}
								DBAdapter.getInstance().updateHighLight(BookBrowserFragment.this.currentHighLight);
							}
						}
					} else {
						// Books without paragraph highlights store a plain highlight of the
						// submitted content.
						id = BookBrowserFragment.this.highLightId = BookBrowserFragment.this.book.addHighlight(content, color);
					}
					// The page is redrawn before the highlight row is reloaded from the database.
					BookBrowserFragment.this.refreshPage(true);
					TaskMgr.getInstance().addFeatureTask(16);
					// -1 means no highlight id was obtained, so nothing is reloaded or submitted.
					if (id != -1L) {
						BookBrowserFragment.this.currentHighLight = DBAdapter.getInstance().queryHighLightByKeyID(id);
						// The reloaded row gets a non-empty remark whenever the added highlight
						// reported one.
						if (hasRemark && BookBrowserFragment.this.currentHighLight != null) {
							BookBrowserFragment.this.currentHighLight.remark = "remark";
						}
						BookBrowserFragment.this.submitIdea(content, isOnlyForSelf, summary, privateAtOpen, remarkEmptyAtOpen);
					}
				} else if (!TextUtils.isEmpty(content)) {
					BookBrowserFragment.this.addIdea(content, summary, isOnlyForSelf);
				}
			}
		}, ideaBundle);
		ideaDialog.show();
		// This is the same window id that resizeIdeaWindow checks for and resizes.
		mControl.dissmiss(900000002);
		ArrayMap<String, String> map = new ArrayMap<>();
		map.put("page_type", "reading");
		map.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
		map.put("page_key", String.valueOf(book.getBookItem().mBookID));
		map.put("cli_res_type", "take_note");
		map.put("cli_res_name", "\u5199\u60f3\u6cd5");
		map.put("block_type", "window");
		map.put("block_name", "\u60f3\u6cd5\u5f39\u7a97");
		BEvent.clickEvent(map, true, null);
	}

	public void loadIdeaList(ListView listView, TextView centerTipText, boolean isFromParagraphClick, int actionId, int chapterId,
			int markType, String uuids, boolean isUpIcon, View footView) {
		ideaLoadEnd = true;
		IdeaListLoader listener = new IdeaListLoader(listView, centerTipText, getResources(), footView, isFromParagraphClick);
		requestIdeas(isFromParagraphClick, actionId, chapterId, markType, uuids, listener);
		listener.setWindowListener(new BookmarkWindowListener() {
			@Override
			public void onIdeasLoaded(ListView listView, ArrayList<IdeaBase> ideas) {
				BookBrowserFragment.this.resizeIdeaWindow(listView, isUpIcon);
			}

			@Override
			public void onDismiss2() {
				// retry the page that failed to load
				BookBrowserFragment.this.currentFontIndex--;
				// 0 is View.VISIBLE and 4 is View.INVISIBLE. The loading image is shown and the
				// failure text hidden while the retry runs.
				footView.findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.idea_list_view_foot_loading_img)
						.setVisibility(0);
				footView.findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.idea_list_view_foot_fail_txt)
						.setVisibility(4);
				BookBrowserFragment.this.requestIdeas(isFromParagraphClick, actionId, chapterId, markType, uuids, listener);
			}
		});
	}

	private void requestIdeas(boolean isFromParagraphClick, int actionId, int chapterId, int markType, String uuids, IdeaListLoader listener) {
		if (isFromParagraphClick) {
			double paragraphId = -1.0;
			BookHighLight highLight = null;
			if (markType == 1) {
				highLight = DBAdapter.getInstance().queryHighLightByKeyID(actionId);
				if (highLight != null) {
					paragraphId = highLight.getGroupId();
				}
			} else if (markType == -3) {
				paragraphId = actionId;
			}
			// Paragraph ideas are fetched 15 per request and page ideas 3 per request. The
			// post-increment makes the next call ask for the following page.
			ideaManager.loadParagraphIdeas(chapterId, paragraphId, highLight, currentFontIndex++, 15, uuids, listener);
		} else {
			int minChapID = layoutCore.getPageMinChapterIndex() + 1;
			int maxChapID = layoutCore.getPageMaxChapterIndex() + 1;
			float minPercent = layoutCore.getPageMinPercentInChapter();
			float maxPercent = layoutCore.getPageMaxPercentInChapter();
			// A page spanning two chapters is queried only in its first chapter, from minPercent
			// to the chapter end. For example, chapter 4 at 0.95 to chapter 5 at 0.02 queries
			// chapter 4 from 0.95 to 1.0.
			if (maxChapID != minChapID) {
				maxPercent = 1.0F;
			}
			ideaManager.loadPageIdeas(minChapID, minPercent, maxPercent, currentFontIndex++, 3, uuids, listener);
		}
		// The counter starts at 1 and the first request leaves it at 2, so only follow-up page
		// loads are logged.
		if (currentFontIndex > 2) {
			ArrayMap<String, String> map = new ArrayMap<>();
			map.put("page_type", "reading");
			map.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
			map.put("page_key", String.valueOf(book.getBookItem().mBookID));
			map.put("cli_res_type", "load");
			map.put("cli_res_name", "\u52a0\u8f7d");
			map.put("block_type", "window");
			map.put("block_name", "\u60f3\u6cd5\u5f39\u7a97");
			BEvent.clickEvent(map, true, null);
		}
	}

	/**
	 * The idea window grows by the difference between the measured list height and the 54dp
	 * default. With the up icon it grows downward, otherwise upward by lowering the top margin.
	 */
	private synchronized void resizeIdeaWindow(ListView mListView, boolean isUpIcon) {
		int marginTB = getResources().getDimensionPixelSize(com.vellelor.xincao.kuaidiankanshu.R.dimen.padding_margin_10);
		int marginLR = getResources()
				.getDimensionPixelSize(com.vellelor.xincao.kuaidiankanshu.R.dimen.dialog_idea_lr_margin);
		IdeaListAdapter ideaAdapter = null;
		// Once a header or footer is added, ListView wraps its adapter in a HeaderViewListAdapter,
		// so the real adapter has to be unwrapped.
		if (mListView.getAdapter() instanceof IdeaListAdapter) {
			ideaAdapter = (IdeaListAdapter) mListView.getAdapter();
		} else if (mListView.getAdapter() instanceof HeaderViewListAdapter) {
			ideaAdapter = (IdeaListAdapter) ((HeaderViewListAdapter) mListView.getAdapter()).getWrappedAdapter();
		}
		int defaultOpenHeight = Util.dipToPixel(getActivity(), 54);
		int listViewHeight;
		// With no adapter or no items, the height stays at the default and the window does not
		// change size.
		if (ideaAdapter != null && ideaAdapter.getCount() != 0) {
			listViewHeight = ViewMeasureHelper.measureListHeight(mListView, ideaAdapter, 3, bookView.getMeasuredWidth() - marginLR << 1);
		} else {
			listViewHeight = defaultOpenHeight;
		}
		if (mControl.isShowing(900000002)) {
			AbsWindow win = mControl.getWindow(900000002);
			if (win != null && win instanceof WindowIdea) {
				WindowIdea winIdea = (WindowIdea) win;
				View rootView = winIdea.getChildAt(0);
				View bgContentView = rootView.findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.idea_dialog_bg_context_view);
				View listViewConrol = bgContentView.findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.idea_dialog_out_list_control);
				int disParityHeight = listViewHeight - defaultOpenHeight;
				// keep the grown window inside the screen
				if (isUpIcon) {
					int screenHeight = bookView.getMeasuredHeight();
					int topMargin = ((RelativeLayout.LayoutParams) rootView.getLayoutParams()).topMargin;
					// The growth is clamped so the bottom stays on screen. For example, height
					// 400, top margin 900 and growth 800 on a 1920px screen reach 2100, so the
					// growth becomes 1920 - 1300 = 620.
					if (((RelativeLayout.LayoutParams) rootView.getLayoutParams()).height + topMargin + disParityHeight
							>= screenHeight) {
						int topMargin1 = ((RelativeLayout.LayoutParams) rootView.getLayoutParams()).topMargin;
						disParityHeight = screenHeight
								- (((RelativeLayout.LayoutParams) rootView.getLayoutParams()).height + topMargin1);
					}
				} else if (disParityHeight > ((RelativeLayout.LayoutParams) rootView.getLayoutParams()).topMargin) {
					disParityHeight = ((RelativeLayout.LayoutParams) rootView.getLayoutParams()).topMargin;
				}
				int margingTop;
				if (!isUpIcon) {
					margingTop = ((RelativeLayout.LayoutParams) rootView.getLayoutParams()).topMargin - disParityHeight;
				} else {
					margingTop = ((RelativeLayout.LayoutParams) rootView.getLayoutParams()).topMargin;
				}
				RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(rootView.getWidth(),
						rootView.getHeight() + disParityHeight);
				lp3.leftMargin = ((RelativeLayout.LayoutParams) rootView.getLayoutParams()).leftMargin;
				lp3.topMargin = margingTop;
				rootView.setLayoutParams(lp3);
				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(bgContentView.getWidth(),
						bgContentView.getHeight() + disParityHeight);
				bgContentView.setLayoutParams(lp2);
				if (!isUpIcon && listViewConrol != null) {
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(listViewConrol.getWidth(),
							listViewConrol.getHeight() + disParityHeight);
					listViewConrol.setLayoutParams(lp1);
				}
				ViewGroup.LayoutParams lp4 = mListView.getLayoutParams();
				lp4.height = mListView.getHeight() + disParityHeight;
				mListView.setLayoutParams(lp4);
				if (isUpIcon) {
					View viewClick = bgContentView.findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.idea_dialog_bottom_click_layout_up);
					if (bgContentView != null && viewClick != null) {
						animateViews(new View[]{bgContentView, viewClick}, new int[]{bgContentView.getHeight(), 0},
								new int[]{bgContentView.getHeight() + disParityHeight, 0},
								new int[]{0, ((RelativeLayout.LayoutParams) viewClick.getLayoutParams()).topMargin},
								new int[]{0,
								((RelativeLayout.LayoutParams) viewClick.getLayoutParams()).topMargin + disParityHeight},
								300);
					}
				} else {
					View viewClick = bgContentView.findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.idea_dialog_bottom_click_layout_down);
					if (bgContentView != null && viewClick != null && listViewConrol != null) {
						animateViews(new View[]{bgContentView, viewClick, listViewConrol},
								new int[]{bgContentView.getHeight(), 0, listViewConrol.getHeight()},
								new int[]{bgContentView.getHeight() + disParityHeight, 0,
								listViewConrol.getHeight() + disParityHeight},
								new int[]{((RelativeLayout.LayoutParams) bgContentView.getLayoutParams()).topMargin
								+ disParityHeight + marginTB,
								((RelativeLayout.LayoutParams) viewClick.getLayoutParams()).topMargin, 0},
								new int[]{((RelativeLayout.LayoutParams) bgContentView.getLayoutParams()).topMargin
								+ marginTB,
								((RelativeLayout.LayoutParams) viewClick.getLayoutParams()).topMargin + disParityHeight,
								0}, 300);
					}
				}
			}
		}
	}

	/**
	 * The arrays run parallel to targets. A property whose start and end are both 0 is left
	 * untouched for that view.
	 */
	private void animateViews(View[] targets, int[] starts, int[] ends, int[] startTops, int[] endTops, int time) {
		if (targets != null) {
			// View.setFrame is hidden, so it is called through reflection
			Method method = Util.getMethod(View.class, "setFrame", int.class, int.class, int.class, int.class);
			ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				@TargetApi(11)
				public void onAnimationUpdate(ValueAnimator animator) {
					float fraction = (Float) animator.getAnimatedValue();
					for (int i = 0; i < targets.length; i++) {
						View targetView = targets[i];
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) targetView.getLayoutParams();
						if (startTops[i] != 0 || endTops[i] != 0) {
							float fractionHeight = fraction * (endTops[i] - startTops[i]);
							// A positive delta with a fraction gets 1 added before truncation, so
							// the step rounds up. For example, 2.3 becomes 3. Negative deltas are
							// only truncated.
							if (fractionHeight > 0.0F && fractionHeight % 1.0F != 0.0F) {
								fractionHeight += 1.0F;
							}
							lp.topMargin = (int) (startTops[i] + fractionHeight);
						}
						if (starts[i] != 0 || ends[i] != 0) {
							float fractionHeight = fraction * (ends[i] - starts[i]);
							if (fractionHeight > 0.0F && fractionHeight % 1.0F != 0.0F) {
								fractionHeight += 1.0F;
							}
							lp.height = (int) (starts[i] + fractionHeight);
						}
						// The frame is set directly from the updated params. If setFrame could not
						// be found, only the layout params change.
						try {
							if (method != null) {
								method.invoke(targetView, targetView.getLeft(), lp.topMargin, targetView.getRight(),
										lp.topMargin + lp.height);
							}
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						}
					}
				}
			});
			valueAnimator.setDuration(time).start();
		}
	}

	/**
	 * A fresh empty adapter is returned when the list holds neither adapter type. A wrapped
	 * adapter of another class makes the cast throw.
	 */
	private IdeaListAdapter getIdeaAdapter(ListView listView, boolean isFromParagraphClick) {
		IdeaListAdapter result = new IdeaListAdapter(null, false, isFromParagraphClick);
		if (listView.getAdapter() instanceof IdeaListAdapter) {
			result = (IdeaListAdapter) listView.getAdapter();
		} else if (listView.getAdapter() instanceof HeaderViewListAdapter) {
			result = (IdeaListAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
		}
		return result;
	}

	private void showFootLoading(ListView listView, View footView) {
		// This acts only when the list has exactly one footer.
		if (listView.getFooterViewsCount() == 1) {
			footView.findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.root_view).setVisibility(0);
			((TextView) footView.findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.idea_list_view_foot_fail_txt))
					.setVisibility(4);
			ImageView loadingImg = (ImageView) footView.findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.idea_list_view_foot_loading_img);
			loadingImg.setVisibility(0);
			Drawable dw = loadingImg.getDrawable();
			if (dw != null && dw instanceof AnimationDrawable) {
				((AnimationDrawable) dw).start();
			} else {
				listView.removeFooterView(footView);
			}
		}
	}

}
