/*
 * Rest-reminder screen that closes itself after about five seconds or when the confirm image is
 * tapped. A background thread ticks every 50 ms, and once 5000 ms have passed it waits 300 ms more
 * and posts message 453, which the handler turns into finish(). The confirm tap can switch
 * reminders off through ConfigChanger and reports the choice with the book name and id from the
 * intent. Volume keys are swallowed while the screen is shown.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.PageEventReporter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;

public class Activity_RestMinder extends Activity
{

    /**
     * This is the countdown length in milliseconds. At 50 ms per tick, the thread sends 5000 / 50
     * = 100 tick messages before closing.
     */
    public static final int REST_TIME_MS = 5 * 1000;

    public static final int PROGRESS_MAX = 100;

    private CheckBox        noRemindCheckBox;

    private ImageView       yesButton;

    private String          bookName;

    private int             bookId;

    boolean                 isPaused     = false;
    Thread restThread = new Thread() {

        @Override
        public void run()
        {
            // 剩余等待时间
            int msLeft = REST_TIME_MS;
            // 每个间隔更新时间
            final int UPDATE_GAP = 50;
            // An interrupted sleep skips both the tick message and the decrement. That tick is
            // therefore repeated, so the wait is never shortened.
            while (msLeft > 0)
            {
                try
                {
                    Thread.currentThread().sleep(UPDATE_GAP);
                    Message msg = new Message();
                    msg.what = 452;
                    msg.arg1 = 1;
                    // The handler below treats tick messages (what 452, arg1 1) as no-ops.
                    handler.sendMessage(msg);
                    msLeft -= UPDATE_GAP;
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            try
            {
                Thread.currentThread().sleep(300);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(453);
        }
    };

    /**
     * The handler is created while the activity is constructed, so it uses the main looper.
     * finish() therefore runs on the UI thread even though the messages come from restThread.
     */
    Handler handler = new Handler() {

                        @Override
                        public void handleMessage(Message msg)
                        {
                            super.handleMessage(msg);
                            switch (msg.what)
                            {

                            case 452:
                            {
                                break;
                            }
                            case 453:
                            {
                                Activity_RestMinder.this.finish();
                                break;
                            }

                            }
                        }
                    };

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.read_restminder);
        noRemindCheckBox = (CheckBox) findViewById(R.id.restminder_no_id);
        yesButton = (ImageView) findViewById(R.id.yes_btn_id);
        yesButton.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                // The report sends "1" when the box is checked and "2" otherwise. bookName and
                // bookId are filled in further down in onCreate, before any click can arrive.
                if (noRemindCheckBox.isChecked())
                {
                    // 记录不再提示
                    int timeFlag = 0;
                    new ConfigChanger().restMindTimeTo(timeFlag);
                }
                PageEventReporter.clickKnowEvent(bookName, bookId + "", noRemindCheckBox.isChecked() ? "1" : "2");
                finish();
            }
        });

        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            yesButton.setImageResource(R.drawable.remind_night_switch_0);
            noRemindCheckBox.setBackgroundResource(R.drawable.switch_remain_night_selector);
            ((ImageView) findViewById(R.id.rest_cup)).setImageResource(R.drawable.restreminder_cup_night);
            findViewById(R.id.bg_remain).setBackgroundColor(APP.getResources().getColor(R.color.color_read_tip_night));
        }


        bookName = this.getIntent().getStringExtra("bname");
        // bookId falls back to 0 when the intent has no "bid" extra.
        bookId = this.getIntent().getIntExtra("bid", 0);

        PageEventReporter.showRestReminderExpose(bookName, bookId + "");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
        // Volume presses are consumed here and in onKeyUp, so they neither change the volume nor
        // reach super.
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            return true;

        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {

        switch (keyCode)
        {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            return true;

        default:
            break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (!isPaused)
        {
            // A Thread can be started only once. The NEW-state check keeps later onResume calls
            // from starting it again, which would throw IllegalThreadStateException.
            if (restThread.getState() == Thread.State.NEW)
            {
                restThread.start();
            }
        }
    }
}
