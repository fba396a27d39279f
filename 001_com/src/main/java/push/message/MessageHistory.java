/*
 * Keeps a process-wide list of the last ten message ids, newest first, so that repeated messages
 * can be told apart from new ones. The singleton loads the list once from preferences when it is
 * created. recordMessage updates it only in memory, and it is written back only when save is
 * called.
 */
package push.message;

import android.text.TextUtils;

import com.torbedor.nocket.core.PrefsManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageHistory {

    private static final int MAX_HISTORY_SIZE = 10;
    private static final String SEPARATOR = "-";

    private static MessageHistory INSTANCE = new MessageHistory();
    private List<String> history = null;

    public static MessageHistory getInstance() {
        return INSTANCE;
    }

    private MessageHistory() {
        history = new CopyOnWriteArrayList<>();
        String strData = PrefsManager.getInstance().getCachedString("key_nocket_messid_history", "");
        if (strData != null && !TextUtils.isEmpty(strData.trim())) {
            history.clear();
            history.addAll(Arrays.asList(strData.split(SEPARATOR)));
        }
    }

    /**
     * Returns false for an id already present; that id is moved to the front instead of being
     * added again. For a new id when ten entries are stored, the oldest at index 9 is dropped
     * before the new id goes in at index 0.
     */
    public boolean recordMessage(MessageInfo message) {
        // 去重
        boolean isNew = !history.remove(String.valueOf(message.getId()));
        // 超过长度，移除最后一个
        if (isNew && history.size() >= MAX_HISTORY_SIZE) {
            history.remove(MAX_HISTORY_SIZE - 1);
        }
        // 存起来
        history.add(0, String.valueOf(message.getId()));

        return isNew;
    }

    /**
     * Nothing is written when the list is empty, so an earlier stored value stays as it was.
     */
    public void save(){
        if (history != null && history.size() > 0){
            StringBuilder historyKey = new StringBuilder();
            for (int i = 0; i < history.size(); i++) {
                if (i != 0) {
                    historyKey.append(SEPARATOR);
                }
                historyKey.append(history.get(i));
            }
            PrefsManager.getInstance().updateString("key_nocket_messid_history", historyKey.toString(), "");
        }
    }

}
