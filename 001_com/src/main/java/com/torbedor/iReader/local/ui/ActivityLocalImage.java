/*
 * Lets the user browse folders for image files and apply one: onCreate sets up the shared scanning
 * base for images, item clicks descend into folders, scan results arrive as message 802 and the
 * apply action as message 808, which hands the path to UpdateCoverReceiver with the optional
 * BookPath.
 */
package com.torbedor.iReader.local.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.receiver.UpdateCoverReceiver;
import com.torbedor.iReader.local.filelocal.FileLocalListView;
import com.torbedor.iReader.tools.StorageUtil;

import app.bookshelf.ExtensionFileFilter;
import app.bookshelf.FileBrowserAdapter;

import java.util.ArrayList;

/**
 * 选择本地图片：按文件夹浏览图片，点“应用”后把图片设为阅读背景（传入 BookPath 时为该书封面）
 */
public class ActivityLocalImage extends ActivityLocalBase
{
    private String bookPath;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // BookPath may be absent, leaving bookPath null for UpdateCoverReceiver.
        bookPath = getIntent() == null ? null : getIntent().getStringExtra("BookPath");
        // 图片模式：路径和扫描类型弹窗都按图片处理
        recursive = true;
        extFilters = ExtensionFileFilter.IMAGE_EXTENSIONS;
        // The SD card path is used only when the base left currentPath empty.
        if (TextUtils.isEmpty(currentPath))
            currentPath = StorageUtil.getSdcardPath();

        // The layout must be set before findViewById, or listView would be null.
        setContentView(R.layout.file_browser_two);
        initViews();
        listView = (FileLocalListView) findViewById(R.id.file_browser_list_id);
        listView.setSortType(SPHelper.getInstance().getInt("fileSortType", TYPE_TWO));
        fileAdapter = new FileBrowserAdapter(this, getHandler(), null, MODE_ONE);
        listView.setAdapter(fileAdapter);
        listView.setListenerLabelCall(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                FileItem item = (FileItem) fileAdapter.getItem(position);
                // Label rows and plain files are ignored; only a folder row starts a new scan.
                if (item != null && !item.isLabel() && item.isDirectory())
                {
                    // The first visible row is stored under the path of the folder being left
                    // before the chosen folder is scanned.
                    positionMap.put(currentPath, listView.getFirstVisiblePosition());
                    startScan(item.getFullPath(), extFilters, false);
                }
            }
        });
        startScan(currentPath, extFilters, false);
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
        case 802:
            dismissProgress();
            // msg.obj is taken to be the FileItem list from the scan; the cast is unchecked.
            showItems((ArrayList<FileItem>) msg.obj);
            return true;
        case 808:
            // Only the view named by arg2 as R.id.defualt_compoundButton, with a non-empty path in
            // obj, triggers applyImage; the message is consumed either way.
            if (msg.arg2 == R.id.defualt_compoundButton && !TextUtils.isEmpty((String) msg.obj))
                applyImage((String) msg.obj);
            return true;
        default:
            return super.handleMessage(msg);
        }
    }

    private void applyImage(String imagePath)
    {
        Intent intent = new Intent(UpdateCoverReceiver.ACTION_UPDATE_COVER);
        intent.putExtra("key_cover_path", imagePath);
        // onReceive is called directly rather than through a broadcast, so the update runs at once
        // on this thread; the activity stays open after setResult.
        new UpdateCoverReceiver(this, bookPath).onReceive(this, intent);
        setResult(RESULT_OK);
    }

    @Override
    public void setSelectedIndex(int index)
    {
        listView.setSelection(index);
    }

    @Override
    public void refreshContent()
    {
        fileAdapter.notifyDataSetChanged();
    }
}
