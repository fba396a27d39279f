/*
 * Header row for the wonderful-notes section with a toggle button. On bind it reads from the panel
 * whether local notes are showing and sets the icon to match. A tap flips that state, updates the
 * icon, passes the row position to the listener's onPageSelected and sends a click event with the
 * new state. Without a listener a tap does nothing.
 */
package app.note.ui;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.idea.bean.IdeaUiTyped;
import com.torbedor.iReader.idea.bean.UiTypeProvider;
import com.torbedor.iReader.read.Book.BaseBook;

import app.rennelio.RenneLioPanel;

public class WonderfulSwitchHolder extends BaseNoteHolder<UiTypeProvider> implements View.OnClickListener {

    private IdeaUiTyped noteBlock;
    private ImageView switchButton;
    private TextView title;
    private View topShadow;
    /**
     * true shows the close icon; bind resets it from the panel whenever a panel was given.
     */
    private boolean switchOff = false;
    private RenneLioPanel noteManager;
    private BaseBook book;
    private int themeColor;

    public WonderfulSwitchHolder(Context context, View itemView) {
        super(context, itemView);
    }

    public WonderfulSwitchHolder(Context context, RenneLioPanel noteManager) {
        this(context, View.inflate(context, R.layout.wonderful_note_switch_layout, null));
        this.noteManager = noteManager;
        if(noteManager != null) {
            book = noteManager.getBook();
            themeColor = noteManager.getFontColor();
        }
    }

    @Override
    protected void initView(View itemView) {
        switchButton = itemView.findViewById(R.id.switch_button);
        switchButton.setOnClickListener(this);
        // The title is looked up with the support library's title id rather than one from the
        // app's own resources.
        title = itemView.findViewById(android.support.v4.R.id.title);
        topShadow = itemView.findViewById(R.id.top_shadow);
    }

    @Override
    public void bind(UiTypeProvider item, int position) {
        super.bind(item, position);
        if(item != null) {
            // Any non-null item is cast to IdeaUiTyped, so the adapter must only bind that type
            // here.
            this.noteBlock = (IdeaUiTyped) item;
            if(noteManager != null) {
                // The panel's isShowingLocal is the source of truth on bind; a tap flips the local
                // copy first, and the next bind syncs it again.
                switchOff = noteManager.isShowingLocal();
            }
            updateSwitchImage();
            applyTheme();
        }
    }

    private void updateSwitchImage() {
        if(switchOff) {
            switchButton.setImageResource(R.drawable.icon_wonderful_note_close);
        } else {
            switchButton.setImageResource(R.drawable.icon_wonderful_note_open);
        }
    }

    @Override
    protected void applyTheme() {
        if(themeColor != 0) {
            int lightAlpha = themeColor >>> 24;
            int moreLightAlpha = (int) (0.1f * lightAlpha);
            // Example: theme alpha 128 gives divider alpha 12 (0x0C) with the same RGB.
            int divColor = (moreLightAlpha << 24) + (themeColor & 0x00ffffff);
            title.setTextColor(themeColor);
            topShadow.setBackgroundColor(divColor);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == switchButton) {
            if(listener != null) {
                // The flip happens before the report, so the event carries the new state: going
                // from off to on reports "open".
                switchOff = !switchOff;
                updateSwitchImage();
                listener.onPageSelected(position);
                reportSwitch(switchOff);
            }
        }
    }

    private void reportSwitch(boolean switchOff) {
        ArrayMap<String, String> arg = new ArrayMap<String, String>();
        arg.put("page_type", "read_note");
        arg.put("page_name", "阅读页目录想法");
        arg.put("page_key", String.valueOf(book.getBookItem().mBookID));
        arg.put("cli_res_type", switchOff ? "close" : "open");
        arg.put("cli_res_name", "");
        arg.put("cli_res_id", "");
        arg.put("cli_res_pos", "");
        arg.put("block_type", "note");
        arg.put("block_name", "精彩想法");
        arg.put("block_id", noteBlock.getIdeaId());
        // block_pos is this header's adapter position from the last bind.
        arg.put("block_pos", String.valueOf(position));
        BEvent.clickEvent(arg, true, null);
    }
}
