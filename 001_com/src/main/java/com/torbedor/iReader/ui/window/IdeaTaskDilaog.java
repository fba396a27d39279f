/*
 * Centered dialog that shows push text with an obtain button, a close button and a never-tip
 * checkbox. The checkbox value is saved under key_idea_task_never_tip every time it changes.
 * Obtain runs the caller's IObtainListener and records a draw click event through BEvent. Both
 * buttons then dismiss the dialog, and dismiss records a close event when the checkbox is checked.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

public class IdeaTaskDilaog extends BaseDialog implements View.OnClickListener {

    private CheckBox deleteSourceCheckBox;//不再提示
    private TextView msgView;//文本
    private TextView obtainButton;//去获取
    private ImageView closeButton;
    private IObtainListener obtainListener;

    private String pushContent;

    /**
     * Writes on every toggle, so the stored value follows the checkbox even if the dialog is never
     * closed through its buttons.
     */
    private CompoundButton.OnCheckedChangeListener neverTipListener=new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            SPHelperTemp.getInstance().setBoolean("key_idea_task_never_tip",b);
        }
    };

    public IdeaTaskDilaog(Context context, String pushContent, IObtainListener iObtainListener) {
        super(context, R.style.Overwrite_ThemeOverlay_AppCompat_Dialog_Alert);
        // Touches outside the dialog do not cancel it, so it closes through its buttons or other
        // dismiss calls.
        setCanceledOnTouchOutside(false);
        this.pushContent = pushContent;
        this.obtainListener = iObtainListener;
    }

    @Override
    protected int getDialogGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_idea_task);
        deleteSourceCheckBox = (CheckBox) findViewById(R.id.delete_source_checkbox);
        msgView = (TextView) findViewById(R.id.idea_task_msg);
        obtainButton = (TextView) findViewById(R.id.idea_task_obtain);
        closeButton = (ImageView) findViewById(R.id.idea_task_close);

        deleteSourceCheckBox.setOnCheckedChangeListener(neverTipListener);
        msgView.setText(pushContent);
        obtainButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the obtain button runs the listener and logs an event. A null listener skips the
        // callback, but the event is still recorded.
        if (view == obtainButton) {
            if (this.obtainListener != null) {
                this.obtainListener.onObtain();
            }
            ArrayMap<String,String> arrayMap=new ArrayMap<>();
            arrayMap.put("page_type","reading");
            arrayMap.put("page_name","书籍阅读页");
            arrayMap.put("cli_res_type","draw");
            arrayMap.put("block_type","window");
            arrayMap.put("block_name","想法任务弹窗");
            arrayMap.put("block_id","");
            arrayMap.put("block_pos","");
            BEvent.clickEvent(arrayMap,true,null);
        }
        // Both buttons end here, so obtain also goes through the overridden dismiss.
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Logging happens after super.dismiss() and only when the checkbox is checked. If obtain
        // is pressed with the box checked, both the draw event and the close event are recorded.
        if(deleteSourceCheckBox.isChecked()){
            ArrayMap<String,String> arrayMap=new ArrayMap<>();
            arrayMap.put("page_type","reading");
            arrayMap.put("page_name","书籍阅读页");
            arrayMap.put("cli_res_type","close");
            arrayMap.put("block_type","window");
            arrayMap.put("block_name","想法任务弹窗");
            arrayMap.put("block_id","");
            arrayMap.put("block_pos","");
            BEvent.clickEvent(arrayMap,true,null);
        }
    }

    public interface IObtainListener {
        void onObtain();
    }
}
