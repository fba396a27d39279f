/*
 * A four-column grid that lets the user reorder channels by dragging. A long press, or in edit
 * mode a move beyond the touch slop, starts a drag: the touched child is enlarged and drawn last,
 * and onTouchEvent moves it by each raw-coordinate delta. updateDragTarget maps the finger to a
 * hovered position, and reorderItems turns that into shift animations over itemOrder. When the
 * last shift ends, the move is written to the ChannelEditAdapter and the selected position is
 * adjusted. On release the dragged view animates into its cell and the adapter is refreshed, while
 * the isDragging, isDropping, isMovingItems and animating flags decide which touch path may run.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.ChannelEditAdapter;

/**
 * 应用拖拽排序的
 */
public class DraggableGridView extends GridView {
    /**
     * Child index that getChildDrawingOrder draws last, so it sits above its neighbours; -1 means
     * the default order.
     */
    private int drawingTopPosition = -1;
    // 动画相关
    private static final long ANIM_DURATION_MS = 300;
    /** 当前操作的view */
    private View dragView = null;

    /**
     * Last raw screen coordinates seen; each move event shifts the dragged view by the difference
     * from these, then overwrites them.
     */
    private float downRawX;
    private float downRawY;

    private boolean isDragging;
    //写入效果与数据后，真正处于drop动画状态
    //在每次drag结束开始进行drop动画，在动画结束后立即置位false，立即响应接下来的操作
    private boolean isDropping;


    public boolean isDropping() {
        return isDropping;
    }

    private static final float DRAG_SCALE = 1.10f;

    /** item原先位置 */
    private int startPosition;
    /** 当前拖拽item的位置，注意并不是真正的位置，实际位置位于itemOrder中 */
    private int targetPosition = -1;
    /** dragitem 的最终position */
    private int dropPosition;
    /** item序列 */
    private int[] itemOrder;
    /** item序列是否处于移动中 */
    private boolean isMovingItems;

    // 编辑模式属性
    // 是否处于编辑模式中
    private boolean editMode;
    private boolean isEditIconAnimating;
    private boolean isToOtherGridAnimating;

    /**
     * Cell pitch (child size plus spacing) measured when a drag starts and used by
     * getCellLocation.
     */
    private int itemWidth;
    private int itemHeight;

    //响应发生变化监听器
    private OnEditStateChangedListener editStateListener;
    private OnDragHappenedListener dragListener;
    /**
     * Integer.MIN_VALUE marks that no edit-mode press is pending; otherwise this holds the local
     * down point used for the slop check.
     */
    private int touchDownX = Integer.MIN_VALUE;
    private int touchDownY = Integer.MIN_VALUE;
    private int touchSlop;
    private Rect touchRect = new Rect();

    public DraggableGridView(Context context) {
        super(context, null);
        initGridView();
    }

    public DraggableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGridView();
    }

    public DraggableGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGridView();
    }

    private void initGridView() {
        setNumColumns(4);
        setHorizontalSpacing(VoiceGuideConstants.HORIZONTAL_SPACING);
        setVerticalSpacing(VoiceGuideConstants.VERTICAL_SPACING);
        setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        // Required for getChildDrawingOrder to be consulted, which keeps the dragged child drawn
        // on top.
        setChildrenDrawingOrderEnabled(true);  //  让自定义顺序生效
        setHapticFeedbackEnabled(false);  //禁止震动反馈
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * 重置 item 的order
     */
    public void resetItemOrder() {
        itemOrder = new int[getCount()];
        for (int i = 0; i < getCount(); i++) {
            itemOrder[i] = i;
        }
    }

    /**
     * 监听Touch事件，按下时记录坐标，非编辑状态下设置item相应监听器
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downRawX = event.getRawX();
            downRawY = event.getRawY();

            if (!editMode) {
                // The long-press listener is installed again on every down event outside edit
                // mode.
                setOnItemClickListener();
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * 设置长按监听，长按进入编辑状态并开始拖拽
     */
    public void setOnItemClickListener() {
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The click event is logged only when the long press is what enters edit mode.
                if (!editMode) {
                    EventMapData event = new EventMapData();
                    event.page_type = "all_channel";
                    event.cli_res_type = "press_edit";
                    Util.clickEvent(event);
                }
                setEditMode(true);
                return startDrag(position);
            }
        });
    }

    /**
     * 设置编辑状态
     *
     * @param flag 是否为编辑状态
     */
    public void setEditMode(boolean flag) {
        if (flag != editMode) {
            editMode = flag;
            if (editStateListener != null) {
                editStateListener.onEditModeChanged(editMode);
            }
        }
        return;
    }

    /**
     * 自定义绘制顺序
     *
     * @param childCount 子项个数
     * @param i          绘制序号
     * @return 制绘实际序号
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // With childCount 5 and drawingTopPosition 1, draw slots 0..4 map to children 0, 2, 3, 4,
        // 1, so child 1 is drawn last. If drawingTopPosition is already the last child, the
        // default order has the same effect.
        if (childCount - 1 > drawingTopPosition
                && drawingTopPosition != -1) {
            if (childCount - 1 == i) {
                return drawingTopPosition;
            }
            if (drawingTopPosition <= i) {
                return i + 1;
            }
            return i;
        }
        return super.getChildDrawingOrder(childCount, i);
    }

    /**
     * 处理拖拽状态及编辑状态下的touch事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Drag path: it runs only while a drag is live and no drop or cross-grid animation is
        // running.
        if (isDragging && !isDropping && !isToOtherGridAnimating && targetPosition != -1) {
            int currentX = (int) event.getX();
            int currentY = (int) event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    animateDragEnd();
                    requestDisallowInterceptTouchEvent(false);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Deltas are taken in raw screen coordinates so they are not affected by the
                    // dragged view's own movement.
                    final float movedX = downRawX - event.getRawX();
                    final float movedY = downRawY - event.getRawY();
                    final float itemX = dragView.getX() - movedX;
                    final float itemY = dragView.getY() - movedY;
                    moveDragView(itemX, itemY);
                    // No new target is chosen while shift animations run, because reorderItems
                    // needs startPosition updated by the last shift.
                    if (!isMovingItems) {
                        updateDragTarget(currentX, currentY);  //更新drag目标位置信息
                    }
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    break;
                default:
                    break;
            }
        } else if (!isDragging && !isDropping && !isToOtherGridAnimating && editMode) {
            int currentX = (int) event.getX();
            int currentY = (int) event.getY();
            if (touchDownX < 0 && touchDownY < 0 && event.getAction() == MotionEvent.ACTION_DOWN) {
                touchDownX = currentX;
                touchDownY = currentY;
            } else if (touchDownX >= 0 && touchDownY >= 0 && MotionEvent.ACTION_MOVE == event.getAction()) {
                // The square is touchSlop wide and centred on the down point; with touchSlop 16 it
                // spans 8 pixels each way.
                touchRect.left = touchDownX - touchSlop / 2;
                touchRect.top = touchDownY - touchSlop / 2;
                touchRect.right = touchDownX + touchSlop / 2;
                touchRect.bottom = touchDownY + touchSlop / 2;
                if (!touchRect.contains(currentX, currentY)) {
                    touchDownX = Integer.MIN_VALUE;
                    touchDownY = Integer.MIN_VALUE;
                    int position = pointToPosition(currentX, currentY);
                    if (position != AdapterView.INVALID_POSITION) {
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        startDrag(position);
                    }
                }
            }
            if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                touchDownX = Integer.MIN_VALUE;
                touchDownY = Integer.MIN_VALUE;
                // resetDragState also reports targetPosition to the drag listener, even when no
                // drag began.
                resetDragState();
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * 拖动开始
     *
     * @param position
     * @return 是否消费该事件
     */
    private boolean startDrag(int position) {
        //防止重复进入拖拽状态
        if (position != INVALID_POSITION && !isDragging) {
            //正常且可编辑状态下才能拖拽
            if (getAdapter().getChannel(position) == null
                    || !getAdapter().getChannel(position).isEditable) {
                return true;
            }
           // The grid is disabled for the whole drag; resetDragState enables it again.
           setEnabled(false);
            resetItemOrder();
            // The adapter position is used as a child index; onMeasure gives the grid its full
            // content height, which is what lets every item exist as a child here.
            dragView = getChildAt(position);

            startPosition = position;
            targetPosition = position;
            dropPosition = position;
            drawingTopPosition = position;
            isDragging = true;
            //确定item每个格子宽度
            itemWidth = dragView.getWidth() + VoiceGuideConstants.HORIZONTAL_SPACING;
            itemHeight = dragView.getHeight()+ VoiceGuideConstants.VERTICAL_SPACING;
            dragView.animate().scaleX(DRAG_SCALE).scaleY(DRAG_SCALE).setDuration(ANIM_DURATION_MS).start();
            invalidate();
            // Stops parent views from intercepting the following move events while dragging.
            requestDisallowInterceptTouchEvent(true);
        } else {
            return false;
        }
        return true;
    }

    /**
     * 拖动item更新动画
     *
     * @param posx
     * @param posy
     */
    private void moveDragView(float posx, float posy) {
        if (dragView != null) {
            dragView.setX(posx);
            dragView.setY(posy);
            // Below API 18 the grid is invalidated by hand when the dragged view nears the top or
            // bottom edge.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                if (dragView.getY() >= (getBottom() - dragView.getHeight())
                        || dragView.getY() <= (getTop() + dragView.getHeight())) {
                    invalidate();
                }
            }
        }
    }

    /**
     * 位置回弹动画
     */
    private void animateDragEnd() {
        // Animates the dragged view from its current place and scale to the cell of dropPosition
        // at scale 1, over 400 ms.
        if (dragView != null && dropPosition != INVALID_POSITION) {
            //定义最终位置与动画方式
            final int endLocation[] = new int[2];
            getCellLocation(endLocation, dropPosition);
            final float startX = dragView.getX();
            final float startY = dragView.getY();
            final float startScaleX = dragView.getScaleX();
            final float startScaleY = dragView.getScaleY();

            ValueAnimator dropAnimator = ValueAnimator.ofFloat(0, 1.0f);
            dropAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float fraction = (float) valueAnimator.getAnimatedValue();
                    // Values above 0.99 are snapped to 1 so that the view stops exactly on the
                    // cell.
                    if (fraction > 0.99f) {
                        fraction = 1.0f;
                    }
                    float posY = startY + fraction * (endLocation[1] - startY);
                    dragView.setX(startX + fraction * (endLocation[0] - startX));
                    dragView.setY(posY);
                    dragView.setScaleX(startScaleX + fraction * (1 - startScaleX));
                    dragView.setScaleY(startScaleY + fraction * (1 - startScaleY));
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                        if (posY >= (getBottom() - dragView.getHeight())
                                || posY <= (getTop() + dragView.getHeight())) {
                            invalidate();
                        }
                    }
                }
            });

            dropAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // Flipping the flags at start makes onTouchEvent ignore both of its paths
                    // until the drop finishes.
                    isDropping = true;
                    isDragging = false;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Rebinding the children from the reordered adapter data happens only after
                    // the drop animation ends.
                    getAdapter().notifyDataSetChanged();
                    resetDragState();
                }
            });

            dropAnimator.setDuration(ANIM_DURATION_MS + 100);
            dropAnimator.start();
        }
    }

    /**
     * 收尾阶段 重置状态
     */
    private void resetDragState() {
        isDragging = false;
        isDropping = false;
        setEnabled(true);
        if (dragListener!=null){
            dragListener.onDragPositionChanged(targetPosition);
        }
    }

    /**
     * 重写pointToPosition
     *
     * @param x 横坐标
     * @param y 纵坐标
     * @return 坐标所在的子项序号
     */
    @Override
    public int pointToPosition(int x, int y) {
        // Hit-tests the children's bounds (edges inclusive) and returns a child index, not an
        // adapter position.
        int position = INVALID_POSITION;
        int count = getChildCount();
        if (count <= 0) {
            return position;
        }
        View child;
        int l, r, t, b;
        // 主要判断是否 坐标在某一个view内
        for (int i = 0; i < count; i++) {
            child = getChildAt(i);
            l = child.getLeft();
            r = child.getRight();
            t = child.getTop();
            b = child.getBottom();
            if ((x < l || x > r || y < t || y > b)) {
                continue;
            } else {
                return i;
            }
        }
        //拖拽时，落在最后一项之后的空白区域视为最后一项
        View lastChild = getChildAt(count - 1);
        if (count == getChildCount()) {
            // While dragging, a point below the last child, or to the right of it lower than its
            // top, maps to the last index, so dropping into the trailing blank area targets the
            // end.
            if ((y > lastChild.getBottom() || (y > lastChild.getTop() && x > lastChild.getRight())) && isDragging) {
                position = count - 1;
            }
        }
        return position;
    }

    /**
     * 判断是否处于某操作动画中
     */
    public boolean isBusy() {
        // True while any drag, drop, shift, icon or cross-grid animation is running.
        return isDragging || isDropping|| isMovingItems || isEditIconAnimating||isToOtherGridAnimating;
    }

    /**
     * 设置绘制顺序
     *
     * @param position
     */
    public void setDrawingTopPosition(int position) {
        this.drawingTopPosition = position;
    }

    /**
     * 获得某个位置的xy数据
     *
     * @param coords 点对应的xy
     * @param index  对应的postion
     */
    private void getCellLocation(int coords[], int index) {
        if (index != INVALID_POSITION) {
            // Assumes the four columns set in initGridView; index 6 with a pitch of 100 by 120
            // gives (200, 120), relative to the grid.
            coords[0] = (index % 4) * itemWidth;
            coords[1] = (index / 4) * itemHeight;
        }
    }

    @Override
    public ChannelEditAdapter getAdapter() {
        return (ChannelEditAdapter) super.getAdapter();
    }

    /**
     * 保证高度能够全展开
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with a huge size makes the grid measure its full content height instead of
        // scrolling; the value is shifted right by 2 because MeasureSpec keeps the mode in the top
        // two bits.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    /**
     * 更新动画，最重要的部分 ！！！
     *
     * @param currentX 当前位置xy
     * @param currentY
     */
    public void updateDragTarget(final int currentX, final int currentY) {
        int position = pointToPosition(currentX, currentY);
        if (position != INVALID_POSITION && position != targetPosition) {
            // Hovering over a non-editable channel leaves the target unchanged.
            if (!getAdapter().getChannel(position).isEditable) {       // 如果拖动到不允许编辑的位置，则返回
                return;
            }
            dropPosition = position;
            // Each reorder starts from the slot where the previous shift sequence ended.
            targetPosition = startPosition;
            if (dropPosition != targetPosition) {
                reorderItems();
            }
        }
    }

    /**
     * 真正的重新排序
     */
    private void reorderItems() {
        // The listener hears onDragStateChanged(true) on every reorder, not once per drag.
        if (dragListener!=null){
            dragListener.onDragStateChanged(true);
        }
        //重新排序开始
        int temp = itemOrder[targetPosition];
        if (targetPosition < dropPosition) {
            for (int i = targetPosition + 1; i <= dropPosition; i++) {
                itemOrder[i - 1] = itemOrder[i];
                // The view is looked up before index i is overwritten on the next pass, so it is
                // the one originally in that slot.
                animateItemShift(i);
            }
        } else if (targetPosition > dropPosition) {
            for (int i = targetPosition - 1; i >= dropPosition; i--) {
                itemOrder[i + 1] = itemOrder[i];
                animateItemShift(i);
            }
        }
        //重新排序结束
        itemOrder[dropPosition] = temp;
    }

    /**
     * 移动单个item的动画
     * 到达最后一项的位置时，发起数据变更写入
     */
    public void animateItemShift(int index) {
        // Moves the view in slot index one cell toward targetPosition: back one cell when dragging
        // forward, forward one cell when dragging back.
        final int coords[] = new int[2];
        if (targetPosition < dropPosition) {
            getCellLocation(coords, index - 1);
        } else {
            getCellLocation(coords, index + 1);
        }
        View moveView = getChildAt(itemOrder[index]);
        // In both loop directions the entry at dropPosition is shifted last, so only its end
        // callback commits the move.
        final boolean needMoveDrag = index == dropPosition;
        AnimatorListenerAdapter dropListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                isMovingItems = true;
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                //重写动画监听器，把cancel动画也转化成end动画
                onAnimationEnd(animation);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                if (needMoveDrag) {
                    if (startPosition!= dropPosition && startPosition >= 0 && dropPosition >= 0){
                        onItemMoved(startPosition, dropPosition);
                        // onItemMoved runs before moveChannel so that it reads the selected
                        // position from before the move.
                        getAdapter().moveChannel(startPosition, dropPosition);
                    }
                    startPosition = dropPosition;
                    targetPosition = dropPosition;
                    isMovingItems = false;
                }
            }
        };
        moveView.animate().x(coords[0]).y(coords[1]).setDuration(ANIM_DURATION_MS + 100)
                .setInterpolator(new AccelerateDecelerateInterpolator()).setListener(dropListener).start();
    }

    /**
     * item 序列改变完成后触发，同步更新选中位置
     *
     * @param from　初始位置
     * @param to　　最终位置
     */
    public void onItemMoved(int from, int to) {
        //判断执行该动作时正在选中的item位置
        int tempSelected = this.getAdapter().getSelectedPosition();
        // With 2 selected, moving 5 to 1 shifts the selection to 3, and moving 0 to 4 shifts it to
        // 1.
        if (from == tempSelected) {          //拖动的就是选中项
            //更改选中位置为相同位置
            this.getAdapter().setSelectedPosition(to);
        } else if (from > tempSelected && to <= tempSelected) {   //从选中位置后面拖到选中位置或其前面，导致选中位后移
            //更改选中位置为往后顺延一位
            this.getAdapter().setSelectedPosition(tempSelected + 1);
        } else if (from < tempSelected && to >= tempSelected) {     //同理
            this.getAdapter().setSelectedPosition(tempSelected - 1);
        }
    }

    public void setIsToOtherGridAnimating(boolean isAnimating) {
        this.isToOtherGridAnimating = isAnimating;
    }

    /**
     * 更改点击时icon状态
     */
    public void updateEditIcons() {
        // Ignored while a previous toggle is animating, so fast repeated taps do not stack
        // animations.
        if (isEditIconAnimating) {                                      //连续点击
            return;
        }
        // Iterates adapter positions but reads children by the same index, relying on every item
        // being laid out.
        for (int i = 0; i < getCount(); i++) {
            if (getAdapter().getChannel(i) == null) {
                continue;
            }
            ObjectAnimator objectAnimator = null;
            final View childView = getChildAt(i);
            // Non-editable channels fade their text background out on entering edit mode and back
            // in on leaving; each fade clears isEditIconAnimating when it ends.
            if (!getAdapter().getChannel(i).isEditable) {
                Drawable tvChannelBg = childView.findViewById(R.id.tv_channel).getBackground();
                if (editMode) {         // 进入编辑状态
                    objectAnimator = ObjectAnimator.ofInt(tvChannelBg, "Alpha", 255, 0);//执行objectAnimator
                } else if (!editMode) { // 取消编辑状态
                    objectAnimator = ObjectAnimator.ofInt(tvChannelBg, "Alpha", 0, 255);
                }
                objectAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        isEditIconAnimating = true;
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        isEditIconAnimating = false;
                    }
                });
                objectAnimator.setDuration(ANIM_DURATION_MS);
                objectAnimator.start();
            }

            // Editable channels scale and fade their editing icon in or out over 300 ms. The first
            // item's start sets the busy flag, the last item's end clears it, and visibility is
            // settled at the end.
            if (getAdapter().getChannel(i).isEditable) {
                final ImageView finalIvEditing = (ImageView) childView.findViewById(R.id.iv_editing);
                final int j = i;
                AnimatorListenerAdapter imageViewAnimatorListener = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // 按编辑状态设置显示或隐藏，最后一项结束时置位false
                        finalIvEditing.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
                        if (j == getCount() - 1) {
                            isEditIconAnimating = false;
                        }
                    }
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        //第一项开始时置位true
                        if (j == 0) {
                            isEditIconAnimating = true;
                        }
                    }
                };
                ValueAnimator scaleAnimator = ValueAnimator.ofFloat(0, 1.0f);
                scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float fraction = (float) valueAnimator.getAnimatedValue();
                        if (editMode) {         // 进入编辑状态
                            finalIvEditing.setVisibility(View.VISIBLE);
                            finalIvEditing.setScaleX(fraction);
                            finalIvEditing.setScaleY(fraction);
                            finalIvEditing.setAlpha(fraction);
                        } else if (!editMode) { // 取消编辑状态
                            finalIvEditing.setScaleX(1 - fraction);
                            finalIvEditing.setScaleY(1 - fraction);
                            finalIvEditing.setAlpha(1 - fraction);
                        }
                    }
                });
                scaleAnimator.addListener(imageViewAnimatorListener);
                scaleAnimator.setDuration(ANIM_DURATION_MS);
                scaleAnimator.setInterpolator(new AccelerateInterpolator());
                scaleAnimator.start();
            }
        }

    }

    //true is editstatus
    public boolean isEditMode() {
        return editMode;
    }

    public void setOnEditStateChangedListener(OnEditStateChangedListener listener) {
        this.editStateListener = listener;
    }

    public interface OnEditStateChangedListener {
        //编辑状态改变
        void onEditModeChanged(boolean editing);
    }

    //监听器
    public interface OnDragHappenedListener{
        /**
         * onDragStateChanged fires on each reorder; onDragPositionChanged receives targetPosition
         * whenever the drag state is reset.
         */
        void onDragStateChanged(boolean isDragging);
        void onDragPositionChanged(int postion);
    }

    public void setOnDragHappenedListener(OnDragHappenedListener listener){
        this.dragListener = listener;
    }


}
