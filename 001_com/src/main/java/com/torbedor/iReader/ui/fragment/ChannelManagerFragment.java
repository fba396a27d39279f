/*
 * Runs a full-screen channel editor with two grids: the user's own channels and the remaining
 * channels. The user can move channels between the grids, reorder them by dragging, or pick one to
 * open. onCreateView pulls the lists from the ChannelManager singleton through initAdapters. Taps
 * go through onItemClick to moveChannelToMy or moveChannelToMore, which compute target coordinates
 * and start a 400 ms animation; the adapters change only when that animation ends. The animating
 * flag and the draggable grid's busy state together block taps, edit toggles and closing while a
 * move is running. Closing reports the list, the selected index and the change flag to the
 * listener, then saves through saveChannels and finishes.
 */
package com.torbedor.iReader.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.bookLibrary.model.ChannelData;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.ChannelEditAdapter;
import com.torbedor.iReader.ui.adapter.ChannelGridAdapter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChannelManagerPresenter;
import com.torbedor.iReader.ui.view.booklibrary.DraggableGridView;
import com.torbedor.iReader.ui.view.booklibrary.MoreChannelGridView;
import com.torbedor.iReader.ui.view.booklibrary.VoiceGuideConstants;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * One onItemClick serves both grids and tells them apart by the parent view's id. The presenter is
 * attached only when the fragment is built through createInstance or newInstance.
 */
public class ChannelManagerFragment extends BaseFragment<ChannelManagerPresenter> implements AdapterView.OnItemClickListener {

    private ScrollView scrollView;
    private ViewGroup userChannelContainer;
    private ViewGroup moreChannelContainer;
    private TextView editButton;
    private TextView operationButton;
    private DraggableGridView myChannelGrid;
    private MoreChannelGridView moreChannelGrid;
    private ChannelEditAdapter myChannelAdapter;
    private ChannelGridAdapter moreChannelAdapter;

    /**
     * These are the same list references the adapters are built from in initAdapters. saveChannels
     * and closeChannelManager read them later, so they must not be reassigned after initAdapters.
     */
    private ArrayList<Channel> myChannels;
    private ArrayList<Channel> moreChannels;
    /**
     * Read only in saveChannels, where it is serialized and intersected with moreChannels.
     */
    private ArrayList<Channel> activityChannels;
    private String channelCategory;
    /**
     * Set to true by every move between grids and replaced by each drag-state report. When true at
     * save time, it clears ChannelManager.hasPreferKey.
     */
    private boolean channelsChanged;

    private ChannelChangeListener closeListener;

    /**
     * Channel list passed in by the caller. It is compared with the current user list so the
     * selected index can be found again by id.
     */
    private ArrayList<Channel> originalChannels;
    /**
     * Set only on API 16 and above. It puts the more-channel container on a hardware layer while
     * it slides up after a channel is added to it.
     */
    private boolean hardwareLayerEnabled;
    /**
     * Set when a move animation starts and cleared 20 ms after the first redraw that follows the
     * adapter update. While true, isInteractionLocked rejects clicks, edit toggles and closing.
     */
    private boolean animating;
    private boolean isLoading;
    /**
     * Index of the selected channel in the caller's list. initAdapters remaps it to the matching
     * index in the current user list.
     */
    private int selectedPosition;
    private View rootView;

    private int lastPosition;

    /**
     * Argument keys read in onCreateView: the selected index and a parcelable list of the caller's
     * channels.
     */
    public static final String KEY_CURR_SELECTED     = "currSelected";
    public static final String KEY_ORIGINAL_CHANNELS = "original_channels";
    
    public interface ChannelChangeListener {
        
        /**
         * Called from closeChannelManager before the channels are saved. The list passed is the
         * live user list, and the flag comes from the adapter's change state.
         */
        void onClose(ArrayList<Channel> channels, int curSelectedPos, boolean channelsChanged);
    }

    /**
     * The bundle may carry KEY_CURR_SELECTED and KEY_ORIGINAL_CHANNELS. Both are read in
     * onCreateView, not here.
     */
    public static ChannelManagerFragment newInstance(Bundle bundle) {
        ChannelManagerFragment fragment = createInstance();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static ChannelManagerFragment createInstance() {
        ChannelManagerFragment fragment = new ChannelManagerFragment();
        // The presenter is built with the fragment itself, so the two reference each other from
        // creation on.
        ChannelManagerPresenter presenter = new ChannelManagerPresenter(fragment);
        fragment.setPresenter(presenter);
        return fragment;
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.channel_manager);
        mToolbar.setNavigationIcon(R.drawable.booklibrary_channel_manager_close_icon_selector);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Without arguments, selectedPosition stays 0 and originalChannels stays null, so
        // initAdapters skips the remapping step.
        Bundle bundle = getArguments();
        if (bundle != null) {
            selectedPosition = bundle.getInt(KEY_CURR_SELECTED, 0);
            originalChannels = bundle.getParcelableArrayList(KEY_ORIGINAL_CHANNELS);
        }

        rootView = inflater.inflate(R.layout.booklibrary_window_channel_manager, null, true);

        scrollView = (ScrollView) rootView.findViewById(R.id.sv_channel_manager);
        userChannelContainer = (ViewGroup) rootView.findViewById(R.id.rl_user_channel_grid);
        moreChannelContainer = (ViewGroup) rootView.findViewById(R.id.rl_more_channel_grid);
        editButton = (TextView) rootView.findViewById(R.id.tv_edit);
        operationButton = (TextView) rootView.findViewById(R.id.tv_channel_operation);
        myChannelGrid = (DraggableGridView) rootView.findViewById(R.id.grid_my_channel);
        moreChannelGrid = (MoreChannelGridView) rootView.findViewById(R.id.grid_add_channel);

        // Turns off split touch events so a second finger cannot start a parallel drag or click
        // while one is in progress.
        myChannelGrid.setMotionEventSplittingEnabled(false);
        myChannelGrid.setMotionEventSplittingEnabled(false);

        // Order matters: the views must be found first, and the adapters must exist before
        // bindListeners, because the listeners read them.
        initAdapters();
        bindListeners();

        // Posted so it runs after the first layout, when the user grid's height is known. It
        // places the more-channel container directly below the user container by setting its top
        // margin to that height.
        rootView.post(new Runnable() {

            @Override
            public void run() {
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) moreChannelContainer.getLayoutParams();
                rlp.topMargin = userChannelContainer.getHeight();

                moreChannelContainer.setLayoutParams(rlp);
            }
        });

        return rootView;
    }

    @Override
    public boolean needsetFitsSystemWindows() {
        return false;
    }

    @Override
    public boolean isTranslucentStatus() {
        return true;
    }

    @Override
    protected boolean enableGesture() {
        return false;
    }

    private void initAdapters() {
        // The three lists come from one shared map under fixed keys. Any of them can be null if
        // the map lacks the key; myChannels is checked for null below and in saveChannels.
        myChannels = ChannelManager.getInstance().getChannelMap().get("channel_my");
        moreChannels = ChannelManager.getInstance().getChannelMap().get("channel_more");
        activityChannels = ChannelManager
                .getInstance().getChannelMap().get("channel_activity");
        channelCategory = ChannelManager.getInstance().getChannelIds();

        myChannelAdapter = new ChannelEditAdapter(myChannels);
        moreChannelAdapter = new ChannelGridAdapter(moreChannels);
        myChannelGrid.setAdapter(myChannelAdapter);
        moreChannelGrid.setAdapter(moreChannelAdapter);

        // Runs only when the caller's list differs from the current one by equals. It marks the
        // adapter changed and finds the previously selected id in the new list. Example: the
        // original list is [A,B,C] with C selected (2), and the current list is [A,C]. The loop
        // finds C at index 1. If the id is empty or not found, the selection falls back to 0.
        if ((originalChannels != null) && (!originalChannels.equals(myChannels))) {
            myChannelAdapter.setChanged(true);
            // The id is read before selectedPosition is reset to 0, because it is looked up with
            // the old index.
            String selectedId = originalChannels.get(selectedPosition).id;
            int channelCount = (myChannels == null) ? 0 : myChannels.size();
            selectedPosition = 0;
            if (!TextUtils.isEmpty(selectedId)) {
                for (int i = 0; i < channelCount; i++) {
                    String channelId = myChannels.get(i).id;
                    if (selectedId.equals(channelId)) {
                        selectedPosition = i;
                        break;
                    }
                }
            }
        }
        // Runs in every case, so the adapter always starts with the highlight on the argument
        // index or the remapped one.
        myChannelAdapter.setSelectedPosition(selectedPosition);
        myChannelAdapter.notifyDataSetChanged();
    }

    @Override
    public void onNavigationClick(View v) {
        closeChannelManager();
    }

    private void bindListeners() {
        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The grid's edit-state listener, not this handler, updates the button labels
                // after the toggle.
                if (!isInteractionLocked()) {
                    final boolean isInDeleteMode = myChannelGrid.isEditMode();
                    // The event name comes from the mode before toggling: "channel-done" when
                    // leaving edit mode, "channel-edit" when entering it.
                    BEvent.event(isInDeleteMode ? "channel-done" : "channel-edit");
                    myChannelGrid.setEditMode(!isInDeleteMode);
                }
                // The edit click is reported on every tap, including taps ignored because
                // interaction is locked.
                EventMapData data = new EventMapData();
                data.page_type = "all_channel";
                data.cli_res_type = "edit";
                Util.clickEvent(data);
            }
        });
        
        // Keeps the button labels, the adapter and the edit icons in step with the grid, whether
        // the change came from the edit button, onBackPress or the grid itself.
        myChannelGrid.setOnEditStateChangedListener(new DraggableGridView.OnEditStateChangedListener() {
            
            @Override
            public void onEditModeChanged(final boolean editMode) {
                setEditMode(editMode);
            }
        });
        
        myChannelGrid.setOnDragHappenedListener(new DraggableGridView.OnDragHappenedListener() {
            
            @Override
            public void onDragStateChanged(final boolean dragHappened) {
                // Assigns instead of combining, so the flag reflects only the latest drag report,
                // even if a move set it earlier.
                channelsChanged = dragHappened;
            }

            @Override
            public void onDragPositionChanged(int position) {
                // 上报拖动频道事件
                try {
                    EventMapData data = new EventMapData();
                    data.page_type = "all_channel";
                    data.cli_res_type = "move";
                    data.cli_res_name = myChannelAdapter.getChannel(position).name;
                    Util.clickEvent(data);
                } catch (Throwable ex) {
                }
            }
        });
        
        myChannelGrid.setOnItemClickListener(this);
        moreChannelGrid.setOnItemClickListener(this);
                
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            hardwareLayerEnabled = true;
        }
    }

    /**
     * Applies one edit-mode value to both labels, the adapter and the grid's edit icons, so they
     * cannot disagree.
     */
    private void setEditMode(boolean editMode) {
        editButton.setText(editMode ? getResources()
                .getString(R.string.channel_editing_finish) : getResources()
                .getString(R.string.channel_editing));
        operationButton.setText(editMode ? getResources()
                .getString(R.string.channel_drag_order) : getResources()
                .getString(R.string.channel_change));
        myChannelAdapter.setEditMode(editMode);
        myChannelGrid.updateEditIcons();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Drops taps that come within 100 ms of the previous one, and any tap while an animation
        // or drag is active.
        if (Util.inQuickClick(100L) || isInteractionLocked()) {
            return;
        }

        switch (parent.getId()) {
        case R.id.grid_add_channel:
            // The move only starts an animation; the adapters change when it ends. So
            // moreChannelAdapter.getChannel(position) below still returns the tapped channel.
            moveChannelToMy(parent, view, position);
            try {
                EventMapData data = new EventMapData();
                data.page_type = "all_channel";
                data.cli_res_type = "freq";
                data.cli_res_name = moreChannelAdapter.getChannel(position).name;
                data.block_type = "tab";
                data.block_name = "添加更多频道";
                Util.clickEvent(data);
            } catch (Throwable ex) {
            }
            break;
        case R.id.grid_my_channel:
            // A tap selects and closes when the grid is not in edit mode, or when the tapped
            // channel is not editable. Only editable channels in edit mode are moved to the more
            // grid.
            if (!myChannelGrid.isEditMode() || !myChannelAdapter.getChannel(position).isEditable) {
                try {
                    EventMapData data = new EventMapData();
                    data.page_type = "all_channel";
                    data.cli_res_type = "freq";
                    data.cli_res_name = myChannelAdapter.getChannel(position).name;
                    data.block_type = "tab";
                    data.block_name = "切换频道";
                    Util.clickEvent(data);
                } catch (Throwable ex) {
                }
                
                // Stored on the adapter because closeChannelManager reports the adapter's selected
                // position.
                myChannelAdapter.setSelectedPosition(position);
                closeChannelManager();
                return;
            }

            moveChannelToMore(parent, view, position);
            break;
        default:
            break;
        }
    }

    /**
     * Reached only from a tap on an editable user channel in edit mode. The tapped view itself is
     * animated across; the adapters swap the channel afterwards.
     */
    private void moveChannelToMore(AdapterView<?> parent, View view, int position) {
        if (isInteractionLocked()) {
            return;
        }

        channelsChanged = true;
        final Channel channel = (Channel) parent.getAdapter().getItem(position);

        // Restyles the moving view as a plain more-channel item, with no edit badge and the
        // primary text color, before it travels.
        view.findViewById(R.id.iv_editing).setVisibility(View.INVISIBLE);

        final TextView nameTextView = (TextView) view.findViewById(R.id.tv_channel);
        nameTextView.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));

        myChannelGrid.setDrawingTopPosition(position);
        myChannelGrid.invalidate();

        // Both locations are in window coordinates, so their difference is the translation that
        // carries the view from its cell to the free slot in the other grid.
        final int[] startLocation = new int[2];
        final int[] endLocation = new int[2];
        view.getLocationInWindow(startLocation);

        calcEndLocation(moreChannelGrid, endLocation);
        // Computed before the animation starts, while the user grid's count still includes the
        // channel being removed.
        final int rowTranslation = calcRowTranslation(true);
        animateChannelMove(myChannelGrid, view, position, channel, startLocation, endLocation,
                rowTranslation, true);
        animateMoreContainer(rowTranslation, true);
    }

    private void moveChannelToMy(AdapterView<?> parent, View view, int position) {
        if (isInteractionLocked()) {
            return;
        }

        channelsChanged = true;
        final Channel channel = (Channel) parent.getAdapter().getItem(position);

        // The edit badge matches the user grid's current mode, so the arriving item looks like its
        // new neighbours.
        if (myChannelGrid.isEditMode()) {
            view.findViewById(R.id.iv_editing).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.iv_editing).setVisibility(View.INVISIBLE);
        }

        // Clears the tag marker on the moving view.
        view.findViewById(R.id.iv_tag).setVisibility(View.INVISIBLE); // 取消标记

        final int[] startLocation = new int[2];
        final int[] endLocation = new int[2];
        view.getLocationInWindow(startLocation);

        calcEndLocation(myChannelGrid, endLocation);
        // Computed while the user grid's count does not yet include the incoming channel.
        final int rowTranslation = calcRowTranslation(false);
        animateChannelMove(moreChannelGrid, view, position, channel, startLocation, endLocation,
                rowTranslation, false);
        animateMoreContainer(rowTranslation, false);
    }

    /**
     * Animates the tapped view into the target slot while the later items in its source grid slide
     * back one cell, all in a single AnimatorSet. Only when the whole set ends are the adapters
     * updated. The channel is removed at its old position and added to the other adapter, and both
     * grids are redrawn.
     */
    private void animateChannelMove(final GridView gridView, final View moveView, final int position, final Channel channel, int[] location, int[] endLocation, int translate,
            final boolean addToMoreChannel) {
        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                myChannelGrid.setIsToOtherGridAnimating(true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Posted to the handler so the adapter changes run after the animation callback
                // returns, not during it.
                getHandler().post(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (addToMoreChannel) {
                            myChannelAdapter.removeChannel(position);
                            moreChannelAdapter.addChannel(channel);
                        } else {
                            moreChannelAdapter.removeChannel(position);
                            myChannelAdapter.addChannel(channel);
                        }

                        myChannelAdapter.notifyDataSetChanged();
                        moreChannelAdapter.notifyDataSetChanged();

                        // Cleared before the redraw so the user grid leaves its cross-grid
                        // animation state when the rebuilt grids draw.
                        myChannelGrid.setIsToOtherGridAnimating(false);
                        final ViewTreeObserver observer = myChannelGrid.getViewTreeObserver();
                        // The listener removes itself, so it runs once, on the first draw after
                        // the data change. animating is cleared 20 ms later, which keeps clicks
                        // locked until the rebuilt grids have been drawn.
                        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                            @Override
                            public boolean onPreDraw() {
                                observer.removeOnPreDrawListener(this);
                                getHandler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        animating = false;
                                    }
                                }, 20);
                                return true;
                            }
                        });
                    }
                });

            }
        };
        // Starts from the view's current translation, so a view already offset still ends at the
        // target slot.
        float curTranslationX = moveView.getTranslationX();
        float curTranslationY = moveView.getTranslationY();
        float toXDelta = endLocation[0] - location[0];
        float toYDelta = endLocation[1] - location[1];
        // The row translation is the distance the more-channel container moves. Moving into the
        // more grid, the target moves with the container, so the offset is added: for example, a
        // -120 px shift reduces toYDelta by 120. Moving into the user grid, the moving view sits
        // inside that container, so the offset is subtracted to cancel the container's own
        // movement.
        if (addToMoreChannel) {
            toYDelta += translate;
        } else {
            toYDelta -= translate;
        }
        final ObjectAnimator translateX = ObjectAnimator.ofFloat(moveView, "translationX",
                new float[] {
                        curTranslationX, toXDelta
                });
        final ObjectAnimator translateY = ObjectAnimator.ofFloat(moveView, "translationY",
                new float[] {
                        curTranslationY, toYDelta
                });
        translateY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // On API levels below 18, the moving view and its grid are invalidated by hand
                // each frame. This happens whenever the view's bottom goes past the grid's bottom
                // edge, and on every frame when moving into the user grid.
                if (Build.VERSION.SDK_INT < 18 && (!(moveView.getY() <= gridView.getHeight() - moveView.getHeight()) || !addToMoreChannel)) {
                        moveView.invalidate();
                        gridView.invalidate();
                    }
            }
        });
        final AnimatorSet anSet = new AnimatorSet();
        anSet.playTogether(new Animator[] {
                translateX, translateY
        });

        // Slides every item after the removed position back one slot in a four-column layout. Item
        // movePosition goes to slot movePosition-1: column (slot % 4), row (slot / 4), each scaled
        // by the cell size plus spacing. Example: removing position 2 sends item 5 to slot 4,
        // which is column 0, row 1, so x = 0 and y = height + vertical spacing.
        final int[] itemTargetLocation = new int[2];
        final LinkedList<Animator> localLinkedList = new LinkedList<Animator>();
        int moveCount = gridView.getCount() - 1 - position;
        for (int i = 0; i < moveCount; i++) {
            int movePosition = position + i + 1;
            final View itemView = gridView.getChildAt(movePosition);
            int dx = (movePosition - 1) % 4 * (gridView.getChildAt(position).getWidth() + VoiceGuideConstants.HORIZONTAL_SPACING);
            itemTargetLocation[0] = dx;
            int dy = (movePosition - 1) / 4 * (gridView.getChildAt(position).getHeight() + VoiceGuideConstants.VERTICAL_SPACING);
            itemTargetLocation[1] = dy;
            final ObjectAnimator itemTranslateX = ObjectAnimator.ofFloat(itemView, "x", new float[]{itemTargetLocation[0]});
            ObjectAnimator itemTranslateY = ObjectAnimator.ofFloat(itemView, "y", new float[]{itemTargetLocation[1]});
            AnimatorSet animatorset = new AnimatorSet();
            animatorset.playTogether(new Animator[] {itemTranslateX, itemTranslateY});
            localLinkedList.add(animatorset);
        }
        localLinkedList.add(anSet);

        // All animators run together. The set's duration and interpolator are applied to every
        // child, and the listener sits on the set, so onAnimationEnd fires once, after every child
        // has finished.
        AnimatorSet as = new AnimatorSet();
        as.addListener(listener);
        as.playTogether(localLinkedList);
        // Set before start, so a tap arriving before the first frame is already rejected.
        animating = true;
        as.setInterpolator(new AccelerateDecelerateInterpolator());
        as.setDuration(400);
        as.start();
    }

    /**
     * Returns how far the more-channel container must move when the user grid gains or loses a
     * row, assuming four columns. Moving out of a user grid with 9 items (9 % 4 == 1) leaves 8 in
     * two rows, so the result is minus one cell height plus spacing. Adding to a user grid with 8
     * items (8 % 4 == 0) starts a third row, so the result is one more-grid cell height plus
     * spacing. Every other count returns 0.
     */
    public int calcRowTranslation(boolean addItemToMoreChannel) {
        int translateY = 0;
        if ((!addItemToMoreChannel && (myChannelGrid.getCount() % 4 == 0))
                || (addItemToMoreChannel && (myChannelGrid.getCount() % 4 == 1))) {
            if (addItemToMoreChannel) {
                translateY = -(VoiceGuideConstants.VERTICAL_SPACING + myChannelGrid.getChildAt(0).getHeight());
            } else {
                translateY = VoiceGuideConstants.VERTICAL_SPACING + moreChannelGrid.getChildAt(0).getHeight();
            }
        }
        return translateY;
    }

    /**
     * Slides the more-channel container by the given offset over 400 ms. 100 ms after the slide
     * ends, the offset becomes a layout change: the top margin is reset to the user container's
     * new height and the translation to zero. This keeps later moves measuring from a container
     * with no translation.
     */
    private void animateMoreContainer(final int verticalSpacing, final boolean isAddToMoreChannel) {
        // A zero offset means the row count did not change, so the container stays put. Note that
        // animating is set here but never cleared here; clearing it is left to the channel-move
        // path.
        if (verticalSpacing != 0) {
            Animator.AnimatorListener listener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (hardwareLayerEnabled && isAddToMoreChannel) {
                        moreChannelContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                    }

                    getHandler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) moreChannelContainer.getLayoutParams();
                            rlp.topMargin = userChannelContainer.getHeight();

                            moreChannelContainer.setLayoutParams(rlp);
                            moreChannelContainer.setTranslationY(0);
                        }
                    }, 100);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    if (hardwareLayerEnabled && isAddToMoreChannel) {
                        moreChannelContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }

                    animating = true;
                }
            };
            // Added to the current translation, so an offset left over from an earlier slide is
            // kept.
            float currentTranslationY = moreChannelContainer.getTranslationY();
            moreChannelContainer.animate().translationY(currentTranslationY + verticalSpacing)
                    .setDuration(400).setListener(listener).start();
        }
    }

    /**
     * Writes into endLocation the window position of the free slot just after the grid's last
     * item, assuming four columns. For an empty grid, it uses the grid's own top-left corner.
     */
    public void calcEndLocation(GridView gridView, int[] endLocation) {
        if (gridView.getCount() != 0) {
            // If the last item's view is not attached, the array keeps whatever it held before,
            // and the offsets below are applied to that.
            if (gridView.getChildAt(gridView.getCount() - 1) != null) {
                gridView.getChildAt(gridView.getCount() - 1).getLocationInWindow(endLocation);
            }

            // When the count is a multiple of 4, the last item is in column 3, so the free slot is
            // three cells to the left and one row down. Otherwise it is one cell to the right.
            // Example: with 6 items, the last is in column 1 and the target is column 2 on the
            // same row.
            if (gridView.getCount() % 4 == 0) {
                endLocation[0] -= (3 * (gridView.getChildAt(0).getWidth() + VoiceGuideConstants.HORIZONTAL_SPACING));
                endLocation[1] += (gridView.getChildAt(0).getHeight() + VoiceGuideConstants.VERTICAL_SPACING);
            } else {
                endLocation[0] += (gridView.getChildAt(0).getWidth() + VoiceGuideConstants.HORIZONTAL_SPACING);
            }
        } else {
            gridView.getLocationInWindow(endLocation);
        }
    }

    /**
     * Does nothing unless the adapter reports a change. It builds one ChannelData holding JSON for
     * the user, activity, leftover-activity and more lists, plus the user channel ids in order. It
     * then stores it through the ChannelManager singleton, stamped with the current time in
     * seconds.
     */
    public void saveChannels() {
        if (myChannelAdapter.isChanged()) {
            ChannelData channelListJsonBean = new ChannelData();
            // A null user list is serialized as-is, and no id list is built in that case.
            if (myChannels == null) {
                channelListJsonBean.myChannelJson = app.channel.net.ChannelManager
                        .channelsToJson((ArrayList<Channel>) null, 0);
            } else {
                // Copies the list, so the id list and its JSON both come from one snapshot of the
                // user channels.
                ArrayList<Channel> mUserChannelList = new ArrayList<Channel>(myChannels);
                channelListJsonBean.myChannelJson = app.channel.net.ChannelManager
                        .channelsToJson(mUserChannelList, 0);

                // 频道列表
                ArrayList<String> queryPageIds = new ArrayList<String>();
                for (int i = 0; i < mUserChannelList.size(); i++) {
                    final Channel channel = mUserChannelList.get(i);
                    queryPageIds.add(channel.id);
                }

                channelListJsonBean.channelIdsJson = app.channel.net.ChannelManager.channelIdsToString(queryPageIds);
            }

            // Keeps only the activity channels that now sit in the more list, matched by
            // Channel.equals.
            ArrayList<Channel> activityGarbage = new ArrayList<Channel>(activityChannels);
            activityGarbage.retainAll(moreChannels);

            channelListJsonBean.activityChannelJson = app.channel.net.ChannelManager.channelsToJson(activityChannels,
                    2);
            channelListJsonBean.activityGarbageJson = app.channel.net.ChannelManager.channelsToJson(activityGarbage,
                    2);
            channelListJsonBean.moreChannelJson = app.channel.net.ChannelManager.channelsToJson(moreChannels,
                    1);

            channelListJsonBean.lastSyncTime = System.currentTimeMillis() / 1000L;
            // This can only turn hasPreferKey from true to false, and only when channelsChanged is
            // set. A false value is never turned back on here.
            if (ChannelManager.hasPreferKey) {
                ChannelManager.hasPreferKey = !channelsChanged;
            }
            LOG.I("postChannelList", "saveChannels: "+channelListJsonBean.channelIdsJson);
            ChannelManager.getInstance().saveChannelData(channelListJsonBean);
        }
    }
    
    /**
     * Single gate used by clicks, the edit button, back presses and closing: it blocks during move
     * animations and while the draggable grid reports itself busy.
     */
    private boolean isInteractionLocked() {
        return animating || myChannelGrid.isBusy();
    }

    @Override
    public boolean onBackPress() {
        // Back first leaves edit mode when that is possible. Otherwise it tries to close, and
        // closing itself does nothing while locked. The press is always consumed.
        if ((myChannelGrid != null) && myChannelGrid.isEditMode() && !isInteractionLocked()) {
            myChannelGrid.setEditMode(false);
        } else {
            closeChannelManager();
        }
        return true;
    }

    public void setCloseListener(ChannelChangeListener l) {
        closeListener = l;
    }

    @Override
    protected int onCreateAnimation(final boolean enter) {
        // The enter and exit animations come from different resource kinds: a style for entering,
        // an anim resource for leaving.
        return enter ? R.style.pushBottomInAnimation : R.anim.options_panel_exit;
    }

    /**
     * Does nothing while locked. Otherwise the listener is notified before saveChannels runs, so
     * it receives the adapter's change flag and the live user list as they were at close.
     */
    public void closeChannelManager() {
        if (!isInteractionLocked()) {
            if (closeListener != null) {
                closeListener.onClose(myChannels, myChannelAdapter.getSelectedPosition(),
                        myChannelAdapter.isChanged());
            }
            saveChannels();
            finish();
        }
    }

}
