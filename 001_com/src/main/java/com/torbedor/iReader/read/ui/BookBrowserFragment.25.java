package com.torbedor.iReader.read.ui;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaBase;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterOrderPresenter;
import com.torbedor.iReader.uploadicon.AvatarFrameManager;
import app.idea.PercentIdeaDao;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<ChapterOrderPresenter> implements JNIEventCallback,
		JNITokenLoader, GlobalObserver.EpubFontSwitchObserver
{
	public static final String DICT_DIR = "dict";

	public static boolean isDebugMode = false;
	public static boolean sBookOpened;
	private boolean autoShowMenu;

	/**
	 * 布局核心
	 */
	public LayoutCore layoutCore;

	/**
	 * 配置修改器
	 */
	public ConfigChanger configChanger;

	/**
	 * 书籍显示区域
	 */
	public BookView bookView;

	public MotionEvent lastMotionEvent = null;

	public BaseBook book;

	private long highLightId;

	public boolean isPaused;
	private boolean stateFlag;

	/**
	 * 想法是否已加载完毕
	 */
	private boolean ideaLoadEnd = false;

	private IdeaManager ideaManager;

	private IdeaDialog ideaDialog;

	private GuideManager guideController;

	public class IdeaAdapter extends BaseAdapter
	{
		private ArrayList<IdeaBase> ideaItems;
		private boolean isNight;
		private boolean isFromParagraphClick;
		private AvatarClickListener avatarClickListener = new AvatarClickListener();

		private void openIdeaItem(final IdeaBase poplistItem, int position)
		{
			if (Util.inQuickClick())
			{
				return;
			}
			// Private ideas open the local edit dialog; every other idea opens its detail page
			// online.
			if (poplistItem.isPrivate())
			{
				boolean initPublic;
				if (!poplistItem.isPrivate())
				{
					initPublic = true;
				} else
				{
					initPublic = false;
				}
				boolean initRemarkEmpty = TextUtils.isEmpty(poplistItem.getRemark());
				IdeaDialog.IdeaDoneListener listener;
				listener = new IdeaDialog.IdeaDoneListener() {

					@Override
					public void onIdeaDone(String remark, String originText, boolean isOnlyForSelf)
					{

						// Acts only when the remark was cleared or when the text or visibility
						// changed; an unchanged edit is ignored.
						if (TextUtils.isEmpty(remark) || !(remark.equals(poplistItem.getRemark()) && poplistItem
								.isPrivate() == isOnlyForSelf))
						{
							((LocalIdeaBean) poplistItem).summary = originText;
							((LocalIdeaBean) poplistItem).style = System.currentTimeMillis();
							boolean currRemarkEmpty = TextUtils.isEmpty(remark);
							if (poplistItem.isPercent())
							{
								// 不管添加备注与否，都更新本地想法数据库
								((PercentIdeaBean) poplistItem).noteType = isOnlyForSelf ? 1 : 2;
								((PercentIdeaBean) poplistItem).style = System.currentTimeMillis();
								((PercentIdeaBean) poplistItem).remark = remark;
								PercentIdeaDao.getInstance().update((PercentIdeaBean) poplistItem);
							} else
							{
								((BookHighLight) poplistItem).mIdea.noteType = isOnlyForSelf ? 1 : 2;
								book.updateIdea((LocalIdeaBean) poplistItem, remark);
							}
							if (poplistItem instanceof BookHighLight)
							{
								ideaManager.removeHighLight(((BookHighLight) poplistItem));
							}
							if (!initPublic && isOnlyForSelf)
							{
								layoutCore.applyConfigChange();
								scheduleRefresh();
							} else
							{
								if (!isOnlyForSelf)
								{
									boolean needIdeaAdd;
									// True when the remark went from empty to non-empty or the
									// item was not public; saveIdea receives the negation.
									if (initRemarkEmpty && !currRemarkEmpty || !initPublic)
									{
										needIdeaAdd = true;
									} else
									{
										needIdeaAdd = false;
									}
									ideaManager.saveIdea((LocalIdeaBean) poplistItem, !needIdeaAdd, null);

									if (poplistItem instanceof PercentIdeaBean && !initPublic)
									{
										ideaManager.updatePercentIdea((PercentIdeaBean) poplistItem, 1);
									}
								} else
								{
									// 仅自己可见
									ideaManager.saveIdea((LocalIdeaBean) poplistItem, true, null);
									// The idea count is only adjusted when the new remark has
									// text.
									if (!currRemarkEmpty)
									{
										ideaManager.adjustIdeaCount((LocalIdeaBean) poplistItem, false);
									}

									if (poplistItem instanceof PercentIdeaBean)
									{
										ideaManager.updatePercentIdea((PercentIdeaBean) poplistItem, 2);
									}
								}
								scheduleRefresh();
								setIdeaContent(remark, originText, isOnlyForSelf);
							}
						}
					}
				};

				// The last argument is true only when the book has a bookItem with a positive
				// mBookID.
				Bundle bundle = IdeaDialog.createArguments(poplistItem.getSummary(), poplistItem.getRemark(), true,
						(book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0));
				fillIdeaBundle(bundle);
				ideaDialog = new IdeaDialog(getActivity(), listener, bundle);
				ideaDialog.show();
				mControl.dissmiss(900000002);
			} else
			{
				Intent intent = new Intent(getActivity(), ActivityOnline.class);
				if (poplistItem.isOrthersIdea())
				{
					try
					{
						String topicId = poplistItem.getId();
						// The unique value is URL-encoded as UTF-8, which Java always supports; if
						// encoding still throws, no "url" extra is set and the activity starts
						// anyway.
						intent.putExtra(
								"url",
								URL.appendURLParam(String.format(URL.URL_IDEA_OTHER_DETAIL + "&key=BIDEA"
										+ topicId, topicId, poplistItem.getCycleId(),
										String.valueOf(book.getBookItem().mBookID),
										URLEncoder.encode(poplistItem.getUnique(), "utf-8"))));
					} catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
				} else
				{
					try
					{
						String bookid = String.valueOf(book.getBookItem().mBookID);
						intent.putExtra("url", URL.appendURLParam(
								String.format(URL.URL_IDEA_OWNER_DETAIL + "&key=BIDEA" + bookid, bookid,
										URLEncoder.encode(poplistItem.getUnique(), "utf-8"))));
					} catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
				}
				startActivityForResult(intent, 4099);
				Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
			}
			// Both analytics events fire for either branch, but not for a quick click that
			// returned early. book and its bookItem must be non-null here.
			ArrayMap<String, String> params = new ArrayMap<>();
			params.put("idear id", poplistItem.getId());
			params.put("pca", "readingMenu");
			BEvent.event("contEntra_user", params);
			ArrayMap<String, String> elParams = new ArrayMap<>();
			elParams.put("page_type", "reading");
			elParams.put("page_name", "书籍阅读页");
			elParams.put("page_key", String.valueOf(BookBrowserFragment.this.book.getBookItem().mBookID));
			elParams.put("cli_res_type", "note");
			elParams.put("cli_res_name", "想法");
			elParams.put("block_type", "window");
			elParams.put("block_name", "想法弹窗");
			elParams.put("cli_res_pos", String.valueOf(position));
			elParams.put("cli_res_id", poplistItem.getId());
			BEvent.clickEvent(elParams, true, null);

		}

		class AvatarClickListener implements View.OnClickListener
		{

			@Override
			public void onClick(View view)
			{
				// The view tag must hold the IdeaBase for this row, or the cast fails.
				IdeaBase poplistItem = (IdeaBase) view.getTag();
				Bundle bundle = new Bundle();
				bundle.putString("userName", poplistItem.getUserId());
				bundle.putString(
						"userIcon",
						(poplistItem.isOrthersIdea() ? poplistItem.getUserIcon() : Account.getInstance().getAvatar()));
				bundle.putString(
						"avatarFrame",
						(poplistItem.isOrthersIdea() ? poplistItem.getUserAvatarUrl() : AvatarFrameManager.getInstance()
								.getFrameData().url));
				UrlRouter.openUrlForResultNewActivity(getActivity(),
						UrlRouter.buildPluginUrl("pluginwebdiff_bookdetail") + "/PersonalFragment", bundle, -1, true);
			}
		}
	}

	// 加载想法
	private class IdeaLoadCallback implements IdeaManager.IdeaPageListener
	{
		/**
		 * Views are held weakly so a pending load does not keep a closed list alive; once they are
		 * collected the callback does nothing.
		 */
		private WeakReference<ListView> listViewRef;
		private WeakReference<TextView> centerTipRef;
		private WeakReference<Resources> resourcesRef;
		private WeakReference<View> footViewRef;
		private BookmarkWindowListener listener;

		public void setListener(BookmarkWindowListener listener)
		{
			this.listener = listener;
		}

		private boolean fromParagraphClick;

		public IdeaLoadCallback(ListView list, TextView centerTip, Resources resources, View footView,
								boolean fromParagraphClick)
		{
			listViewRef = new WeakReference<>(list);
			centerTipRef = new WeakReference<>(centerTip);
			resourcesRef = new WeakReference<>(resources);
			footViewRef = new WeakReference<>(footView);
			this.fromParagraphClick = fromParagraphClick;
		}

		@Override
		public void onIdeasLoaded(boolean success, ArrayList<IdeaBase> ideaList, int page, int pageTotal,
								  boolean isPageEnd)
		{
			// footViewRef is not part of this check, so its target may already be null below.
			if (listViewRef == null || listViewRef.get() == null || centerTipRef == null || centerTipRef.get() == null
					|| resourcesRef == null || resourcesRef.get() == null)
			{
				return;
			}
			if (success)
			{
				IdeaAdapter ideaAdapter;
				ideaAdapter = getIdeaAdapter(listViewRef.get(), fromParagraphClick);
				if (ideaAdapter != null && ideaList != null && ideaList.size() > 0)
				{
					boolean needSetAdapter = false;
					// Emptiness is checked before updateItems so the listener is told only when
					// the first page fills an empty adapter. setListener must be called before
					// that happens.
					if (ideaAdapter.getCount() == 0)
					{
						needSetAdapter = true;
					}
					ideaAdapter.updateItems(ideaList, page);
					if (needSetAdapter && page == 1)
					{
						listener.onIdeasLoaded(listViewRef.get(), ideaList);
					}
				}
				// The loading footer is added once, after page 1, and only when more pages remain.
				if (!isPageEnd && page == 1)
				{
					showFooterLoading(listViewRef.get(), footViewRef.get());
				}
				if (isPageEnd)
				{
					// At the last page, scrolling no longer triggers loads.
					ideaLoadEnd = true;
					// 取消加载更多
					listViewRef.get().setOnScrollListener(null);
					// With 15 or more items, an "end of list" footer is shown; with fewer, the
					// footer is removed. If removal throws, the footer is hidden instead.
					if (ideaAdapter.getCount() >= 15)
					{
						showFootError(listViewRef.get(), footViewRef.get(), APP.getResources().getString(
								R.string.idea_loading_end));
					} else
					{
						if (listViewRef.get().getFooterViewsCount() > 0)
						{
							try
							{
								listViewRef.get().removeFooterView(footViewRef.get());
							} catch (Throwable e)
							{
								if (footViewRef.get() != null)
								{
									footViewRef.get().setVisibility(View.GONE);
								}
							}
						}
					}
				} else
				{
					ideaLoadEnd = false;
				}
				// Only an empty first page with an empty adapter hides the list and shows the
				// central tip.
				if ((ideaList == null || ideaList.size() == 0) && page <= 1 && ideaAdapter.getCount() == 0)
				{
					// 无想法时隐藏列表，显示中心提示
					listViewRef.get().setVisibility(View.INVISIBLE);
					centerTipRef.get().setText(
							resourcesRef.get().getString(R.string.idea_delete_all));
				} else
				{
					centerTipRef.get().setText("");
				}
				// After a successful load the tip is never enabled; it is enabled only when a
				// first page fails and the list is empty.
				centerTipRef.get().setEnabled(false);
			} else
			{
				// A failure also ends loading, so no further page is requested until the retry
				// footer is used.
				ideaLoadEnd = true;
				if (listViewRef.get().getFooterViewsCount() > 0)
				{
					showFootRetry(listViewRef.get(), footViewRef.get(), listener);
				}
				if (page <= 1)
				{
					// 加载失败，但列表已有内容时不显示中心提示
					if (listViewRef.get().getAdapter().getCount() > 0)
					{
						centerTipRef.get().setEnabled(false);
						centerTipRef.get().setText("");
					} else
					{
						centerTipRef.get().setEnabled(true);
						centerTipRef.get().setText(
								resourcesRef.get().getString(R.string.idea_loading_error));
					}
				}
			}
		}
	}

	class GestureHandler extends GestureDetector.SimpleOnGestureListener
	{

		@Override
		public void onLongPress(MotionEvent e)
		{
			if (e != null)
			{
				// The layout core gets each gesture first; the default handler runs only if the
				// core did not consume it.
				boolean ret = layoutCore.onLongPress((int) e.getX(), (int) e.getY());
				if (!ret)
				{
					super.onLongPress(e);
				}
			}
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			boolean ret = false;
			if (e1 != null && e2 != null)
			{
				ret = layoutCore.onFliping((int) e1.getX(), (int) e1.getY(), (int) e2.getX(), (int) e2.getY(),
						velocityX, velocityY);
				if (ret)
				{
					return ret;
				}
				ret = super.onFling(e1, e2, velocityX, velocityY);
			}
			return ret;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			boolean ret = false;
			if (e1 != null && e2 != null)
			{
				ret = layoutCore.onScroll((int) e1.getX(), (int) e1.getY(), (int) e2.getX(), (int) e2.getY(),
						distanceX, distanceY);
				if (ret)
				{
					return ret;
				}
				ret = super.onScroll(e1, e2, distanceX, distanceY);
			}
			return ret;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			boolean ret = false;
			if (e == null)
			{
				return ret;
			}
			ret = layoutCore.onSingleTap((int) e.getX(), (int) e.getY());
			if (ret)
			{
				return ret;
			}
			ret = super.onSingleTapUp(e);
			return ret;
		}

	}

	class TouchGestureDetector extends GestureDetector
	{

		public TouchGestureDetector(GestureDetector.OnGestureListener listener)
		{
			super(getActivity(), listener);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			if (event == null)
			{
				return false;
			}
			// 引导显示时，点击只关闭引导
			if (guideController != null && guideController.isGuideShowing())
			{
				guideController.dismissAll();
				return true;
			}
			int action = Util.getJNIMotionEventAction(event);
			int x = (int) event.getX();
			int y = (int) event.getY();
			int globalX = x;
			int globalY = y;
			// On SDK 14 and up, the bookView translation is added to the global coordinates; below
			// that they equal the local ones.
			if (Build.VERSION.SDK_INT >= 14)
			{
				globalX = (int) (x + getTranslationByAxis(bookView, true));
				globalY = (int) (y + getTranslationByAxis(bookView, false));
			}
			// The order is layoutCore before the detector, then the detector, then layoutCore
			// after it, and the last step runs only when neither earlier step consumed the event.
			// A detector exception counts as not consumed.
			boolean ret = layoutCore.onTouchEventBeforeGST(x, y, globalX, globalY, action);
			if (ret)
			{
				return true;
			}
			try
			{
				ret = super.onTouchEvent(event);
			} catch (Exception e)
			{
				e.printStackTrace();

			}

			if (ret)
			{
				return true;
			}
			layoutCore.onTouchEventAfterGST(x, y, globalX, globalY, action);
			return false;
		}

	}

	class ReadKeyListener implements View.OnKeyListener
	{
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			// While a window is shown, volume keys return false so they are not passed to the
			// layout core.
			if (mControl.hasShowWindow())
			{
				switch (keyCode)
				{
					case KeyEvent.KEYCODE_VOLUME_DOWN:
					case KeyEvent.KEYCODE_VOLUME_UP:
						return false;
					default:
						break;

				}
			}

			int code = Util.getJNIKeyEventCode(event);
			int action = Util.getJNIKeyEventAction(event);
			return layoutCore.onKey(code, action);
		}
	}

	static class ButtonBrightnessHelper
	{
		/**
		 * The reflected field is cached after the first successful lookup; a failed lookup leaves
		 * it null and is retried on the next check.
		 */
		private static Field buttonBrightnessField = null;

		static boolean isButtonBrightnessAvailable()
		{
			if (buttonBrightnessField == null)
			{
				try
				{
					Class<?> cls = Class.forName("android.view.WindowManager$LayoutParams");
					Field field = cls.getField("buttonBrightness");
					buttonBrightnessField = field;
				} catch (ClassNotFoundException e)
				{
					e.printStackTrace();
				} catch (NoSuchFieldException e)
				{
					e.printStackTrace();
				}
			}
			return buttonBrightnessField != null;
		}

		/**
		 * This does nothing unless isButtonBrightnessAvailable has already found the field.
		 */
		static void setButtonBrightness(WindowManager.LayoutParams params, float brightness)
		{
			if (buttonBrightnessField != null)
			{
				try
				{
					buttonBrightnessField.setFloat(params, brightness);
				} catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				} catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	class DownloadCancelListener implements APP.ProgressCancelListener
	{

		@Override
		public void onCancel(Object obj)
		{
			// obj must be the String the chapter download was started with.
			ChapDownloadManager.getInstance().cancelDownload((String) obj);
			layoutCore.onStopAutoScroll();
			layoutCore.notifyDownLoadChapFinish(false);
		}

	}

	class CancelFinishListener implements APP.ProgressCancelListener
	{

		@Override
		public void onCancel(Object obj)
		{
			// The failure reason is recorded before the activity finishes.
			failOpenWithReason(2);
			getActivity().finish();
		}

	}

	/**
	 * 想法列表加载监听
	 */
	public interface BookmarkWindowListener
	{
		/**
		 * 首页想法加载完成
		 *
		 * @param list  想法列表
		 * @param ideas 加载到的想法
		 */
		void onIdeasLoaded(ListView list, ArrayList<IdeaBase> ideas);

		/**
		 * 弹层被关闭
		 */
		void onDismiss();
	}
}
