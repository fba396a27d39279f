/*
 * Keeps the list of downloaded cartoons shown to the user. Each entry is a ParserPaints parsed
 * from that cartoon's info file, with its downloaded paints marked, a count and a byte total. The
 * full load scans the files directory of provider 28, while the two-argument loadBookList patches
 * the cached bookList in place after one paint arrives and falls back to a scan if nothing is
 * cached. Both post the same list object and the summed size to the listener on the application
 * handler, so later edits to bookList show through that reference. Deletes go out as message 201
 * bundles, the list is saved under key "data", and updateTimeStamp rewrites an info file's time
 * stamp on a pool thread.
 */
package com.torbedor.iReader.batch.model;

import android.os.Bundle;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.cartoon.PaintListThread;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.threadpool.ThreadPoolHelper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class CartoonDownloadedModel extends DownloadedModel<ParserPaints> {
    private DownloadedModel.IDownloadListener<ParserPaints> listener;
    /**
     * Built lazily; once created, the no-argument loadBookList refills it rather than replacing
     * it, so the reference already given to the listener stays current.
     */
    private List<ParserPaints> bookList;
    /**
     * Last cartoon id accepted by updateTimeStamp; used to skip repeat requests and read by the
     * background task.
     */
    private String updatingCartoonId;

    public CartoonDownloadedModel(DownloadedModel.IDownloadListener<ParserPaints> listener) {
        this.listener = listener;
    }

    @Override
    public void loadBookList() {
        try{
            // The first call keeps the scanned list itself; later calls clear and refill the same
            // list object.
            if (bookList == null) {
                bookList = scanDownloadedBooks();
            } else {
                bookList.clear();
                bookList.addAll(scanDownloadedBooks());
            }
            long storageSpace = 0;
            for (ParserPaints data : bookList) {
                storageSpace += data.storageSpace;
            }
            // Sorted by ParserPaints' natural ordering before being handed to the listener; the
            // total is unaffected by order.
            Collections.sort(bookList);

            final String space = Util.fastFileSizeToM(storageSpace);
            // An exception from the scan, such as a non-numeric folder or file id, is caught below
            // and leaves the listener uncalled.
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadBookList(bookList, space);
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 新下载的图更新数据到展示列表中
     *
     * @param cartoonId 漫画id
     */
    public void loadBookList(final String cartoonId, int cartoonPaintId) {
        if (StringUtil.isEmpty(cartoonId)) {
            return;
        }
        try{
            if (bookList != null) {
                // Sorting first makes the search run over the same order as a full load. The match
                // is then moved to the front: sorted [A, B, C] with cartoonId matching B becomes
                // [B, A, C].
                Collections.sort(bookList);
                ParserPaints paints = null;
                int targetIndex = -1;
                for (int i = 0; i< bookList.size(); i++) {
                    if (bookList.get(i).getBookId().equals(cartoonId)) {
                        paints = bookList.get(i);
                        targetIndex = i;
                        break;
                    }
                }
                if (targetIndex != -1) {
                    ParserPaints remove = bookList.remove(targetIndex);
                    bookList.add(0, remove);
                }
                // A cartoon not yet in the list is read from its info file and inserted at index
                // 0.
                if (paints == null) {
                    paints = loadPaintsInfo(cartoonId);
                    bookList.add(0, paints);
                }
                // Count and byte total are recomputed from the paints' own download marks rather
                // than by rescanning files.
                paints.markAsDownloaded(cartoonPaintId);
                paints.count = paints.getDownloadedSize();
                paints.storageSpace = paints.getDownloadedStorageSpace();
            } else {
                // Nothing is cached yet, so this falls back to a full scan, which picks up the new
                // paint if its .epub file is on disk.
                bookList = scanDownloadedBooks();
            }
            // The total is summed over every book, not only the updated one.
            long storageSpace = 0;
            for (ParserPaints data : bookList) {
                storageSpace += data.storageSpace;
            }
            final String space = Util.fastFileSizeToM(storageSpace);
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadBookList(bookList, space);
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void deleteBookList(List<ParserPaints> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        for (ParserPaints data : list) {
            // The cast requires listChapterIds to return an ArrayList; any other List type throws
            // ClassCastException.
            ArrayList<Integer> ids = (ArrayList<Integer>) VoiceDownloadManager.getInstance().getPathProvider(28).listChapterIds(data.mCartoonId);


            // One message is sent per book, each bundling its chapter ids under "list" and its id
            // under "cartoonId".
            Bundle bundle = new Bundle();
            bundle.putSerializable("list", ids);
            bundle.putString("cartoonId", data.mCartoonId);
            APP.sendMessage(201, bundle);
        }
    }

    @Override
    public void deleteBook(ParserPaints cartoonData) {

        ArrayList<Integer> ids = (ArrayList<Integer>) VoiceDownloadManager.getInstance().getPathProvider(28).listChapterIds(cartoonData.mCartoonId);

        Bundle bundle = new Bundle();
        bundle.putSerializable("list", ids);
        bundle.putString("cartoonId", cartoonData.mCartoonId);
        APP.sendMessage(201, bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (bookList != null) {
            // The cast holds because bookList is only ever assigned from scanDownloadedBooks,
            // which returns an ArrayList.
            outState.putSerializable("data", (ArrayList<ParserPaints>) bookList);
        }
    }

    @Override
    public List<ParserPaints> restoreData(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return null;
        }
        // Returns the saved list without assigning it to bookList; returns null when nothing was
        // saved.
        return (List<ParserPaints>) savedInstanceState.getSerializable("data");
    }

    /**
     * 获取已下载的专辑列表、章节列表及存储空间数据
     * @return
     * @throws Exception
     */
    private List<ParserPaints> scanDownloadedBooks() throws Exception {
        List<ParserPaints>  rltList = new ArrayList<>();
        // Returns an empty list when the files directory does not exist.
        String filesDir = VoiceDownloadManager.getInstance().getPathProvider(28).getFilesDir();
        if (FILE.isDirExist(filesDir)) {
            File filesFolder = new File(filesDir);

            // 专辑--Id与章节id列表map
            Map<Integer, List<Integer>> dateSet = new LinkedHashMap<>();

            // 扫描所有不以"."开头的专辑文件夹
            File[] files = filesFolder.listFiles();
            // Expected layout is files/<numeric cartoon id>/<name>_<numeric paint id>.epub;
            // folders whose names start with "." are skipped.
            for (int i = 0; i < files.length; i++) {
                File albumFolder = files[i];
                if (FILE.isDirExist(albumFolder.getAbsolutePath()) && !albumFolder.getName().startsWith(".")) {
                    List<Integer> audioList = new ArrayList<>();
                    // 扫描对应专辑文件夹下所有.epub文件
                    File[] audios = albumFolder.listFiles(); // 获取章节
                    for (int j = 0; j < audios.length; j++) {
                        File audio = audios[j];
                        if (FILE.isExist(audio.getAbsolutePath()) && !StringUtil.isEmpty(audio.getName())
                                && audio.getName().endsWith(".epub")) {
                            // The paint id is the second underscore-separated field of the name
                            // without its extension: "a_42.epub" gives "a_42", then "42". A name
                            // with no underscore or a non-numeric field throws, which aborts the
                            // whole scan.
                            audioList.add(Integer.parseInt(audio.getName().substring(0, audio.getName().lastIndexOf(".")).split("_")[1]));
                        }
                    }
                    if (!StringUtil.isEmpty(albumFolder.getName())){
                        if (!audioList.isEmpty()) {
                            // Folders with no .epub files are left out; the LinkedHashMap keeps
                            // the order in which folders were listed.
                            dateSet.put(Integer.parseInt(albumFolder.getName()), audioList);
                        }
                    }
                }
            }

            if (!dateSet.isEmpty()) {
                for (Map.Entry<Integer, List<Integer>> entry : dateSet.entrySet()) {
                    // Books whose info file parses to null are dropped from the result.
                    ParserPaints parserPaints = loadPaintsInfo(entry.getKey()+"");
                    if (parserPaints != null ){
                        long storageSpace = 0;
                        for (int epub : entry.getValue()) {
                            String resourcePath = VoiceDownloadManager.getInstance().getPathProvider(28).getAbkPath(entry.getKey() + "", epub);
                            File res = new File(resourcePath);
                            // Size comes from the provider's path for each paint id; a path with
                            // no file behind it adds 0.
                            storageSpace += res.length();
                            parserPaints.markAsDownloaded(epub);
                        }
                        // The count is the number of .epub files found, not the number of paints
                        // in the info file.
                        parserPaints.count = entry.getValue().size();
                        parserPaints.storageSpace = storageSpace;
                        rltList.add(parserPaints);
                    }
                }
            }
        }
        return rltList;
    }

    /**
     * 读取对应漫画的信息文件
     * @param id
     * @return
     */
    private ParserPaints loadPaintsInfo(String id) throws IOException, JSONException {
        // Reads provider 28's info path with no caching, so each call rereads and reparses the
        // file.
        String path = VoiceDownloadManager.getInstance().getPathProvider(28).getCpInfoPath(id + "");
        return CartoonUtil.parsePaints(CartoonUtil.readFileToString(path));
    }

    /**
     * 更新漫画信息文件中的时间戳
     *
     * @param cartoonId
     */
    public void updateTimeStamp(String cartoonId) {

        // A request for the same id as the last accepted one is ignored. Because updatingCartoonId
        // is cleared only when parsing returns null, calling updateTimeStamp("5") twice runs one
        // update, and "5" runs again only after some other id was accepted.
        if (StringUtil.isEmpty(updatingCartoonId) || !updatingCartoonId.equals(cartoonId)) {
            updatingCartoonId = cartoonId;

            // The task reads updatingCartoonId when it runs, not when it is queued, so a newer id
            // set in between is the one updated. Its path comes from PATH.getPaintListPath rather
            // than the provider used by the loaders.
            ThreadPoolHelper.execute(new Runnable() {
                @Override
                public void run() {
                    // 在子线程中，更新对应info文件中的时间戳
                    String toUpdatePath = PATH.getPaintListPath(updatingCartoonId);
                    try {
                        ParserPaints newPaints = CartoonUtil.parsePaints(CartoonUtil.readFileToString(toUpdatePath));
                        if (newPaints == null) {
                            updatingCartoonId = null;
                            return;
                        }
                        // Only the time stamp changes; everything else is written back as
                        // PaintListThread serializes the parsed object.
                        newPaints.timeStamp = System.currentTimeMillis();
                        String newPath = toUpdatePath + ".n";

                        String result = PaintListThread.toJson(newPaints);
                        // The new content is written to the ".n" file first and then renamed over
                        // the old info file, which is only deleted if that rename fails.
                        byte[] data = result.getBytes("UTF-8");
                        FILE.writeFile(data, newPath);
                        File newFile = new File(newPath);
                        // If the written length differs from the encoded byte count, nothing is
                        // renamed: the old info file stays and the ".n" file is left in place.
                        if (newFile.length() == data.length
                                && !newFile.renameTo(new File(toUpdatePath))) {
                            FILE.deleteFileSafe(toUpdatePath);
                            FILE.rename(newPath, toUpdatePath);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

}
