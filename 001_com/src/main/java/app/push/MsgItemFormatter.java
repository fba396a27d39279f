/*
 * Precomputes the styled title and content of each message item by running the raw text through
 * the editor helper's emoticon-only HTML conversion and storing the result on the item. Empty
 * fields are skipped and keep their previous formatted values; the items are changed in place.
 */
package app.push;

import android.text.SpannableStringBuilder;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import java.util.List;

public class MsgItemFormatter {

    public static void formatItems(List<MsgItemData> items) {
        for (int i = 0; i < items.size(); i++) {
            MsgItemData itemData = items.get(i);
            if (!StringUtil.isEmpty(itemData.getTitle())) {
                SpannableStringBuilder title = new SpannableStringBuilder(ZyEditorHelper.fromHtmlOnlyHandleEmot(itemData.getTitle()));
                itemData.setTitleFormat(title);
            }
            if (!StringUtil.isEmpty(itemData.getContent())) {
                SpannableStringBuilder content = new SpannableStringBuilder(ZyEditorHelper.fromHtmlOnlyHandleEmot(itemData.getContent()));
                itemData.setContentFormat(content);
            }
        }
    }

}
