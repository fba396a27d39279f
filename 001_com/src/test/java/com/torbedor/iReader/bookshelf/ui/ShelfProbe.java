package com.torbedor.iReader.bookshelf.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShelfProbe {
    @Test
    public void probe() throws Exception {
        NewProcess.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082010a0282010100")};
        String path = PATH.getBookDir() + "probe.txt";
        FileOutputStream out = new FileOutputStream(path);
        out.write("第一章 开始\n正文".getBytes("UTF-8"));
        out.close();
        BookItem book = new BookItem(path);
        book.mName = "probe";
        book.mType = 1;
        DBAdapter.getInstance().insertBook(book);
        ActivityBookShelf activity = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        for (int i = 0; i < 30; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        dump(activity.getWindow().getDecorView(), "");
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("PROBE next " + next);
    }

    static void dump(View v, String ind) {
        String extra = v instanceof BookImageView ? " holder=" + ((BookImageView) v).getTag() : "";
        if (v.getClass().getName().contains("torbedor") || v instanceof android.widget.AdapterView)
            System.out.println("PROBE " + ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + extra);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
}
