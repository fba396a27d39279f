/*
 * Stores editor drafts as JSON files in the editor draft directory. Files are keyed by entrance
 * and keyword: the formal draft is "<entrance>_<keyword>" and the pause draft is
 * "<entrance>_onPause_<keyword>". saveDraft always writes the pause file. loadDraft then promotes
 * any pause file over the formal one before parsing, so the newest save wins. deleteDraft removes
 * both files.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 草稿管理
 */
public class EditorDraftHelper {

    /**
     * 暂停草稿文件名中的标识
     */
    private static final String PAUSE_TAG = "onPause";

    /**
     * 获取当前草稿信息
     *
     * @param entrance 入口及样式
     * @param keyword  获取关键字
     * @return 解析后的草稿
     */
    public static ParserResultInfo loadDraft(final int entrance, String keyword) {
        //顺序获取草稿箱中全部文件
        FILE.createDir(PATH.getEditorDraftDir());
        // Stays null when no matching formal draft exists, or the directory cannot be listed.
        ParserResultInfo resultInfo = null;
        // The trailing underscore keeps entrance 1 from matching files of entrance 11.
        final String rootName = entrance + "_";
        File draftRoot = new File(PATH.getEditorDraftDir());
        //判断当前入口下有没有草稿
        File[] files = draftRoot.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(rootName);
            }
        });
        // listFiles returns null when the directory cannot be read.
        if (files != null && files.length > 0) {
            File pauseDraft = null;
            File formalDraft = null;
            // Only the drafts belonging to the requested keyword are taken into account.
            for (File file : files) {
                // Requires exact name matches, so drafts of other keywords under the same entrance
                // are skipped.
                if (file.getName().equals(rootName + PAUSE_TAG + "_" + keyword)) {
                    //暂停草稿
                    pauseDraft = file;
                } else if (file.getName().equals(rootName + keyword)) {
                    //正式草稿
                    formalDraft = file;
                }
            }

            //存在暂停草稿时，用它替换正式草稿文件
            if (pauseDraft != null) {
                //将原始文件删除
                FILE.deleteFileSafe(formalDraft);
                // Strips the prefix and tag from the pause name. Example: entrance 3, keyword
                // "abc", name "3_onPause_abc": the substring starts at 2+7+1 = 10, giving "abc",
                // so the new path is dir + "3_abc".
                String oldPath = pauseDraft.getAbsolutePath();
                String oldFileName = pauseDraft.getName();
                String newPath = PATH.getEditorDraftDir() + rootName +
                        oldFileName.substring(rootName.length() + PAUSE_TAG.length() + 1, oldFileName.length());
                FILE.rename(oldPath, newPath);
                formalDraft = new File(newPath);
            }
            // The name check fails when only a formal draft of another keyword existed, because
            // formalDraft stays null.
            if (formalDraft != null && formalDraft.getName().equals(rootName + keyword)) {
                String jsonDraft = FILE.read(formalDraft.getAbsolutePath());
                //解析草稿json
                resultInfo = JSON.parseObject(jsonDraft, ParserResultInfo.class);
            }
        }
        return resultInfo;
    }

    /**
     * 保存暂停草稿
     */
    public static void saveDraft(int entrance, String keyword, ParserResultInfo
            info) {
        // An empty keyword or null info writes nothing.
        if (!StringUtil.isEmpty(keyword) && info != null) {
            String draftPath = pauseDraftPath(entrance, keyword);
            //首先删除旧文件，然后重新写入
            FILE.deleteFileSafe(draftPath);
            String json = JSON.toJSONString(info);
            FILE.writeFile(json.getBytes(), draftPath);
        }
    }

    /**
     * Removes both the pause and the formal draft for the pair. Missing files are passed to
     * deleteFileSafe as well.
     */
    public static void deleteDraft(int entrance, String keyword) {
        //删除草稿文件
        FILE.deleteFileSafe(pauseDraftPath(entrance, keyword));
        FILE.deleteFileSafe(draftPath(entrance, keyword));
    }

    /**
     * 暂停草稿路径
     *
     * @param entrance
     * @param keyword
     * @return
     */
    private static String pauseDraftPath(int entrance, String keyword) {
        // Plain concatenation, so the draft directory path must already end with a separator.
        return PATH.getEditorDraftDir() + entrance + "_" + PAUSE_TAG + "_" + keyword;
    }

    /**
     * 正式草稿路径
     *
     * @param entrance
     * @param keyword
     * @return
     */
    private static String draftPath(int entrance, String keyword) {
        return PATH.getEditorDraftDir() + entrance + "_" + keyword;
    }
}
