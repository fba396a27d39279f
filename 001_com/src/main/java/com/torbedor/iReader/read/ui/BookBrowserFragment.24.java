package com.torbedor.iReader.read.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.idea.bean.IdeaBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Book.Book;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterOrderPresenter;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.uploadicon.AvatarFrameManager;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class BookBrowserFragment extends BaseFragment<ChapterOrderPresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver {
	public static final String DICT_DIR = "dict";
	public static final String DICT_FILE_NAME = "dict.utf8.xdb";
	public static boolean isDebugMode;
	public static boolean sBookOpened = false;
	public boolean isPaused;
	public LayoutCore layoutCore;
	public ConfigChanger configChanger;
	public BookView bookView;

	public Book book;
	public String mBookPath;
	public MotionEvent lastMotionEvent = null;

	public String bookType = "";
	class ReadKeyListener implements View.OnKeyListener {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// While a window is showing, volume keys are not consumed here, so they don't reach
			// layoutCore.
			if (mControl.hasShowWindow()) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_VOLUME_UP:
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						return false;
				}
			}
			// Android key events are translated into JNI code and action values before layoutCore
			// sees them.
			int code = Util.getJNIKeyEventCode(event);
			int action = Util.getJNIKeyEventAction(event);
			return layoutCore.onKey(code, action);
		}

	}
	private boolean autoShowMenu;
	boolean isFullScreenRequested = false;

	/**
	 * Adapter for the idea list. isFromParagraphClick switches rows to the paragraph style with
	 * level, VIP, author and like views.
	 */
	public class IdeaAdapter extends BaseAdapter {
		private ArrayList<IdeaBase> ideaItems;
		private boolean isNight;
		private boolean isFromParagraphClick;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final IdeaBase poplistItem = ideaItems.get(position);
			IdeaViewHolder holder;
			// bindViews stores the holder as the view's tag. The else branch depends on that for
			// every recycled convertView.
			if (convertView == null) {
				holder = new IdeaViewHolder();
				convertView = View.inflate(getActivity(), R.layout.list_item_idea, null);
				bindViews(holder, convertView);
			} else {
				holder = (IdeaViewHolder) convertView.getTag();
			}

			// Colors are set on every bind, since a recycled view may have been styled for the
			// other theme.
			if (isNight) {
				holder.nameView.setTextColor(APP.getResources().getColor(R.color.color_dark_text_tertiary));
				holder.contentView.setTextColor(APP.getResources().getColor(R.color.color_dark_text_secondary));
			} else {
				holder.nameView.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
				holder.contentView.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
			}

			if (poplistItem.isPrivate())
				holder.leftIconView.setVisibility(View.VISIBLE);
			else
				holder.leftIconView.setVisibility(View.INVISIBLE);

			// The paragraph-comment style applies only to public ideas opened from a paragraph
			// click. Every other row hides the level, VIP, author and like views.
			if ((!poplistItem.isPrivate()) && isFromParagraphClick) {
				// 段评的特殊样式
				holder.arrowIconView.setVisibility(View.VISIBLE);
				holder.countView.setVisibility(poplistItem.level > 0 ? View.VISIBLE : View.INVISIBLE);
				RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.arrowIconView.getLayoutParams();
				if (poplistItem.is_vip) {
					holder.arrowIconView.setImageResource(R.drawable.vip_list);
					rl.rightMargin = Util.dipToPixel2(getActivity(), 5);
				} else {
					// The icon and margin are cleared explicitly because holders are reused.
					// Otherwise a non-VIP row could keep a previous row's VIP badge.
					holder.arrowIconView.setImageDrawable(null);
					rl.rightMargin = 0;
				}
				holder.countView.setText("LV" + poplistItem.level);
				// The like button and count appear only when both the circle id and the topic id
				// are present, because the like request posts exactly these two ids.
				if (!TextUtils.isEmpty(poplistItem.getCycleId()) && !TextUtils.isEmpty(poplistItem.getTopicId())) {
					holder.rightIconView.setVisibility(View.VISIBLE);
					holder.timeText.setVisibility(View.VISIBLE);
					if (poplistItem.isAuthor) {
						holder.authorView.setVisibility(View.VISIBLE);
						// A recycled row may still carry ALIGN_PARENT_RIGHT from the branch
						// without a like button. It is cleared before the badge is placed left of
						// the like icon.
						RelativeLayout.LayoutParams rl1 = (RelativeLayout.LayoutParams) holder.authorView.getLayoutParams();
						// clear oldrule
						rl1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
						// add new rule
						rl1.addRule(RelativeLayout.LEFT_OF, holder.rightIconView.getId());
					} else {
						holder.authorView.setVisibility(View.INVISIBLE);
					}

					if (poplistItem.liked) {
						holder.rightIconView.setImageResource(R.drawable.up_press);
						holder.timeText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
					} else {
						holder.rightIconView.setImageResource(R.drawable.up_default);
						holder.timeText.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
					}
					holder.rightIconView.setClickable(true);
					bindLikeButton(holder.rightIconView, holder.timeText, holder.countAnimView, poplistItem, position);
					holder.timeText.setText(Util.getFormatNum(poplistItem.likeNum));
					holder.countView.setTag(poplistItem);
					holder.arrowIconView.setTag(poplistItem);

					holder.countView.setOnClickListener(avatarClickListener);
					holder.arrowIconView.setOnClickListener(avatarClickListener);
				} else {
					holder.rightIconView.setVisibility(View.INVISIBLE);
					holder.timeText.setVisibility(View.INVISIBLE);
					if (poplistItem.isAuthor) {
						holder.authorView.setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams rl1 = (RelativeLayout.LayoutParams) holder.authorView.getLayoutParams();
						// Without the like button, the author badge sits at the right edge of the
						// row.
						rl1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					} else {
						holder.authorView.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				holder.rightIconView.setVisibility(View.INVISIBLE);
				holder.timeText.setVisibility(View.INVISIBLE);
				holder.authorView.setVisibility(View.INVISIBLE);
				holder.arrowIconView.setVisibility(View.INVISIBLE);
				holder.countView.setVisibility(View.INVISIBLE);
			}
			holder.nameView.setText(poplistItem.getNickName());// 昵称
			// The formatted remark wins whenever it is non-null.
			holder.contentView.setText(poplistItem.getRemarkFormat() == null ? poplistItem.getRemark() : poplistItem.getRemarkFormat());
			// The divider is hidden only under the last row, and only when there are fewer than 15
			// rows. With 3 rows, row 2 has none; with 20 rows, every row has one.
			holder.dividerView.setVisibility(position == getCount() - 1 && getCount() < 15 ? View.INVISIBLE : View.VISIBLE);
			// 载入头像
			bindAvatar(holder, poplistItem);

			holder.nameView.setTag(poplistItem);
			holder.avatarView.setTag(poplistItem);
			holder.nameView.setOnClickListener(avatarClickListener);
			holder.avatarView.setOnClickListener(avatarClickListener);
			holder.container.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openIdeaItem(poplistItem, position);
				}
			});
			return convertView;
		}

		private AvatarClickListener avatarClickListener = new AvatarClickListener();

		class AvatarClickListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				IdeaBase poplistItem = (IdeaBase) v.getTag();
				Bundle bundle = new Bundle();
				bundle.putString("userName", poplistItem.getUserId());
				String avatar = "";
				// For the user's own idea, the current account avatar and frame are used instead
				// of the values stored on the item.
				if (poplistItem.isOrthersIdea()) {
					avatar = poplistItem.getUserIcon();
				} else {
					avatar = Account.getInstance().getAvatar();
				}
				bundle.putString("userIcon", avatar);
				String avatarFrame = "";
				if (poplistItem.isOrthersIdea()) {
					avatarFrame = poplistItem.getUserAvatarUrl();
				} else {
					avatarFrame = AvatarFrameManager.getInstance().getFrameData().frameUrl;
				}
				bundle.putString("avatarFrame", avatarFrame);
				UrlRouter.openUrlForResultNewActivity(getActivity(), UrlRouter.buildPluginUrl("pluginwebdiff_bookdetail") + "/PersonalFragment", bundle, -1, true);
			}
		}

		private void bindAvatar(final IdeaViewHolder holder, final IdeaBase poplistItem) {
			String avatar = "";
			if (poplistItem.isOrthersIdea()) {
				avatar = poplistItem.getUserIcon();
			} else {
				avatar = Account.getInstance().getAvatar();
			}
			String s = "";
			if (poplistItem.isOrthersIdea()) {
				s = poplistItem.getUserAvatarUrl();
			} else {
				s = AvatarFrameManager.getInstance().getFrameData().frameUrl;
			}
			// avatarPath must be set before the request starts. onResponse compares the cache key
			// against it, so a late response for a user this recycled row no longer shows is
			// dropped.
			holder.avatarPath = PATH.getUsrHeadPicPath(avatar);
			// Reset to the default avatar first, so a reused row doesn't keep showing the previous
			// user's picture while the new one loads.
			holder.avatarView.setImageResource(R.drawable.idea_default_avatar);
			holder.avatarView.setFrame(s);
			// The avatar is fetched only when the URL is non-empty and the idea is someone else's
			// or the account has a session. Otherwise the default stays.
			if (!StringUtil.isEmpty(avatar) && (poplistItem.isOrthersIdea() || Account.getInstance().hasSessionInfo())) {
				VolleyLoader.getInstance().get(avatar, holder.avatarPath, new ImageListener() {
					@Override
					public void onErrorResponse(ErrorVolley error) {
					}

					@Override
					public void onResponse(ImageContainer response, boolean arg1) {
						if (!BitmapUtil.isRecycled(response.mBitmap) && response.mCacheKey.equals(holder.avatarPath)) {
							// 此处做了处理，防止头像重用
							holder.avatarView.setImageBitmap(response.mBitmap);
						}
					}
				});
			}
		}

		private void bindViews(IdeaViewHolder holder, View convertView) {
			holder.container = (ViewGroup) convertView.findViewById(R.id.layoutRoot);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_user);
			holder.avatarView = (AnimateCircleImageView) convertView.findViewById(R.id.iv_avatar);
			holder.leftIconView = (ImageView) convertView.findViewById(R.id.iv_permission);
			holder.timeText = (TextView) convertView.findViewById(R.id.tv_up);
			holder.rightIconView = (ImageView) convertView.findViewById(R.id.iv_up);
			holder.arrowIconView = (ImageView) convertView.findViewById(R.id.iv_vip);
			holder.countView = (TextView) convertView.findViewById(R.id.tv_level);
			holder.authorView = (ImageView) convertView.findViewById(R.id.iv_author);
			holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
			holder.dividerView = convertView.findViewById(R.id.divide_line);
			holder.countAnimView = (TextView) convertView.findViewById(R.id.tv_count_anim);
			// The default avatar drawable is installed only when a row is inflated. bindAvatar
			// later replaces it with a resource or a loaded bitmap.
			Bitmap def = VolleyLoader.getInstance().get(getActivity(), R.drawable.idea_default_avatar);
			DrawableCover drawable = new DrawableCover(getActivity(), null, def, null, -1);
			holder.avatarView.setImageDrawable(drawable);
			convertView.setTag(holder);
		}

		/**
		 * The click listener is re-set on every bind, so it captures the item and position
		 * currently shown in this row.
		 */
		private void bindLikeButton(final ImageView ivUp, final TextView tvUpCount, final TextView tvCountAnim, final IdeaBase poplistItem, final int position) {
			ivUp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
						APP.showToast(APP.getString(R.string.booklist_detail_do_like_fail));
						return;
					}
					// The button stays disabled while the request is in flight, so repeated taps
					// can't post twice. Only event types 0 and 5 re-enable it.
					ivUp.setClickable(false);
					// The display is optimistic. It shows the count plus or minus one, but
					// poplistItem.liked and likeNum stay unchanged until the server answers with
					// code 0. For example, likeNum 10 and not liked shows 11; a rejected request
					// shows 10 again.
					if (poplistItem.liked) {
						tvUpCount.setText(Util.getFormatNum(poplistItem.likeNum - 1));
						ivUp.setImageResource(R.drawable.up_default);
						tvUpCount.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
					} else {
						tvCountAnim.setVisibility(View.VISIBLE);
						tvUpCount.setText(Util.getFormatNum(poplistItem.likeNum + 1));
						ivUp.setImageResource(R.drawable.up_press);
						tvUpCount.setTextColor(getResources().getColor(R.color.color_common_text_accent));
						// The floating count rises 20dp while fading out over 300ms. An animated
						// value of 0.5 gives -10dp and alpha 0.5.
						final int translationY = Util.dipToPixel2(APP.getAppContext(), 20);
						ValueAnimator va = ValueAnimator.ofFloat(0, 1);
						va.setDuration(300);
						va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator animation) {
								tvCountAnim.setTranslationY((Float) animation.getAnimatedValue() * (-translationY));
								tvCountAnim.setAlpha(1 - (Float) animation.getAnimatedValue());
							}
						});

						va.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								tvCountAnim.setVisibility(View.INVISIBLE);
							}
						});
						va.start();
					}
					Map<String, String> postData = new HashMap<String, String>();
					postData.put("circleId", poplistItem.getCycleId());
					postData.put("topicId", poplistItem.getTopicId());
					// Both ids are put before signParams runs, so it sees the complete map.
					BaseAccountLogin.signParams(postData);
					HttpChannel channel = new HttpChannel();
					channel.setEventListener(new HttpEventListener() {
						@Override
						public void onHttpEvent(HttpClientBase httpClient, int eventType, Object data) {
							switch (eventType) {
							case 0: // 失败
							{
								IreaderApplication.getInstance().getHandler().post(new Runnable() {
									@Override
									public void run() {
										ivUp.setClickable(true);
									}
								});
								// poplistItem.liked still holds the state from before the tap, so
								// it picks the cancel-failed or like-failed message.
								if (poplistItem.liked) {
									PluginRely.showToast(R.string.detail_vote_cancel_fail);
								} else {
									PluginRely.showToast(R.string.detail_vote_fail);
								}
							}
								break;
							case 5: {
								IreaderApplication.getInstance().getHandler().post(new Runnable() {
									@Override
									public void run() {
										ivUp.setClickable(true);
									}
								});
								// A null body re-enables the button but leaves the optimistic
								// display as it was set at tap time.
								if (data == null)
									return;
								final String strData = (String) data;
								IreaderApplication.getInstance().getHandler().post(new Runnable() {

									@Override
									public void run() {
										try {
											JSONObject temp = new JSONObject(strData);
											int status = temp.optInt("code");
											// Code 0 is the only success case. The model is
											// flipped here, inside the posted runnable, and the
											// click event is logged with the row position.
											if (status == 0) {
												if (poplistItem.liked) {
													poplistItem.liked = false;
													APP.showToast(R.string.detail_vote_cancel_success);
													poplistItem.likeNum--;
													ArrayMap<String, String> map = new ArrayMap<>();
													map.put("page_type", "reading");
													map.put("page_name", "书籍阅读页");
													map.put("page_key", String.valueOf(book.getBookItem().mBookID));
													map.put("cli_res_type", "unlike");
													map.put("cli_res_name", "取消点赞");
													map.put("cli_res_id", poplistItem.getId());
													map.put("cli_res_pos", String.valueOf(position));
													map.put("block_type", "window");
													map.put("block_name", "想法弹窗");
													BEvent.clickEvent(map, true, null);
												} else {
													poplistItem.liked = true;
													APP.showToast(R.string.detail_vote_success);
													poplistItem.likeNum++;
													ArrayMap<String, String> map = new ArrayMap<>();
													map.put("page_type", "reading");
													map.put("page_name", "书籍阅读页");
													map.put("page_key", String.valueOf(book.getBookItem().mBookID));
													map.put("cli_res_type", "like");
													map.put("cli_res_name", "点赞");
													map.put("cli_res_pos", String.valueOf(position));
													map.put("cli_res_id", poplistItem.getId());
													map.put("block_type", "window");
													map.put("block_name", "想法弹窗");
													BEvent.clickEvent(map, true, null);
												}
											} else {
												// The model was never changed, so rewriting likeNum
												// and the icon from poplistItem.liked restores the
												// state from before the tap.
												tvUpCount.setText(Util.getFormatNum(poplistItem.likeNum));
												if (poplistItem.liked) {
													ivUp.setImageResource(R.drawable.up_press);
													tvUpCount.setTextColor(getResources().getColor(R.color.color_common_text_accent));
													APP.showToast(R.string.detail_vote_cancel_fail);
												} else {
													ivUp.setImageResource(R.drawable.up_default);
													tvUpCount.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
													APP.showToast(R.string.detail_vote_fail);
												}
											}

										} catch (Exception e) {
											tvUpCount.setText(Util.getFormatNum(poplistItem.likeNum));
											if (poplistItem.liked) {
												ivUp.setImageResource(R.drawable.up_press);
												tvUpCount.setTextColor(getResources().getColor(R.color.color_common_text_accent));
												APP.showToast(R.string.detail_vote_cancel_fail);
											} else {
												ivUp.setImageResource(R.drawable.up_default);
												tvUpCount.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
												APP.showToast(R.string.detail_vote_fail);
											}
										}
									}
								});
							}
								break;

							}
						}
					});

					channel.post(URL.appendURLParamNoSign(URL.URL_PRAISE_IDEA), postData);
				}
			});
		}

	}

	/**
	 * avatarPath records which avatar the row currently expects. It is compared against the image
	 * cache key on load.
	 */
	private static class IdeaViewHolder {
		public ViewGroup container;
		public TextView nameView, timeText;
		public AnimateCircleImageView avatarView;
		public ImageView leftIconView;
		public ImageView rightIconView;
		public ImageView authorView;
		public ImageView arrowIconView;
		public TextView contentView, countView;
		public View dividerView;
		public TextView countAnimView;
		public String avatarPath;
	}

	/**
	 * Reaches WindowManager.LayoutParams.buttonBrightness by reflection and caches the Field in a
	 * static. isButtonBrightnessAvailable must succeed before setButtonBrightness does anything.
	 */
	static class ButtonBrightnessHelper {
		private static Field buttonBrightnessField;

		static boolean isButtonBrightnessAvailable() {
			// A failed lookup is not cached, so every call retries the reflection until it
			// succeeds.
			if (buttonBrightnessField == null) {
				try {
					Class<?> attrsCls = Class.forName("android.view.WindowManager$LayoutParams");
					buttonBrightnessField = attrsCls.getField("buttonBrightness");
					return true;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}
				return false;
			}
			return true;
		}

		/**
		 * This is a no-op while the field is unresolved. Reflection errors are printed and
		 * swallowed, so the caller can't tell whether the value was applied.
		 */
		static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float value) {
			if (buttonBrightnessField != null) {
				try {
					buttonBrightnessField.setFloat(layoutParams, value);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
