/*
 * Turns a list of share targets into rows for an Android adapter view, each a 50dp square icon
 * stacked above a one-line label. getView builds a row only when no recycled view is passed in,
 * and stores its icon and label in a ViewHolder kept as the row's tag. bindHolder then fills the
 * row. It sets a bundled drawable chosen by the target's type and, when the target has an icon
 * URL, loads a remote image and swaps it in when it arrives.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;

import java.util.List;

public class ShareTypeAdapter extends BaseAdapter {
	private List<ShareType> shareTypes;
	private Context context;

	public ShareTypeAdapter(List<ShareType> shareTypes, Context context) {
		this.shareTypes = shareTypes;
		// Only the application context is kept, so the adapter holds no reference to the caller's
		// context.
		this.context = context.getApplicationContext();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are shown.
		return shareTypes == null ? 0 : shareTypes.size();
	}

	@Override
	public Object getItem(int pos) {
		// The position must be in range, because a non-null list passes it straight to List.get.
		return shareTypes == null ? null : shareTypes.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ShareType share = (ShareType) getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			int wh = Util.dipToPixel(context, 50);
			LinearLayout l = new LinearLayout(context);
			l.setOrientation(LinearLayout.VERTICAL);
			// While pressed, the icon is tinted with the pressed colour drawn over the image
			// (SRC_ATOP), and the tint is cleared on release.
			ImageView iv = new ImageView(context) {

				@Override
				public void setPressed(boolean pressed) {
					super.setPressed(pressed);
					if (pressed) {
						setColorFilter(getResources().getColor(R.color.item_share_pressed), PorterDuff.Mode.SRC_ATOP);
					} else {
						setColorFilter(null);
					}
				}
			};
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(wh, wh);
			l.addView(iv, p);
			// addView stores the given params on the child, so this is the same object and the
			// 10dp gap under the icon still takes effect.
			p = ((LinearLayout.LayoutParams) iv.getLayoutParams());
			p.bottomMargin = Util.dipToPixel(context, 10);

			TextView tv = new TextView(context);
			tv.setAlpha(0.65f);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			tv.setTextColor(context.getResources().getColor(R.color.item_h1_text_color));
			tv.setIncludeFontPadding(false);
			tv.setGravity(Gravity.CENTER);
			tv.setSingleLine();
			
			// The label is as wide as the icon and wraps its height (-2 is WRAP_CONTENT), so a
			// long name is cut to one line under the icon.
			l.addView(tv, new LinearLayout.LayoutParams(wh, -2));

			p = new LinearLayout.LayoutParams(-2, -2);
			l.setLayoutParams(p);

			p = ((LinearLayout.LayoutParams) l.getLayoutParams());
			p.rightMargin = Util.dipToPixelRounded(context, 15);

			holder.icon = iv;
			holder.label = tv;
			convertView = l;
		} else {
			// A recycled row already carries the holder that was set as its tag when the row was
			// built.
			holder = (ViewHolder) convertView.getTag();
		}
		bindHolder(holder, share);
		convertView.setTag(holder);
		return convertView;
	}

	private void bindHolder(final ViewHolder holder, ShareType share) {
		if (share != null) {
			// The bundled drawable goes in first, so the row shows it while a remote icon loads or
			// after that load fails; an unknown type leaves it empty.
			holder.icon.setImageDrawable(loadIcon(share));
			if (!StringUtil.isEmpty(share.iconUrl)) {
				final String path = PATH.getCacheDir() + MD5.getMD5(share.iconUrl);
				// The cache path is tagged on the view so that a late response can check whether
				// this view still shows the same target.
				holder.icon.setTag(R.id.bitmap_str_key, path);
				VolleyLoader.getInstance().get(share.iconUrl, path, new ImageListener() {

					@Override
					public void onErrorResponse(ErrorVolley error) {

					}

					@Override
					public void onResponse(ImageContainer response, boolean isImmediate) {
						if (!BitmapUtil.isInvalid(response.mBitmap)) {
							// The view may have been recycled for another target before the load
							// finished, so the bitmap is applied only while its cache key still
							// equals the tagged path.
							if (response.mCacheKey.equals(holder.icon.getTag(R.id.bitmap_str_key))) {
								holder.icon.setImageBitmap(response.mBitmap);
							}
						}
					}

				});
			}
			holder.label.setText(share.name);
		}
	}

	private Drawable loadIcon(ShareType share) {
		Drawable icon = null;
		if (share != null && context != null) {
			// The type must not be null, since a switch on a String dereferences it; a type not
			// listed here leaves the icon null.
			switch (share.type) {
			case "sina":
				icon = context.getResources().getDrawable(R.drawable.share_icon_sina);
				break;
			case "weixin_friend":
				icon = context.getResources().getDrawable(R.drawable.share_icon_wxf);
				break;
			case "weixin":
				icon = context.getResources().getDrawable(R.drawable.share_icon_wx);
				break;
			case "qq":
				icon = context.getResources().getDrawable(R.drawable.share_icon_qq);
				break;
			case "qq_zone":
				icon = context.getResources().getDrawable(R.drawable.share_icon_qqzone);
				break;
			case "other":
				icon = context.getResources().getDrawable(R.drawable.share_icon_other);
				break;
			}
		}
		return icon;
	}

	class ViewHolder {
		ImageView icon;
		TextView label;
	}

}
