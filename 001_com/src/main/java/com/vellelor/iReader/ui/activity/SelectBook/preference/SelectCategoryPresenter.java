/*
 * Runs a category preference picker screen. It starts from the default category list and, when
 * entered with enterFrom 0, fetches the user's saved choices from the server and marks them. Taps
 * on a category icon open, close or switch an expanded panel of labels through chained animations.
 * Taps on labels and on the tick image update the shared selectionStore. The isAnimating and
 * isTickAnimating flags block new taps until the running chain's final end listener clears them.
 * Each icon layout's tag holds a Boolean open flag and each container's tag holds its int category
 * id, and most methods read these tags.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.ui.activity.SelectBook.SelectCategoryFragment;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.PageEventReporter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.BookOpenHandler;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.net.HttpCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectCategoryPresenter extends FragmentPresenter<SelectCategoryFragment>
        implements PrefActionListener {

    /**
     * Live list of categories shown on screen; loadCategories replaces it with a fresh default
     * list, and label and category selection are written into its elements.
     */
    private ArrayList<PreferenceCategory> categories;
    /**
     * Read from the fragment arguments: 0 (also the default) fetches saved choices at start, and 1
     * changes what confirmSelection and reset do.
     */
    private int enterFrom = 0;
    /**
     * Set when a category open, close or switch chain starts, and cleared only in that chain's
     * last onAnimationEnd, so taps on other containers are ignored until then.
     */
    private boolean isAnimating = false;
    /**
     * Guards the tick image so a second tap cannot start another fade while the first is still
     * running.
     */
    private boolean isTickAnimating = false;
    /**
     * Filled from the server reply by PrefUtils.restoreSelectedFromJson, then applied onto
     * categories in refreshCategories.
     */
    private HashMap<String, List<String>> prefValues = new HashMap<>();
    private PreferenceSelectListener selectionStore = new PreferenceSelectListener();
    /**
     * Time of the last accepted expand-toggle tap, used for the 900 ms debounce.
     */
    private long lastClickTime;

    /**
     * Handles the reply that fetches the saved selection. Only result id 5 is acted on, and the
     * payload must be a JSON string. optInt falls back to -1, so a missing "code" counts as
     * failure and nothing is applied. Any exception, including a payload that is not a String, is
     * printed and the screen keeps its defaults.
     */
    private HttpCallback loadListener = new HttpCallback() {
        @Override
        public void onHttpEvent(int resultID, Object object) {
            switch (resultID) {
                case 5: {
                    try {
                        JSONObject jsonObject = new JSONObject((String) object);
                        int code = jsonObject.optInt("code", -1);
                        if (code == 0) {
                            jsonObject = jsonObject.optJSONObject("body");
                            PrefUtils.restoreSelectedFromJson(jsonObject, prefValues);
                            refreshCategories();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Handles the upload reply. Here "code" is compared as a string, so a numeric 0 and a string
     * "0" both pass through optString. Only a success shows a toast, and failures stay silent.
     */
    private HttpCallback saveListener = new HttpCallback() {
        @Override
        public void onHttpEvent(int resultID, Object object) {
            switch (resultID) {
                case 5: {
                    String objStr = (String) object;
                    try {
                        JSONObject json = new JSONObject(objStr);
                        String code = json.optString("code");
                        if ("0".equals(code)) {
                            APP.showToast(APP.getString(R.string.set_success));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    };

    /**
     * The layout metrics and styles are set up here, before onViewCreated, because the open and
     * moved positions and icons read from PreferenceStyle are needed as soon as the views are
     * built.
     */
    public SelectCategoryPresenter(SelectCategoryFragment view) {
        super(view);
        PrefConfig.initLayoutMetrics();
        PreferenceStyle.init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = mView.getArguments();
        if (bundle != null) {
            // Missing arguments leave enterFrom at 0.
            enterFrom = bundle.getInt("enterFrom", 0);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The defaults must be loaded first, because the server reply in refreshCategories writes
        // its selection into this categories list. Without them, that write would have no list to
        // fill.
        loadCategories();
        requestCategories();
    }

    private void requestCategories() {
        // Only enterFrom 0 asks the server; without a network a toast is shown and the defaults
        // stay as they are.
        if (enterFrom == 0) {
            if (BookOpenHandler.isNetworkUnavailable()) {
                APP.showToast(R.string.tip_net_error);
            } else {
                PreferenceManager.fetchSelectedClassify(loadListener);
            }
        }
    }

    /**
     * Copies the restored map into categories and selectionStore, then posts the view refresh to
     * the application handler. The refresh is skipped if the fragment has detached before the post
     * runs.
     */
    private void refreshCategories() {
        PrefUtils.applySelectedMap(prefValues, categories, selectionStore);
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isViewAttached()) {
                    mView.refreshPreferences();
                }
            }
        });
    }

    /**
     * Records a category as selected or not in selectionStore, then posts a redraw of the
     * selection state. As in refreshCategories, that redraw is skipped if the view has gone.
     */
    private void updatePreferenceSelection(PreferenceCategory preference, boolean isSelected) {
        PrefUtils.setPrefSelected(preference, isSelected, selectionStore);
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isViewAttached()) {
                    mView.updateSelectState();
                }
            }
        });
    }

    /**
     * Replaces any current selections with a new default list and redraws at once, so it must run
     * with the view attached.
     */
    private void loadCategories() {
        categories = PreferenceManager.getDefaultPreferences();
        mView.refreshPreferences();
    }

    /**
     * With enterFrom 1 the selection is uploaded without waiting for a reply and the flag of the
     * chosen ids is handed to the hosting activity's handler; otherwise a network connection is required and the
     * page closes 500 ms after the upload starts, whether or not it succeeded.
     */
    public void confirmSelection() {
        if (getEnterFrom() == 1) {
            PreferenceManager.uploadSelectedPreferences(categories, null);
            Message msg = Message.obtain();
            msg.what = 920020;
            msg.obj = selectionStore.getFlag();
            ((ActivityBase) mView.getActivity()).getHandler().sendMessage(msg);
            PreferenceEventReporter.reportOpenEvent(String.valueOf(1));
            PageEventReporter.clickPreferEntry("open", "1");
        } else if (BookOpenHandler.isNetworkUnavailable()) {
            APP.showToast(R.string.tip_net_error);
        } else {
            PreferenceManager.uploadSelectedPreferences(categories, saveListener);
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the user leaves within the 500 ms delay, the finish call and its report
                    // are skipped.
                    if (isViewAttached()) {
                        mView.finish();
                        PageEventReporter.clickPreferEntry("open", "2");
                    }
                }
            }, 500);
        }
    }

    @Override
    public void onExpandChildSelected(final ExpandViewContainer expandViewContainer, View view) {
        if (view instanceof TextView) {
            TextView txt = (TextView) view;
            PreferenceCategory preference = (PreferenceCategory) expandViewContainer.getTag();
            PreferenceCategory.PreferenceLabel lab = (PreferenceCategory.PreferenceLabel) txt
                    .getTag();
            // Toggles the label and swaps its colors: white text on the selected icon, or the
            // category's own color on its normal icon.
            if (lab.isSelected()) {
                lab.setSelected(false);
                txt.setTextColor(APP.getResources().getColor(PreferenceStyle.getColor(preference.getId())));
                txt.setBackgroundResource(PreferenceStyle.getIcon(preference.getId()));
            } else {
                lab.setSelected(true);
                txt.setTextColor(Color.parseColor("#FFFFFF"));
                txt.setBackgroundResource(PreferenceStyle.getSelectedIcon(preference.getId()));
            }
            // A label change may change whether the whole category counts as selected, so the
            // category state and its icon are refreshed after each toggle.
            updateSelectionState(preference);
            setCategoryImage(preference, (SinglePrefContainer) expandViewContainer.getParent());
        } else if (view instanceof FrameLayout) {
            long curClick = System.currentTimeMillis();
            // ignore repeated expand/collapse taps within 900 ms
            if (curClick - lastClickTime < 900L) {
                return;
            }
            lastClickTime = curClick;
            // Rotates the arrow image half a turn over 250 ms.
            ImageView img = (ImageView) ((FrameLayout) view).getChildAt(0);
            ObjectAnimator rotateAnim = ObjectAnimator.ofFloat(img, "rotation", 0, 180);
            rotateAnim.setDuration(250L);
            rotateAnim.start();
            ViewAnimHelper.playExpandEntrance(expandViewContainer);
            // The container refresh is posted, so it runs on a later pass of the view's message
            // loop, after the entrance animation has started.
            getView().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    PreferenceCategory preference = (PreferenceCategory) expandViewContainer.getTag();
                    expandViewContainer.updatePreference(preference);
                }
            });
        }
    }

    @Override
    public void onPrefContainerSelected(SinglePrefContainer singlePrefContainer) {
        // Returns early while a chain is running or once the view is gone, so overlapping open and
        // close animations cannot leave icons in mixed positions.
        if (isAnimating || !isViewAttached()) {
            return;
        }
        isAnimating = true;
        final RelativeLayout relativeLayout = singlePrefContainer.getIconLayout();
        boolean isOpen = (boolean) relativeLayout.getTag();
        final int category = (int) singlePrefContainer.getTag();
        final int[] openXY = PreferenceStyle.getOpenOrigin(category);
        final PreferenceCategory preference = PrefUtils.findPrefByCategory(category, categories);
        // An already open container is closed with isReset false, so the selections are kept.
        if (isOpen) {
            animateClose(singlePrefContainer, category, openXY, preference, false);
            return;
        }
        // The lookup runs before this container's tag is set to true, so it finds the previously
        // opened container, or null, and not this one.
        SinglePrefContainer openededChild = PrefUtils.findOpenPrefContainer(mView);
        relativeLayout.setTag(true);
        if (openededChild != null) {
            animateSwitchOpen(singlePrefContainer, category, openXY, openededChild);
        } else {
            PrefRootView prefRootView = mView.getRootView();
            animateOpen(singlePrefContainer, category, openXY, prefRootView);
        }
    }

    /**
     * Moves the tapped icon to its open origin while shrinking it from 1.0 to 0.6, and shows its
     * expanded panel once that move ends. Every other icon is moved aside and shrunk to 0.9 at the
     * same time.
     */
    private void animateOpen(final SinglePrefContainer singlePrefContainer, final int category,
                             final int[] openXY, final PrefRootView prefRootView) {
        mView.smoothScrollIfNeeded(PrefConfig.offset);
        RelativeLayout rl = singlePrefContainer.getIconLayout();
        ViewAnimHelper.playTranslateScaleAnimations(rl, 0, rl.getX(),
                openXY[0] - rl.getWidth() * 0.39999998F / 2.0F,
                rl.getY(), openXY[1] - rl.getWidth() * 0.39999998F / 2.0F,
                0, 0, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ExpandViewContainer expandContainer = singlePrefContainer.getExpandView();
                        expandContainer.setVisibility(View.VISIBLE);
                        ViewAnimHelper.showExpandedLayout(expandContainer);
                        // This is the end of the open chain, so taps are accepted again.
                        isAnimating = false;
                    }
                }, 1.0F, 0.6F,
                1.0F, 0.6F);
        hideTickImage(singlePrefContainer);
        for (int i = 0; i < prefRootView.getChildCount(); i++) {
            SinglePrefContainer container = (SinglePrefContainer) prefRootView.getChildAt(i);
            final RelativeLayout rl2 = container.getIconLayout();
            if ((int) container.getTag() != category) {
                int[] movedXY = PreferenceStyle.getOpenCategoryPosition(category, (int) container.getTag());
                ViewAnimHelper.playTranslateScaleAnimations(rl2, 0,
                        rl2.getX(), movedXY[0] - rl2.getWidth() * 0.100000024F / 2.0F,
                        rl2.getY(), movedXY[1] - rl2.getWidth() * 0.100000024F / 2.0F,
                        0, 0, null, 1.0F, 0.9F,
                        1.0F, 0.9F);
            }
        }
    }

    /**
     * Switches from one open category to another in steps. First the old panel's items collapse.
     * When they end, the old icon goes from the open origin to its moved-aside spot (0.6 to 0.9).
     * The other icons go from their places around the old category to their places around the new
     * one. The new icon goes to the open origin (0.9 to 0.6). The new panel appears only when the
     * old icon's move ends.
     */
    private void animateSwitchOpen(final SinglePrefContainer singlePrefContainer, final int category,
                                   final int[] openXY, final SinglePrefContainer openededChild) {
        final ExpandViewContainer openChildExp = openededChild.getExpandView();
        final RelativeLayout openChildRl = openededChild.getIconLayout();
        final int openChildCateg = (int) openededChild.getTag();
        final int[] openChildXY = PreferenceStyle.getOpenOrigin(openChildCateg);
        final PreferenceCategory openedPreference = PrefUtils.findPrefByCategory(openChildCateg, categories);
        setCategoryImage(openedPreference, openededChild);
        PreferenceCategory preference = PrefUtils.findPrefByCategory(category, categories);
        setCategoryImage(preference, singlePrefContainer);
        // The old container is marked closed now, so a later tap on it takes the open path.
        openChildRl.setTag(false);
        mView.smoothScrollIfNeeded(PrefConfig.offset);
        hideTickImage(singlePrefContainer);
        ViewAnimHelper.animateExpandedItems(openChildExp, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                openChildExp.setVisibility(View.INVISIBLE);
                int[] movedXY = PreferenceStyle.getOpenCategoryPosition(category, openChildCateg);
                ViewAnimHelper.playTranslateScaleAnimations(openChildRl, 0,
                        openChildXY[0] - openChildRl.getWidth() * 0.39999998F / 2.0F,
                        movedXY[0] - openChildRl.getWidth() * 0.100000024F / 2.0F,
                        openChildXY[1] - openChildRl.getWidth() * 0.39999998F / 2.0F,
                        movedXY[1] - openChildRl.getHeight() * 0.100000024F / 2.0F,
                        0, 0, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Brings back the old category's tick now that its icon is no
                                // longer open.
                                bindPreference(openedPreference, openededChild);
                                ExpandViewContainer expandContainer = singlePrefContainer.getExpandView();
                                expandContainer.setVisibility(View.VISIBLE);
                                ViewAnimHelper.showExpandedLayout(expandContainer);
                                // isAnimating is cleared only after the second stage, so the whole
                                // switch counts as one chain.
                                isAnimating = false;
                            }
                        }, 0.6F, 0.9F,
                        0.6F, 0.9F);
                moveOthersExcept(openChildCateg, category);
                RelativeLayout rl = singlePrefContainer.getIconLayout();
                ViewAnimHelper.playTranslateScaleAnimations(rl,
                        0, rl.getX(),
                        openXY[0] - rl.getWidth() * 0.39999998F / 2.0F,
                        rl.getY(), openXY[1] - rl.getWidth() * 0.39999998F / 2.0F,
                        0, 0, null, 0.9F,
                        0.6F, 0.9F,
                        0.6F);
            }
        });
    }

    /**
     * Shrinks and fades the tick image to nothing, then makes it invisible so it stays hidden
     * while the panel is open.
     */
    private void hideTickImage(final SinglePrefContainer singlePrefContainer) {
        ViewAnimHelper.playScaleAlphaWithListener(singlePrefContainer.getTickImage(),
                0, 1, 0, 1, 0,
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        singlePrefContainer.setTickImageVisibility(View.INVISIBLE);
                    }
                });
    }

    @Override
    public void onPrefImageClicked(final SinglePrefContainer view, final ImageView imageView) {
        if (!isTickAnimating) {
            isTickAnimating = true;
            final int category = (int) view.getTag();
            final PreferenceCategory preference = PrefUtils.findPrefByCategory(category, categories);
            if (!preference.isSelected()) {
                preference.setClickAdd(true);
                ViewAnimHelper.playScaleAlphaWithListener(imageView, 0,
                        1, 0, 1, 0, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                imageView.setVisibility(View.INVISIBLE);
                                isTickAnimating = false;
                            }
                        });
                updatePreferenceSelection(preference, true);
                setCategoryImage(preference, view);
                onPrefContainerSelected(view);
            } else {
                preference.setClickAdd(false);
                ViewAnimHelper.playScaleAlphaWithListener(imageView, 0,
                        1, 0, 1, 0, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                imageView.setImageResource(PreferenceStyle.getAddIcon(category));
                                ViewAnimHelper.playScaleAlphaWithListener(imageView, 0,
                                        0, 1, 0, 1, new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                isTickAnimating = false;
                                            }
                                        });
                            }
                        });
                // Labels are cleared before the deselect is recorded, so the category and its
                // labels agree in the redraw.
                preference.clearLabelSelection();
                view.updatePreference(preference);
                updatePreferenceSelection(preference, false);
                setCategoryImage(preference, view);
            }
        }
    }

    /**
     * Shows or hides the tick to match the category's selection, then plays its animation.
     */
    private void bindPreference(final PreferenceCategory preference, final SinglePrefContainer singlePrefContainer) {
        singlePrefContainer.showTick(preference.isSelected());
        singlePrefContainer.animateTick();
    }

    /**
     * A category counts as selected when any label is. With none selected it is turned off only if
     * it was not chosen through the add image. For example, tap add (clickAdd true), pick one
     * label and then unpick it: the loop finds no selected label, clickAdd is true, and the
     * category stays selected.
     */
    public void updateSelectionState(final PreferenceCategory preference) {
        boolean select = false;
        for (PreferenceCategory.PreferenceLabel lab : preference.getLabels()) {
            if (lab.isSelected()) {
                select = true;
                break;
            }
        }
        if (select) {
            updatePreferenceSelection(preference, select);
        } else if (!(preference.isClickAdd())) {
            updatePreferenceSelection(preference, select);
        }
    }

    /**
     * Returns every icon except the given category from its moved-aside spot to its layout left
     * and top, growing it from 0.9 back to 1.0; this undoes what animateOpen did. It does nothing
     * once the view is detached.
     */
    public void moveOthers(final int category) {
        if (isViewAttached()) {
            PrefRootView prefRootView = mView.getRootView();
            for (int i = 0; i < prefRootView.getChildCount(); i++) {
                SinglePrefContainer container = (SinglePrefContainer) prefRootView.getChildAt(i);
                RelativeLayout rl = container.getIconLayout();
                if ((int) container.getTag() != category) {
                    int[] movedXY = PreferenceStyle.getOpenCategoryPosition(category, (int) container.getTag());
                    ViewAnimHelper.playTranslateScaleAnimations(rl,
                            0, movedXY[0] - rl.getWidth() * 0.100000024F / 2.0F, rl.getLeft(),
                            movedXY[1] - rl.getWidth() * 0.100000024F / 2.0F, rl.getTop()
                            , 0, 0, null,
                            0.9F, 1.0F,
                            0.9F, 1.0F);
                }
            }
        }
    }

    /**
     * During a switch, moves each icon other than the two given categories from its spot around
     * the old open category to its spot around the new one, keeping the 0.9 scale.
     */
    public void moveOthersExcept(final int category, final int willOpencategory) {
        if (isViewAttached()) {
            PrefRootView prefRootView = mView.getRootView();
            for (int i = 0; i < prefRootView.getChildCount(); i++) {
                SinglePrefContainer container = (SinglePrefContainer) prefRootView.getChildAt(i);
                RelativeLayout rl = container.getIconLayout();
                if ((int) container.getTag() != category && (int) container.getTag() != willOpencategory) {
                    int[] movedXY = PreferenceStyle.getOpenCategoryPosition(category, (int) container.getTag());
                    int[] arrayXY = PreferenceStyle.getOpenCategoryPosition(willOpencategory, (int) container.getTag());
                    ViewAnimHelper.playTranslateScaleAnimations(rl,
                            0, movedXY[0] - rl.getWidth() * 0.100000024F / 2.0F,
                            arrayXY[0] - rl.getWidth() * 0.100000024F / 2.0F,
                            movedXY[1] - rl.getWidth() * 0.100000024F / 2.0F,
                            arrayXY[1] - rl.getWidth() * 0.100000024F / 2.0F,
                            0, 0, null,
                            0.9F, 0.9F,
                            0.9F, 0.9F);
                }
            }
        }
    }

    /**
     * With an open container, closes it with isReset true so reset runs after the close animation
     * ends; otherwise reset runs at once.
     */
    public void closeOpenedCategory() {
        SinglePrefContainer tempChild = PrefUtils.findOpenPrefContainer(mView);
        if (tempChild != null) {
            final SinglePrefContainer singlePrefContainer = tempChild;
            final int category = (int) singlePrefContainer.getTag();
            final int[] openXY = PreferenceStyle.getOpenOrigin(category);
            PreferenceCategory preference = PrefUtils.findPrefByCategory(category, categories);
            animateClose(singlePrefContainer, category, openXY, preference, true);
        } else {
            reset();
        }
    }

    /**
     * Uses the category's open icon when it is selected and its default icon when it is not. The
     * container's tag decides which category's icons are used.
     */
    void setCategoryImage(PreferenceCategory preference, SinglePrefContainer singlePrefContainer) {
        int category = (int) singlePrefContainer.getTag();
        if (!preference.isSelected()) {
            singlePrefContainer.setCatgImage(PreferenceStyle.getDefaultIcon(category));
        } else {
            singlePrefContainer.setCatgImage(PreferenceStyle.getOpenIcon(category));
        }
    }

    /**
     * The open flag is cleared first and the icon refreshed. The panel items then collapse and the
     * panel is hidden. The icon returns from the open origin to its layout left and top (0.6 to
     * 1.0) while the others move back home.
     */
    private void animateClose(final SinglePrefContainer singlePrefContainer, final int category
            , final int[] openXY, final PreferenceCategory preference, final boolean isReset) {
        final RelativeLayout relativeLayout = singlePrefContainer.getIconLayout();
        relativeLayout.setTag(false);
        setCategoryImage(preference, singlePrefContainer);
        final ExpandViewContainer expandContainer = singlePrefContainer.getExpandView();
        ViewAnimHelper.animateExpandedItems(expandContainer, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                expandContainer.setVisibility(View.INVISIBLE);
                ViewAnimHelper.playTranslateScaleAnimations(relativeLayout,
                        0, openXY[0] - relativeLayout.getWidth() * 0.39999998F / 2.0F,
                        relativeLayout.getLeft(), openXY[1] - relativeLayout.getWidth() * 0.39999998F / 2.0F,
                        relativeLayout.getTop(), 0, 0, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The chain ends here. The tick is shown again and taps are
                                // accepted, and with isReset the selections are wiped only after
                                // the animation has finished.
                                bindPreference(preference, singlePrefContainer);
                                isAnimating = false;
                                if (isReset) {
                                    reset();
                                }
                            }
                        }, 0.6F, 1.0F,
                        0.6F, 1.0F);
                moveOthers(category);
            }
        });
    }

    /**
     * Discards all selections by reloading the default list and clearing the store. It then
     * reports the restore with "1" for enterFrom 1 and "2" otherwise.
     */
    private void reset() {
        loadCategories();
        selectionStore.clear();
        mView.updateSelectState();
        PageEventReporter.clickPreferEntry("restore",
                getEnterFrom() == 1 ? "1" : "2");
    }

    /**
     * True once selectionStore holds at least one entry.
     */
    public boolean hasSelection() {
        return selectionStore.getCount() > 0;
    }

    public int getEnterFrom() {
        return enterFrom;
    }

    /**
     * Returns the live list itself. A caller holding it across a reset keeps the old list, since
     * loadCategories assigns a new one.
     */
    public List<PreferenceCategory> getCategories() {
        return categories;
    }
}
