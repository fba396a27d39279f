/*
 * Drives the note list of one book: a flat list of date-label rows and note rows built from the
 * highlights and ideas in a BookNoteData. rebuildItems merges and sorts these into notes, the one
 * list that getCount, getItem, getView and removeNote all index. getView recycles rows by view
 * type and binds them through bindLabel or bindNote. The delete, edit and share taps are sent to
 * the IdeaChangeListener with an action code. Expand and collapse taps on the summary or remark
 * are handled by SpreadClickListener, which writes the new state back into the list item so that
 * recycled rows show it again.
 */
package com.torbedor.iReader.cloud3.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.cloud3.vo.BookNoteData;
import com.torbedor.iReader.cloud3.vo.IdeaChangeListener;
import com.torbedor.iReader.idea.bean.CloudIndexBean;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.widget.BookNoteFrameLayout;
import com.torbedor.iReader.widget.TopicReplyLinearLayout;

import java.util.ArrayList;
import java.util.Collections;

import cloud.dalvetec.AlreBexUtil;

/**
 * Adapter over one flat list mixing date-label rows (CloudIndexBean entries) and note rows,
 * ordered by AlreBexUtil.localIdeaStyleComparator so each label precedes the notes it heads.
 */
public class BookNoteAdapter extends BaseAdapter {

    private static final int labelType = 0;
    private static final int noteType = 1;
    private static final int topicType = 2;
    private static final int reservedType = 3;

    /**
     * Kept only to inflate layouts and resolve resources in getView and bindLabel.
     */
    private Context context;
    /**
     * Source data for rebuildItems. SpreadClickListener also reads its bookName and bookId when it
     * reports an expand event.
     */
    private BookNoteData response;
    private ArrayList<LocalIdeaBean> notes = new ArrayList<>();
    /**
     * Receives the action codes from topicClickListener. It may stay null, and then taps on those
     * icons do nothing.
     */
    private IdeaChangeListener noteCallBack;
    /**
     * 6dp gap above the summary when a chapter name is shown.
     */
    private int spacingSmall;
    /**
     * 8dp bottom margin under the remark container, used only when the remark has text.
     */
    private int spacingMedium;
    /**
     * 17dp gap above the summary when the chapter name is hidden.
     */
    private int spacingLarge;

    public BookNoteAdapter(Context context, BookNoteData response) {
        super();
        this.response = response;
        this.context = context;
        spacingSmall = Util.dipToPixel(context, 6);
        spacingMedium = Util.dipToPixel(context, 8);
        spacingLarge = Util.dipToPixel(context, 17);

        rebuildItems();
    }

    /**
     * Replaces the data and rebuilds the rows. Callers must still notify the list view, because
     * this method does not.
     */
    public void setResponse(BookNoteData response) {
        this.response = response;
        rebuildItems();
    }

    /**
     * Clears and refills notes with highlights first and then ideas, and skips any source that is
     * null. A null response leaves the list empty. Sorting runs only when there are at least two
     * rows, because a single row needs no ordering.
     */
    private void rebuildItems() {
        notes.clear();
        if (response != null) {
            if (response.highLights != null) {
                notes.addAll(response.highLights);
            }
            if (response.ideas != null) {
                notes.addAll(response.ideas);
            }
            if (notes.size() > 1) {
                Collections.sort(notes, AlreBexUtil.localIdeaStyleComparator());
            }
        }
    }

    @Override
    public int getCount() {
        return notes == null ? 0 : notes.size();
    }

    /**
     * Removes one note and drops the label above it if that label is now empty. A row counts as a
     * label here when its positionS is blank. Example: [L1, A, L2, B] with A removed becomes [L1,
     * L2, B]. The row before is L1, which is blank, so removeTitle is true. The row after is L2,
     * which is also blank, so it stays true and L1 is removed, giving [L2, B]. When the removed
     * note was last, there is no next row, so a blank row before it decides the result alone.
     */
    public void removeNote(LocalIdeaBean lightNote) {
        if (response != null) {
            int i = notes.indexOf(lightNote);
            if (i >= 0) {
                notes.remove(i);
                boolean removeTitle = false;

                // 前一条是日期标签
                if (i - 1 >= 0) {
                    LocalIdeaBean lastLight = notes.get(i - 1);
                    removeTitle |= StringUtil.isBlank(lastLight.positionS);
                }
                // 后一条也是日期标签，或已到末尾
                if (i < getCount()) {
                    LocalIdeaBean nextLight = notes.get(i);
                    removeTitle &= StringUtil.isBlank(nextLight.positionS);
                }

                if (removeTitle) {
                    // 标签下已无内容，标签一起移除
                    notes.remove(i - 1);
                }
            }
        }
    }

    /**
     * Returns -1 for an empty list or a note that is not in it. updateRemark takes a position of
     * this kind.
     */
    public int indexOfNote(LocalIdeaBean lightNote) {
        return notes == null || notes.size() == 0 ? -1 : notes.indexOf(lightNote);
    }

    /**
     * Copies the edited remark text into the row at pos and rebuilds its formatted form with
     * ZyEditorHelper.fromHtml, so that bindNote shows the new remark on the next redraw.
     */
    public void updateRemark(int pos, LocalIdeaBean note) {
        if (notes == null || notes.size() == 0) {
            return;
        }
        LocalIdeaBean subLocalNote = notes.get(pos);
        subLocalNote.remark = note.remark;
        subLocalNote.remarkFormat = ZyEditorHelper.fromHtml(subLocalNote.remark);
    }

    @Override
    public Object getItem(int position) {
        return notes == null ? null : notes.get(position);
    }

    /**
     * Null entries and CloudIndexBean entries become label rows, and every other entry is a note
     * row. The returned values must stay below getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {
        LocalIdeaBean light = (LocalIdeaBean) getItem(position);
        if (light == null || light instanceof CloudIndexBean) {
            return labelType;
        }
        return noteType;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, label and note, so the list view recycles each kind only into rows of the
        // same kind. The holder casts in getView rely on this.
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class LabelHolder {
        TextView dateView;
    }

    class NoteHolder {
        LocalIdeaBean idea;

        BookNoteFrameLayout summaryContainer;
        BookNoteFrameLayout remarkContainer;

        ImageView shareIcon;
        ImageView editIcon;
        ImageView deleteIcon;
        ImageView summaryIcon;
        ImageView remarkIcon;
        TextView timeView;
        TextView chapterNameView;
        TextView summaryView;
        TextView remarkView;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        LocalIdeaBean item = (LocalIdeaBean) getItem(position);
        if (item != null) {

            int type = getItemViewType(position);
            switch (type) {
                case labelType:
                    LabelHolder labelHolder;
                    if (convertView == null) {
                        view = LayoutInflater.from(context).inflate(R.layout.cloud_note_book_list_item_label, null);
                        labelHolder = new LabelHolder();
                    } else {
                        view = convertView;
                        labelHolder = (LabelHolder) view.getTag();
                    }
                    view.setTag(labelHolder);
                    bindLabel(labelHolder, view, item);
                    break;

                case noteType:
                    NoteHolder noteHolder;
                    if (convertView == null) {
                        view = new TopicReplyLinearLayout(context);
                        noteHolder = new NoteHolder();
                    } else {
                        view = convertView;
                        noteHolder = (NoteHolder) view.getTag();
                    }
                    view.setTag(noteHolder);
                    bindNote(noteHolder, view, item, position);
                    break;
            }
        }
        return view;
    }

    public void setNoteCallBack(IdeaChangeListener noteCallBack) {
        this.noteCallBack = noteCallBack;
    }

    /**
     * Shows the label's style field as a yyyy-MM-dd date. The background drawable is tinted with
     * the current theme color through SRC_ATOP, which keeps the drawable's shape and replaces its
     * colors.
     */
    private void bindLabel(LabelHolder labelHolder, View view, LocalIdeaBean item) {
        labelHolder.dateView = (TextView) view.findViewById(R.id.cloudnoteDate);
        labelHolder.dateView.setText(Util.getyyyy_MM_dd(item.style));
        Drawable drawable = context.getResources().getDrawable(R.drawable.note_tittle);
        drawable.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color2),
                PorterDuff.Mode.SRC_ATOP);
        labelHolder.dateView.setBackgroundDrawable(drawable);
    }

    /**
     * The holder views are looked up again on every bind, so a recycled TopicReplyLinearLayout
     * must contain all these ids. Layout params are changed in place without calling requestLayout
     * here.
     */
    private void bindNote(NoteHolder noteHolder, View view, LocalIdeaBean item, int position) {
        noteHolder.idea = item;

        noteHolder.summaryContainer = (BookNoteFrameLayout) view.findViewById(R.id.id_card_note_origin_container);
        noteHolder.remarkContainer = (BookNoteFrameLayout) view.findViewById(R.id.id_card_note_remark_container);

        noteHolder.timeView = (TextView) view.findViewById(R.id.id_card_note_time);
        noteHolder.chapterNameView = (TextView) view.findViewById(R.id.id_card_chapter_name);
        noteHolder.summaryView = (TextView) view.findViewById(R.id.id_card_note_summary);
        noteHolder.remarkView = (TextView) view.findViewById(R.id.id_card_note_content);
        noteHolder.deleteIcon = (ImageView) view.findViewById(R.id.id_card_topic_del);
        noteHolder.editIcon = (ImageView) view.findViewById(R.id.id_card_topic_edit);
        noteHolder.shareIcon = (ImageView) view.findViewById(R.id.id_card_topic_share);
        noteHolder.remarkIcon = (ImageView) view.findViewById(R.id.id_card_note_desc_iv);
        noteHolder.summaryIcon = (ImageView) view.findViewById(R.id.id_card_note_origin_desc_iv);

        noteHolder.timeView.setText(Util.getyyyy_MM_dd(item.style));
        boolean chapterEmpty = TextUtils.isEmpty(item.chapterName);
        noteHolder.chapterNameView.setVisibility(chapterEmpty ? View.GONE : View.VISIBLE);
        if (!chapterEmpty) {
            noteHolder.chapterNameView.setText(item.chapterName);
        }

        RelativeLayout.LayoutParams sumLp = (RelativeLayout.LayoutParams) noteHolder.summaryContainer.getLayoutParams();
        sumLp.topMargin = chapterEmpty ? spacingLarge : spacingSmall;

        boolean summaryEmpty = TextUtils.isEmpty(item.summary);
        // 99 lines stands for fully expanded. Collapsed summaries show 2 lines, and the limit
        // given to the container and the listener must match this.
        noteHolder.summaryView.setMaxLines(item.mIsSummarySpread ? 99 : 2);
        noteHolder.summaryView.setVisibility(summaryEmpty ? View.GONE : View.VISIBLE);
        // The summary is shown as one continuous line of text, with line breaks and tabs removed.
        noteHolder.summaryView.setText(stripLineBreaks(item.summary));

        // A new listener is made on every bind because it holds this row's views and position.
        // Tapping the text and tapping the icon both toggle the same state.
        SpreadClickListener spreadSumListener = new SpreadClickListener(noteHolder.summaryContainer,
                noteHolder.summaryView, noteHolder.summaryIcon, 2, position);
        noteHolder.summaryView.setOnClickListener(spreadSumListener);
        noteHolder.summaryIcon.setOnClickListener(spreadSumListener);
        noteHolder.summaryContainer.setIsSpread(item.mIsSummarySpread);
        noteHolder.summaryContainer.setLimitCount(2);
        noteHolder.summaryContainer.setcontentEmpty(summaryEmpty);

        boolean remarkEmpty = TextUtils.isEmpty(item.remarkFormat);
        // Remarks collapse to 3 lines, not the 2 used for summaries.
        noteHolder.remarkView.setMaxLines(item.mIsRemarkSpread ? 99 : 3);
        noteHolder.remarkView.setVisibility(remarkEmpty ? View.GONE : View.VISIBLE);
        LinearLayout.LayoutParams remLp = (LinearLayout.LayoutParams) noteHolder.remarkContainer.getLayoutParams();
        remLp.bottomMargin = remarkEmpty ? 0 : spacingMedium;
        noteHolder.remarkView.setText(item.remarkFormat);
        SpreadClickListener spreadRemListener = new SpreadClickListener(noteHolder.remarkContainer,
                noteHolder.remarkView, noteHolder.remarkIcon, 3, position);
        noteHolder.remarkView.setOnClickListener(spreadRemListener);
        noteHolder.remarkIcon.setOnClickListener(spreadRemListener);
        noteHolder.remarkContainer.setIsSpread(item.mIsRemarkSpread);
        noteHolder.remarkContainer.setcontentEmpty(remarkEmpty);
        noteHolder.remarkContainer.setLimitCount(3);

        noteHolder.shareIcon.setOnClickListener(topicClickListener);
        noteHolder.editIcon.setOnClickListener(topicClickListener);
        noteHolder.deleteIcon.setOnClickListener(topicClickListener);
        // Each icon carries its item in its tag, because the single shared topicClickListener
        // reads the item from the tapped view.
        noteHolder.shareIcon.setTag(item);
        noteHolder.editIcon.setTag(item);
        noteHolder.deleteIcon.setTag(item);
        // Only private notes show the edit icon.
        noteHolder.editIcon.setVisibility(item.isPrivate() ? View.VISIBLE : View.GONE);
    }

    /**
     * Trims the text and then removes every \n, \r and \t. Example: "  a\nb\t " trims to "a\nb\t"
     * and becomes "ab". Null or empty input gives "".
     */
    private String stripLineBreaks(String summary) {
        return !TextUtils.isEmpty(summary) ? summary.trim().replaceAll("\n", "").replaceAll("\r", "")
                .replaceAll("\t", "") : "";
    }

    /**
     * Maps the tapped icon to an action code: delete is 1, edit is 2, share is 3, and any other id
     * is 0. It passes the code with the item from the view's tag to noteCallBack.
     */
    private View.OnClickListener topicClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            LocalIdeaBean item = (LocalIdeaBean) v.getTag();
            int type = 0;
            if (R.id.id_card_topic_del == v.getId()) {
                type = 1;
            } else if (R.id.id_card_topic_edit == v.getId()) {
                type = 2;
            } else if (R.id.id_card_topic_share == v.getId()) {
                type = 3;
            }
            if (R.id.id_card_topic_del == v.getId()) {
                type = 1;
            } else if (R.id.id_card_topic_edit == v.getId()) {
                type = 2;
            } else if (R.id.id_card_topic_share == v.getId()) {
                type = 3;
            }
            if (BookNoteAdapter.this.noteCallBack != null)
                BookNoteAdapter.this.noteCallBack.onIdeaChanged(item, type);
        }
    };

    /**
     * Toggles one text block between its collapsed line limit and 99 lines. It stores the new
     * state in the list item, so the state outlives the recycled views, and it reports each
     * expand.
     */
    private class SpreadClickListener implements View.OnClickListener {

        private int limitLines;
        private TextView textView;
        private ImageView iconView;
        private BookNoteFrameLayout container;
        /**
         * The row index at bind time. It is used to find the list item whose spread flag is
         * updated.
         */
        private int position;

        public SpreadClickListener(BookNoteFrameLayout container, TextView v, ImageView icon, int limitLine,
                                   int position) {
            this.textView = v;
            this.iconView = icon;
            this.limitLines = limitLine;
            this.position = position;
            this.container = container;
        }

        @Override
        public void onClick(View v) {
            // An icon set to GONE means the block is expanded now, so this tap collapses it. A
            // visible icon means it expands. All later steps use !spread as the new expanded
            // state.
            final boolean spread = iconView.getVisibility() == View.GONE;
            container.setIsSpread(!spread);
            textView.setMaxLines(spread ? limitLines : 99);
            iconView.setVisibility(spread ? View.VISIBLE : View.GONE);

            String cliResType = null;
            // 点击内容也需要处理逻辑
            if (v.getId() == R.id.id_card_note_content || v.getId() == R.id.id_card_note_desc_iv) {
                notes.get(position).mIsRemarkSpread = !spread;
                cliResType = spread ? null : "open";
            } else if (v.getId() == R.id.id_card_note_summary || v.getId() == R.id.id_card_note_origin_desc_iv) {
                notes.get(position).mIsSummarySpread = !spread;
                cliResType = spread ? null : "bk";
            }

            // Only expand taps are reported, with "open" for remarks and "bk" for summaries.
            if (!spread) {
                // 埋点展开统计
                BookNoteListFragment.reportNoteEvent("note_list", response.bookName, response.bookId, cliResType,
                        String.valueOf(notes.get(position).getUnique()));
            }
        }
    }
}
