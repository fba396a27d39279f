package com.torbedor.iReader.read.ui;

import java.io.File;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderProbeTest {
    public static void dump(View v, String ind) {
        if (!v.isShown()) return;
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        String id = "";
        try { id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : ""; } catch (Exception e) {}
        System.out.println("PROBE " + ind + v.getClass().getSimpleName() + " " + id + t + (v.hasOnClickListeners() ? " [click]" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
    @Test
    public void probe() throws Exception {
        ReaderScreen.startApp();
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            sb.append("第").append(c).append("章 标题").append(c).append("\n");
            for (int i = 0; i < 200; i++) sb.append("这是第").append(c).append("章的第").append(i).append("行文字。\n");
        }
        File f = ReaderScreen.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "book.txt"), sb.toString().getBytes("UTF-8"));
        ReaderScreen r = ReaderScreen.open(f.getPath());
        System.out.println("PROBE pos=" + r.fragment.layoutCore.getPosition() + " w=" + r.fragment.bookView.getWidth());
        r.key(android.view.KeyEvent.KEYCODE_VOLUME_DOWN);
        System.out.println("PROBE key pos=" + r.fragment.layoutCore.getPosition());
        r.tap(0.9f, 0.5f);
        System.out.println("PROBE tap pos=" + r.fragment.layoutCore.getPosition());
        r.tap(0.5f, 0.5f);
        for (View root : ReaderScreen.roots()) { System.out.println("PROBE ROOT " + root); dump(root, ""); }
    }
}
