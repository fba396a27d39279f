/*
 * Shows one book's highlights and percent-position ideas in a list and handles the delete, edit
 * and share actions that the rows raise through an IdeaChangeListener. Deletion goes through the
 * presenter, and removeNoteItem animates the matching visible row away. The adapter data is
 * removed only when that animation ends, and the page closes once the list is empty. An edit opens
 * a separate editor page, and the text it returns is written back to the adapter, the local
 * database and the cloud backup. The toolbar menu exports every note to a text file or shares them
 * all as plain text.
 */
package com.torbedor.iReader.cloud3.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Share.MessageReqNote;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.UIShareCard;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cloud3.vo.BookNoteData;
import com.torbedor.iReader.cloud3.vo.IdeaChangeListener;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import cloud.dalvetec.AlreBexUtil;
import cloud.dalvetec.CloudSyncManager;
import app.idea.PercentIdeaDao;

public class BookNoteListFragment extends BaseFragment<BookNotePresenter> {
    /**
     * Keys of the click-event map built by reportNoteEvent. PAGE_TYPE is always sent; the other
     * keys are sent only when their value is non-null.
     */
    public static final String PAGE_TYPE = "page_type";

    //书籍名称
    public static final String PAGE_NAME = "page_name";
    //书籍id
    public static final String PAGE_KEY = "page_key";
    /**
     * Value sent under PAGE_TYPE for every event this page reports.
     */
    public static final String NOTE_LIST = "note_list";

    //操作类型
    public static final String CLI_RES_TYPE = "cli_res_type";

    //想法id
    public static final String CLI_RES_ID = "cli_res_id";

    public static final String OPEN = "open";
    public static final String BK = "bk";
    /**
     * DELETE, EDIT and SHARE are the CLI_RES_TYPE values sent by the item listener for event types
     * 1, 2 and 3 respectively.
     */
    public static final String DELETE = "delete";
    public static final String EDIT = "edit";
    public static final String SHARE = "share";
    protected View contentView;

    private ListView noteListView;

    private BookNoteAdapter noteAdapter;
    /**
     * Length in milliseconds of both the slide-out and the collapse animations, so a row and the
     * rows below it finish moving together.
     */
    private static final int ANIM_DURATION = 300;

    /**
     * Adapter index of the note being edited. It is set just before the editor opens and read back
     * in applyNoteEdit when the result arrives.
     */
    private int selectedPosition;

    /**
     * The presenter is built here and handed to the base class, so mPresenter is available before
     * onCreateView runs.
     */
    public BookNoteListFragment() {
        BookNotePresenter presenter = new BookNotePresenter(this);
        // presenter 创建之后需要手动设置
        setPresenter(presenter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.cloud_note_book_list,
                container, false);
        noteListView = (ListView) contentView
                .findViewById(R.id.cloudNoteBookList);
        View shadowView = contentView.findViewById(R.id.top_shadow_view);
        // The shadow strip takes its drawable and height from the current theme rather than from
        // the layout, so it follows theme changes.
        shadowView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cloud_slid_bar_layer));
        shadowView.getLayoutParams().height = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height);
        initList();
        return contentView;
    }

    @Override
    public void finish() {
        // Hands the presenter's result back before the page closes; onDestroy does the same for
        // pages that are destroyed without finish.
        mPresenter.returnResult();
        super.finish();
    }

    @Override
    public void onDestroy() {
        mPresenter.returnResult();
        super.onDestroy();
    }

    @Override
    public boolean onBackPress() {
        finish();
        return super.onBackPress();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        applyNoteEdit(resultCode, data);
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        applyNoteEdit(resultCode, data);
    }

    private void applyNoteEdit(int resultCode, Intent data) {
        // The result code must equal the request code passed when the editor was opened in the
        // edit branch of itemActionListener. Empty remark text leaves the note unchanged.
        if (resultCode == 8455 && data != null && data.getExtras() != null) {
            String modifyNote = data.getExtras().getString("remark");
            boolean isPrivate = data.getExtras().getBoolean("noteType");
            if (!TextUtils.isEmpty(modifyNote)) {
                // The note is fetched again by selectedPosition, so the list must not have been
                // reordered while the editor was open.
                LocalIdeaBean light = (LocalIdeaBean) noteAdapter.getItem(selectedPosition);
                if (light instanceof BookHighLight) {
                    // A checked "noteType" extra stores 1 and an unchecked one stores 2. A
                    // highlight without an attached idea keeps no type.
                    if (((BookHighLight) light).mIdea != null)
                        ((BookHighLight) light).mIdea.noteType = isPrivate ? 1 : 2;
                } else if (light instanceof PercentIdeaBean) {
                    ((PercentIdeaBean) light).noteType = isPrivate ? 1 : 2;
                }
                // style serves as the note's timestamp. buildNoteText formats it as the date and
                // sorts by it, so an edit moves the note to the newest end of the export order.
                light.style = System.currentTimeMillis();
                light.remark = modifyNote;
                noteAdapter.updateRemark(selectedPosition, light);
                noteAdapter.notifyDataSetChanged();
                noteListView.setSelection(selectedPosition);

                if (light instanceof BookHighLight) {
                    BookHighLight highLight = (BookHighLight) light;
                    if (highLight.mIdea != null) {
                        // The note id is read back from the DB by book and position range before saving, so
                        // the cloud backup refers to the stored row.
                        highLight.mIdea.notesId = DBAdapter.getInstance().queryNoteIdByUnique(highLight.bookId, highLight.positionS, highLight.positionE);
                    }
                    // Highlights are saved by their text position and percent ideas by their
                    // unique key. Only after the local save is the note sent to the cloud backup,
                    // tagged with the device brand and model.
                    DBAdapter.getInstance().updateHighLightByPostion(highLight, false);
                } else {
                    PercentIdeaDao.getInstance().updateByUnique((PercentIdeaBean) light);
                }
                CloudSyncManager.getInstance().backupNote(mPresenter.noteBook, light, DeviceInfor.mBrand + DeviceInfor.mModelNumber);
            }
        }
    }

    /**
     * Receives row actions from the adapter: 1 deletes, 2 edits and 3 shares. Each action reports
     * a click event whose resource id is a range key for highlights and the bean's own unique key
     * for percent ideas.
     */
    private IdeaChangeListener itemActionListener = new IdeaChangeListener() {
        @Override
        public void onIdeaChanged(LocalIdeaBean highLight, int eventType) {
            ArrayMap<String, String> map = new ArrayMap<String, String>();
            map.put("bid", mPresenter.noteBook.mUnique);
            map.put("name", mPresenter.noteBook.mBookName);
            String unique = "";
            if (highLight instanceof BookHighLight) {
                // The highlight key combines the book's read position from the presenter response
                // with the highlight's start and end positions.
                unique = AlreBexUtil.buildRangeUniqueKey(mPresenter.response.readPosition, highLight.positionS, highLight.positionE);
            } else {
                unique = highLight.getUnique();
            }

            switch (eventType) {
                case 1:
                    mPresenter.deleteNote(highLight);
                    reportNoteEvent(NOTE_LIST, mPresenter.noteBook.mBookName, mPresenter.noteBook.mUnique, DELETE, unique);
                    break;
                case 2:
                    // The position is saved now because the edit result comes back later, in a
                    // separate callback.
                    selectedPosition = noteAdapter.indexOfNote(highLight);
                    Bundle bundle = new Bundle();
                    bundle.putInt("supportEntrance", ZyEditorHelper.ENTRANCE_IDEA);
                    bundle.putInt("maxCount", 500);
                    bundle.putCharSequence("remark", highLight.remarkFormat);
                    bundle.putString("unique", highLight.unique);
                    // The editor opens in a new activity with a 500-character limit and the
                    // current formatted remark. Its result comes back through onActivityResult or
                    // onFragmentResult.
                    UrlRouter.openUrlForResultNewActivity(getActivity(), UrlRouter.buildPluginUrl("pluginwebdiff_bookdetail") + "/BookCommentFragmentNew", bundle, 8455, false);
                    reportNoteEvent(NOTE_LIST, mPresenter.noteBook.mBookName, mPresenter.noteBook.mUnique, EDIT, unique);
                    break;
                case 3:
                    // A network type of -1 stops the share with a toast, so no share event or
                    // click event is reported.
                    if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
                        APP.showToast(com.vellelor.xincao.kuaidiankanshu.R.string.share_note_network_disconnect_tips);
                        return;
                    }
                    // The share card icon is looked up in the cover directory as "<book
                    // name>.jpg".
                    String fileapth = PATH.getCoverDir() + mPresenter.noteBook.mBookName + ".jpg";
                    // The share analytics event is best-effort: any failure while building it is
                    // ignored, and the share continues.
                    try {
                        JSONObject eventArgs = new JSONObject();
                        eventArgs.put("pos", ShareUtil.getPosCloudnote());
                        BEvent.event("share", eventArgs.toString());
                    } catch (Exception exx) {
                    }
                    MessageReqNote note = new MessageReqNote(getString(com.vellelor.xincao.kuaidiankanshu.R.string.share_note_remark),
                            highLight.summary,
                            highLight.remark,
                            ShareUtil.getPosCloudnote(),
                            ShareUtil.getTypeNote(),
                            "");
                    note.mIconPath = fileapth;
                    note.isHideEdit = false;
                    note.mShareType = UIShareCard.ShareContentType.SHARE_TYPE_IDEA;
                    note.mBookName = mPresenter.noteBook.mBookName;
                    note.mBookId = mPresenter.bookUuid;
                    if (highLight instanceof BookHighLight) {
                        BookHighLight bookHighLight = (BookHighLight) highLight;
                        if (bookHighLight.mIdea != null) {
                            // Only highlights with an attached idea pass on their private or
                            // public type. Percent ideas leave the message's default.
                            note.mNoteType = bookHighLight.mIdea.noteType;
                        }
                    }
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("id", String.valueOf(mPresenter.noteBook.mUnique));
                        // The extra payload carries the book's unique id and whether the note has
                        // a non-blank remark.
                        obj.put("remark", StringUtil.isBlank(highLight.remark) == false);
                        note.add(obj.toString());
                    } catch (Exception ex) {
                    }
                    Share.getInstance().onShare(getActivity(), ShareEnum.NOTE, note, new ShareStatus());
                    reportNoteEvent(NOTE_LIST, mPresenter.noteBook.mBookName, mPresenter.noteBook.mUnique, SHARE, unique);
                    break;
            }
        }

    };


    private void initList() {
        // The adapter starts with no data; refreshNotes supplies it later.
        noteAdapter = new BookNoteAdapter(getContext(), null);
        noteListView.setAdapter(noteAdapter);
        noteAdapter.setNoteCallBack(itemActionListener);
    }

    /**
     * 找到被删除笔记对应的条目，播放滑出动画，并让后面的条目上移
     */
    public void removeNoteItem(final LocalIdeaBean bookHighLight) {
        // Posted to the handler so the row search and animations run after pending list layout,
        // against the views currently on screen.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                int index = 0;
                // Only visible child rows are searched. A row matches when its holder's idea
                // equals the removed note and has the same start and end positions.
                for (int i = 0, size = noteListView.getChildCount(); i < size; i++) {
                    Object obj = noteListView.getChildAt(i).getTag();
                    if (obj instanceof BookNoteAdapter.NoteHolder) {
                        BookNoteAdapter.NoteHolder holder = (BookNoteAdapter.NoteHolder) obj;
                        if (holder.idea.equals(bookHighLight)
                                && holder.idea.positionS.equals(bookHighLight.positionS)
                                && holder.idea.positionE.equals(bookHighLight.positionE)) {
                            index = i;
                            break;
                        }
                    }
                }

                View tagView = noteListView.getChildAt(index);
                View nextView = noteListView.getChildAt(index + 1);
                boolean flag = false;
                // With no row after the removed one, the slide-out animation itself removes the
                // data. Otherwise the collapse animation of the following row does it, so the note
                // is removed once either way.
                if (nextView == null) {
                    flag = true;
                }
                slideOutAndRemove(tagView, flag, bookHighLight);//从相应的List缓存里，移除Item
                if (!flag) {
                    // When the next row is a section label, the row after it is collapsed while
                    // the label moves up alongside it. If nothing follows the label, the label
                    // itself is collapsed. The distance is always the removed row's measured
                    // height.
                    if (nextView.getTag() instanceof BookNoteAdapter.LabelHolder) {    // holder 是 label
                        View nNextView = noteListView.getChildAt(index + 2);
                        if (nNextView == null) {
                            collapseAndRemove(nextView, null, tagView.getMeasuredHeight(), bookHighLight);
                        } else {
                            collapseAndRemove(nNextView, nextView, tagView.getMeasuredHeight(), bookHighLight);
                        }
                    } else {
                        collapseAndRemove(nextView, null, tagView.getMeasuredHeight(), bookHighLight);
                    }
                }
            }
        });
    }

    /**
     * @param tagView 滑动出去的视图
     * @param isRemove     是否需要移除掉被移除的数据
     * @param bookHighLight     数据对象
     */
    @SuppressLint("NewApi")
    private void slideOutAndRemove(View tagView, boolean isRemove, final LocalIdeaBean bookHighLight) {
        if (tagView != null) {
            // Slides the row right by its full width, from its own position off the edge.
            TranslateAnimation animation = new TranslateAnimation(0, tagView.getMeasuredWidth(), 0, 0);
            animation.setInterpolator(getContext(), R.anim.interpolator_decelerate);
            animation.setDuration(ANIM_DURATION);
            tagView.startAnimation(animation);
            if (isRemove) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The adapter's data is changed before notifyDataSetChanged, and the page
                        // closes when the last note is gone.
                        noteAdapter.removeNote(bookHighLight);
                        decreaseNoteCount(bookHighLight);
                        noteAdapter.notifyDataSetChanged();
                        if (noteAdapter.getCount() == 0) {
                            finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * Lowers the highlight count or the percent-idea count by type, then lowers the total. Only
     * the total is clamped, so a total of 0 stays 0.
     */
    private void decreaseNoteCount(LocalIdeaBean bookHighLight) {
        if (bookHighLight instanceof BookHighLight) {
            mPresenter.noteBook.mNotenums--;
        } else {
            mPresenter.noteBook.mScaleNotenums--;
        }
        mPresenter.noteBook.mTotalNoteNum--;
        if (mPresenter.noteBook.mTotalNoteNum < 0) {
            mPresenter.noteBook.mTotalNoteNum = 0;
        }
    }

    @SuppressLint("NewApi")
    private void collapseAndRemove(View tagView, View holderLabelView, int preViewHei, final LocalIdeaBean bookHighLight) {
        if (tagView != null) {
            if (holderLabelView != null) {
                // The label above the collapsing row is moved up by the same distance and over the
                // same time, so the two stay aligned.
                TranslateAnimation animation2 = new TranslateAnimation(0, 0, 0, -preViewHei);
                animation2.setInterpolator(getContext(), R.anim.interpolator_decelerate);
                animation2.setDuration(ANIM_DURATION);
                holderLabelView.startAnimation(animation2);
            }
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -preViewHei);
            animation.setInterpolator(getContext(), R.anim.interpolator_decelerate);
            animation.setDuration(ANIM_DURATION);
            tagView.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    noteAdapter.removeNote(bookHighLight);
                    decreaseNoteCount(bookHighLight);
                    // When the list is empty the page finishes right away, without refreshing the
                    // adapter.
                    if (noteAdapter.getCount() == 0) {
                        finish();
                        return;
                    }
                    noteAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void showExportDialog(final BookNoteData rsp) {
        // With no highlights and no ideas, a toast is shown and no dialog opens.
        if (rsp == null || ((rsp.highLights == null || rsp.highLights.size() == 0) && (rsp.ideas == null || rsp.ideas.size() == 0))) {
            APP.showToast(com.vellelor.xincao.kuaidiankanshu.R.string.cloud_tip_note_none);
            return;
        }
        // LinkedHashMap keeps insertion order, so local export is listed before sharing. The keys
        // 5 and 6 come back as the item id that the switch below matches.
        Map<Integer, String> data = new LinkedHashMap<Integer, String>();
        data.put(5, APP.getResources().getString(com.vellelor.xincao.kuaidiankanshu.R.string.cloud_my_notebook_daochu_local));
        data.put(6, APP.getResources().getString(com.vellelor.xincao.kuaidiankanshu.R.string.cloud_my_notebook_daochu_other));

        // 创建列表Dialog
        mListDialogHelper = new ListDialogHelper(getActivity(), data);
        OnZYItemClickListener listener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id) {

                mListDialogHelper.updateView(position);
                switch ((int) id) {
                    case 5:
                        exportNotesToFile(rsp);
                        break;
                    case 6:
                        shareNotes(rsp);
                        break;
                }
            }
        };
        mListDialogHelper.buildDialogSys(getActivity(), listener).show();
    }

    private void exportNotesToFile(BookNoteData rsp) {
        FileOutputStream fos = null;
        try {
            // Repeats the emptiness check, so calling this method with no notes writes no file.
            if (rsp != null && ((rsp.highLights != null && rsp.highLights.size() != 0) || (rsp.ideas != null && rsp.ideas.size() != 0))) {
                String filePath = PATH.getNoteBook();
                if (!FILE.isDirExist(filePath)) {
                    FILE.createDir(filePath);
                }
                // The file is named "<book name>-<note label>.txt" in the notebook directory.
                // FileOutputStream truncates an existing file, so exporting again replaces its
                // content.
                String fileName = rsp.bookName + "-" + APP.getString(com.vellelor.xincao.kuaidiankanshu.R.string.read_bz);
                //保存到书籍笔记文件夹
                filePath = filePath + fileName + ".txt";
                File file = new File(filePath);
                file.createNewFile();
                fos = new FileOutputStream(file);
                String text = buildNoteText(rsp);
                // The text is written as UTF-8, and a dialog then shows the full file path. Any
                // failure skips the dialog, and the stream is still closed in finally.
                fos.write(text.getBytes("UTF-8"));
                final String tip = String.format(APP.getString(com.vellelor.xincao.kuaidiankanshu.R.string.cloud_my_notebook_Export_SUC), filePath);
                APP.showDialog_OK(APP.getString(com.vellelor.xincao.kuaidiankanshu.R.string.cloud_my_notebook_edit_daochu), tip, null, null);
            }
        } catch (Exception e) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void shareNotes(BookNoteData rsp) {
        // The subject reuses the export file name. shareText returns without showing anything when
        // the built text is empty.
        shareText(rsp.bookName + "-" + APP.getString(com.vellelor.xincao.kuaidiankanshu.R.string.read_bz), buildNoteText(rsp));
    }

    /**
     * 把划线和想法整理成导出用的文本
     */
    private String buildNoteText(BookNoteData rsp) {

        StringBuilder sb = new StringBuilder();
        try {
            if (!(rsp != null && ((rsp.highLights != null && rsp.highLights.size() != 0) || (rsp.ideas != null && rsp.ideas.size() != 0)))) {
                return sb.toString();
            }
            // Highlights and ideas are merged into one list so that they are dated and ordered
            // together.
            ArrayList<LocalIdeaBean> list = new ArrayList<LocalIdeaBean>();

            if (rsp.highLights != null) {
                list.addAll(rsp.highLights);
            }
            if (rsp.ideas != null) {
                list.addAll(rsp.ideas);
            }

            // 排序
            Collections.sort(list, new Comparator<LocalIdeaBean>() {
                @Override
                public int compare(LocalIdeaBean item1, LocalIdeaBean item2) {
                    // The sort is newest first. The loop below walks from the end, so the text
                    // lists the oldest note first: styles 300, 100, 200 sort to 300, 200, 100 and
                    // print as 100, 200, 300.
                    return item1.style > item2.style ? -1 : 1; //根据时间倒序
                }
            });

            int size = list.size();
            for (int i = (size - 1); i >= 0; i--) {
                LocalIdeaBean idea = list.get(i);
                // Only emoticon markup in the remark is converted; the summary is written
                // unchanged.
                String remarkIdea = ZyEditorHelper.fromHtmlOnlyHandleEmot(idea.remark);

                // Entries without a start position are skipped. Each written entry is a date line,
                // an original-text line and an idea line, followed by a blank line, all separated
                // by CRLF.
                if (!StringUtil.isEmpty(idea.positionS)) {
                    String date = (String) DateFormat.format("yyyy-MM-dd", idea.style);
                    sb.append(date).append("\r\n");
                    sb.append("原文：").append(idea.summary).append("\r\n");
                    sb.append("想法：").append(StringUtil.isEmpty(remarkIdea) ? "" : remarkIdea).append("\r\n").append("\r\n");
                }
            }
        } catch (Exception e) {
        }
        return sb.toString();
    }

    private void shareText(String title, String result) {
        if (StringUtil.isEmpty(result))
            return;

        // A plain-text ACTION_SEND goes through the system chooser. The subject is added only when
        // a title is given, and a failure to start the activity is only printed.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, result);
        if (title != null)
            share.putExtra(Intent.EXTRA_SUBJECT, title);

        try {
            APP.getCurrActivity().startActivity(Intent.createChooser(share, APP.getString(com.vellelor.xincao.kuaidiankanshu.R.string.choose_title)));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void assembleToolbar() {
        // Falls back to the generic highlight-and-note title when the presenter has no book name.
        if (TextUtils.isEmpty(mPresenter.bookName)) {
            mToolbar.setTitle(com.vellelor.xincao.kuaidiankanshu.R.string.high_line_note);
        } else {
            mToolbar.setTitle(mPresenter.bookName);
        }
        mToolbar.inflateMenu(com.vellelor.xincao.kuaidiankanshu.R.menu.menu_booknote);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        // Every menu item opens the export dialog for the presenter's current response, without
        // checking which item was tapped.
        showExportDialog(mPresenter.response);
        return super.onToolMenuItemClick(item);
    }

    public static void reportNoteEvent(String pageType, String pageName, String pageKey, String cli_res_type, String resId) {
        ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
        eventMap.put(PAGE_TYPE, pageType);
        if (pageName != null) {
            eventMap.put(PAGE_NAME, pageName);
        }
        if (pageKey != null) {
            eventMap.put(PAGE_KEY, pageKey);
        }
        if (cli_res_type != null) {
            eventMap.put(CLI_RES_TYPE, cli_res_type);
        }
        if (resId != null) {
            eventMap.put(CLI_RES_ID, resId);
        }
        PluginRely.clickEvent(eventMap, true, null);
    }

    public void refreshNotes(BookNoteData cRestoreRsp) {
        // Replaces the adapter's data with the restored response and redraws the list.
        noteAdapter.setResponse(cRestoreRsp);
        noteAdapter.notifyDataSetChanged();
    }
}
