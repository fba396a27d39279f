package youdao;

import android.app.Activity;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;

/**
 * Stand-in for the note service's export SDK (youdao.YoudaoNoteExporter), which can't be had: with
 * no account or server to send the note to, an export tells the user it failed.
 */
public class YoudaoNoteExporter {
    public YoudaoNoteExporter(Activity activity) {
    }

    public void export(String title, String noteBody) {
        APP.showToast(R.string.export_fail);
    }
}
