/*
 * Binds one locally stored note to a list row: a colored dot, the chapter name, a relative time,
 * the quoted text (optionally converted), and the remark when there is one, then tints the labels
 * from the panel's font color. A tap passes the row position to the listener's onPageSelected and
 * sends a click event; a long press passes it to onPageRemoved. The book and the theme color come
 * from the panel at construction. Without a panel, setChapterName writes nothing and applyTheme
 * changes no colors.
 */
package app.note.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.UiTypeProvider;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import app.rennelio.RenneLioPanel;

public class LocalNoteHolder extends BaseNoteHolder<UiTypeProvider> implements View.OnClickListener, View.OnLongClickListener {

    private TextView chapterNameText;
    private TextView quotationText;
    private TextView publishDate;
    private TextView noteText;
    private TextView quotationPrefix;
    private TextView notePrefix;
    private View colorPoint;
    private View divider;

    private LocalIdeaBean idea;
    private BaseBook book;
    /**
     * Zero means no theme color; applyTheme then leaves the layout's own colors in place.
     */
    private int themeColor;

    public LocalNoteHolder(Context context, RenneLioPanel noteManager) {
        // The view is inflated with no parent, and book and themeColor are assigned only after
        // initView has already run in the base constructor.
        this(context, View.inflate(context, R.layout.local_note_item_layout, null));
        if(noteManager != null) {
            this.book = noteManager.getBook();
            this.themeColor = noteManager.getFontColor();
        }
    }

    public LocalNoteHolder(Context context, View itemView) {
        super(context, itemView);
    }

    @Override
    protected void initView(View itemView) {
        // The base constructor assigns this.itemView before calling initView, so the field and the
        // parameter are the same view here.
        this.itemView.setOnClickListener(this);
        this.itemView.setOnLongClickListener(this);
        colorPoint = itemView.findViewById(R.id.color_point);
        chapterNameText = itemView.findViewById(R.id.chapter_name_txt);
        publishDate = itemView.findViewById(R.id.publish_date);
        quotationPrefix = itemView.findViewById(R.id.quotation_prefix);
        quotationText = itemView.findViewById(R.id.quotation_text);
        notePrefix = itemView.findViewById(R.id.note_prefix);
        noteText = itemView.findViewById(R.id.note_text);
        divider = itemView.findViewById(R.id.divider);
    }

    @Override
    public void bind(UiTypeProvider item, int position) {
        super.bind(item, position);
        // The instanceof test also rejects null; any other item type leaves the row showing
        // whatever it showed before.
        if(item != null && item instanceof LocalIdeaBean) {
            this.position = position;
            this.idea = (LocalIdeaBean) item;
            // Only non-percent entries are cast to BookHighLight for their color; for percent
            // entries the dot keeps its previous background.
            if(!idea.isPercent()) {
                BookHighLight hilight = (BookHighLight) idea;
                setColorPointColor(colorPoint, hilight.color);
            }
            // positionS is the key passed to book.getChapterName to look up the chapter title.
            setChapterName(chapterNameText, idea.positionS);
            // idea.style is passed both to compute the elapsed time and to format the resulting
            // string.
            publishDate.setText(Util.getTimeString(Util.getTimePassed(idea.style), idea.style));
            String quotation = idea.summary;
            // When the read config's language flag is set, the summary goes through
            // core.convertStrFanJian with mode 1 on every bind; the result is not cached.
            if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
                quotation = core.convertStrFanJian(quotation, 1);
            }
            quotationText.setText(quotation);
            String text = idea.remark;
            // A null or empty remark hides both the prefix and the text; otherwise the shown text
            // is remarkSimpleFormat, not the raw remark.
            if(TextUtils.isEmpty(text)) {
                notePrefix.setVisibility(View.GONE);
                noteText.setVisibility(View.GONE);
            } else {
                notePrefix.setVisibility(View.VISIBLE);
                noteText.setVisibility(View.VISIBLE);
                noteText.setText(this.idea.remarkSimpleFormat);
            }
            applyTheme();
        }
    }

    // Maps the highlight color to the dot color; unknown colors fall back to red
    private void setColorPointColor(View colorPoint, int color) {
        int resColor;
        switch (color) {
            case -12408335:
                resColor = APP.getResources().getColor(R.color.color_FF42a9f1);
                break;
            case -11093194:
                resColor = APP.getResources().getColor(R.color.color_FF56bb36);
                break;
            case -6004769:
                resColor = APP.getResources().getColor(R.color.color_FFa45fdf);
                break;
            default:
                resColor = APP.getResources().getColor(R.color.color_FFE8554D);
                break;
        }
        // A new oval drawable is built on every call, with the chosen color first passed through
        // Util.getNightColor.
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Util.getNightColor(resColor));
        colorPoint.setBackgroundDrawable(bg);
    }

    private void setChapterName(TextView chapterNameView, String formatPercent) {
        String draftText;
        // With no book the view is not touched, so a reused row keeps the chapter name it had
        // before.
        if (book != null) {
            draftText = book.getChapterName(formatPercent);
            if(!TextUtils.isEmpty(draftText)) {
                chapterNameView.setText(draftText);
            } else {
                chapterNameView.setText("");
            }
        }
    }

    // Derives the divider and label colors from the theme color by scaling its alpha
    @Override
    protected void applyTheme() {
        if(themeColor != 0) {
            // >>> keeps the alpha unsigned (0 to 255). Example: themeColor 0xFF333333 gives alpha
            // 255, divider alpha 25 (0x19) for 0x19333333 and label alpha 178 (0xB2) for
            // 0xB2333333; adding works like OR because the alpha and RGB bits never overlap.
            int lightAlpha = themeColor >>> 24;
            int moreLightAlpha = (int) (0.1f * lightAlpha);
            int divColor = (moreLightAlpha << 24) + (themeColor & 0x00ffffff);
            int labelColor = ((int) (0.7f * lightAlpha) << 24) + (themeColor & 0x00ffffff);

            chapterNameText.setTextColor(labelColor);
            publishDate.setTextColor(labelColor);
            quotationPrefix.setTextColor(labelColor);
            quotationText.setTextColor(themeColor);
            notePrefix.setTextColor(labelColor);
            noteText.setTextColor(themeColor);
            divider.setBackgroundColor(divColor);
        }
    }

    @Override
    public void onClick(View v) {
        // Without a listener neither the callback nor the click event happens.
        if(listener != null) {
            listener.onPageSelected(position);
            reportNoteClick();
        }
    }

    private void reportNoteClick() {
        ArrayMap<String, String> arg = new ArrayMap<String, String>();
        arg.put("page_type", "read_note");
        arg.put("page_name", "阅读页目录想法");
        // Dereferences idea without checks, so it relies on a bound row; book may be null when
        // no panel was supplied, and the page key is then left empty.
        arg.put("page_key", book != null ? String.valueOf(book.getBookItem().mBookID) : "");
        arg.put("cli_res_type", "note");
        arg.put("cli_res_name", "");
        arg.put("cli_res_id", idea.getId());
        // position is the adapter position saved by the last bind.
        arg.put("cli_res_pos", String.valueOf(position));
        arg.put("block_type", "note");
        arg.put("block_name", "个人想法");
        arg.put("block_id", idea.circle_id);
        arg.put("block_pos", "0");
        BEvent.clickEvent(arg, true, null);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns false when there is no listener, so the long press is not consumed.
        if(listener != null) {
            listener.onPageRemoved(position);
            return true;
        }
        return false;
    }
}
