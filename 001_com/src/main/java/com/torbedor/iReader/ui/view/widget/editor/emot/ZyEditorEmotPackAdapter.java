/*
 * RecyclerView adapter for the horizontal pack bar. Each cell is built in code as a RelativeLayout
 * holding a centered icon and a buy tag that starts hidden. bindItem sets the icon, shows the tag
 * when ZyEditorHelper.isNeedBuy says so, and colors the selected cell. Clicks go through this
 * adapter's onClick, which reads the position stored in the cell's tag, moves the selection and
 * forwards to PackClickListener. The pack list is held by reference, so markPackOwned and
 * updatePackOwnership change the caller's EmotPackInfo objects in place and redraw only the
 * matching rows.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

import java.util.List;

/** 分类列表适配器 */
public class ZyEditorEmotPackAdapter extends RecyclerView.Adapter<ZyEditorEmotPackAdapter.PackViewHolder>
	implements View.OnClickListener {
	public interface PackClickListener {
		void onPackClick(View v, int position);
	}
	
	/**
	 * The holder depends on the child order set in createItemHolder: child 0 is the icon and child
	 * 1 is the buy tag.
	 */
	public class PackViewHolder extends RecyclerView.ViewHolder {
		public ViewGroup itemLayout;
		public ImageView iconView;
		public ImageView tagView;
		public PackViewHolder(View itemView) {
			super(itemView);
			itemLayout = (ViewGroup)itemView;
			iconView = (ImageView)itemLayout.getChildAt(0);
			tagView = (ImageView)itemLayout.getChildAt(1);
		}
	}

	private Context mContext;
	private List<EmotPackInfo> 	mPacks;			//数据
	private int 				mItemWidth;		//item宽
	private int 				mNormalColor;	// 未选中颜色
	private int 				mSelectedColor;	// 选中颜色
	/**
	 * Starts at 0, so the first pack shows as selected until selectPack moves it.
	 */
	private int					mSelectIndex;	// 当前选中表情包下标
	private int 				mIconSize;		// 图标尺寸
	private Bitmap				mBuyTag;		// 购买标签
	private int					mTagTop;		// 购买标签Top
	private int 				mTagLeft;		// 购买标签Left
	private PackClickListener 	mListener;		// 分类条点击监听

	ZyEditorEmotPackAdapter(Context context, List<EmotPackInfo> lstEmot) {
		mContext = context;
		mPacks = lstEmot;
		mItemWidth = Util.dipToPixelRounded(mContext, 60);
		mNormalColor = APP.getResources().getColor(R.color.windowBackground);
		mSelectedColor = APP.getResources().getColor(R.color.colorPrimary);
		mIconSize = Util.dipToPixelRounded(mContext, 23);
		mBuyTag = VolleyLoader.getInstance().get(mContext, R.drawable.zyeditor_pack_buytag);
		mTagTop = Util.dipToPixelRounded(mContext, 1);
		// A negative left margin pulls the tag back over the icon's right edge.
		mTagLeft = -Util.dipToPixelRounded(mContext, 8);
	}

	/**
	 * Sets own to 1 on the first pack with the given id only. Unknown ids change nothing.
	 */
	public void markPackOwned(int packId) {
		if (mPacks == null || mPacks.size() <= 0) {
			return;
		}

		int size = mPacks.size();
		for (int i = 0; i < size; i++) {
			if (mPacks.get(i).id == packId) {
				mPacks.get(i).own = 1;
				notifyItemChanged(i);
				break;
			}
		}
	}

	/**
	 * For each incoming pack, the first local pack with the same id takes its own value and is
	 * redrawn. Incoming ids with no local match are ignored, and the cost is incoming count times
	 * local count.
	 */
	public void updatePackOwnership(List<EmotPackInfo> packs) {
		if (mPacks == null || mPacks.size() <= 0 || packs == null || packs.size() <= 0) {
	        // No data
            return;
        }

		for (EmotPackInfo pack : packs) {
            int size = mPacks.size();
            for (int i = 0; i < size; i++) {
                if (mPacks.get(i).id == pack.id) {
                    mPacks.get(i).own = pack.own;
                    notifyItemChanged(i);
                    break;
                }
            }
        }
	}
	
	/**
	 * 选择表情包
	 * @param index 表情包下标
	 * @return 是否变更选中表情包
	 */
	public boolean selectPack(int index) {
		boolean changed = false;
		// Returns false when the index is already selected, which lets callers skip reporting and
		// scrolling. Both the old and the new cell are redrawn so their backgrounds swap.
		if(mSelectIndex != index) {
			notifyItemChanged(mSelectIndex); // 重绘旧选中
			mSelectIndex = index;
			notifyItemChanged(mSelectIndex); // 重绘新选中
			changed = true;
		}
		return changed;
	}

	public void setOnPackClickListener(PackClickListener listener) {
		mListener = listener;
	}
	
	public PackViewHolder createItemHolder(ViewGroup parent, int viewType){
		RelativeLayout layout = new RelativeLayout(mContext);
		layout.setId(R.id.zyeditor_emot_pack_item_layout);
		layout.setLayoutParams(new ViewGroup.LayoutParams(mItemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setOnClickListener(this);
		
		ImageView imgPack = new ImageView(mContext);
		imgPack.setId(R.id.zyeditor_emot_pack_item_img);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mIconSize, mIconSize);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.CENTER_IN_PARENT);
		imgPack.setLayoutParams(lp);
		layout.addView(imgPack);
		
		ImageView imgBuy = new ImageView(mContext);
		imgPack.setId(R.id.zyeditor_emot_pack_item_tag);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_TOP);
		lp2.topMargin = mTagTop;
		lp2.addRule(RelativeLayout.RIGHT_OF, imgPack.getId());
		lp2.leftMargin = mTagLeft;
		imgBuy.setLayoutParams(lp2);
		imgBuy.setImageBitmap(mBuyTag);
		// Hidden here; bindItem makes it visible per pack.
		imgBuy.setVisibility(View.GONE);
		layout.addView(imgBuy);
		return new PackViewHolder(layout);
	}

	public void bindItem(PackViewHolder holder, final int position){
		// 设置图标
		ZyEditorHelper.setBitmap(holder.iconView, false, mPacks.get(position).id, mPacks.get(position).icon);
		if(ZyEditorHelper.isNeedBuy(mPacks.get(position))) {
			holder.tagView.setVisibility(View.VISIBLE);
		} else {
			holder.tagView.setVisibility(View.GONE);
		}

		// The position is stored as the tag so that the single shared click listener knows which
		// row was tapped.
		holder.itemLayout.setTag(position);

		// 当前分类选中效果
		if (mSelectIndex == position){
			holder.itemLayout.setBackgroundColor(mSelectedColor);
		} else {
			holder.itemLayout.setBackgroundColor(mNormalColor);
		}
	}

	@Override
	public PackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(PackViewHolder holder, int position) {
		bindItem(holder, position);
	}

	@Override
	public int getItemCount() {
		return mPacks == null ? 0 : mPacks.size();
	}

	@Override
	public void onClick(View v){
		// The id and Integer checks limit handling to pack cells built by createItemHolder.
		if (v.getId() == R.id.zyeditor_emot_pack_item_layout && v.getTag() != null && v.getTag() instanceof Integer) {
			int position = (Integer)v.getTag();
			selectPack(position);
			if (mListener != null) {
				mListener.onPackClick(v, position);
			}
		}
	}

	public List<EmotPackInfo> getPacks() {
		return mPacks;
	}
}
