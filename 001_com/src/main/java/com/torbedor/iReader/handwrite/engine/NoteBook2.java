/*
 * Keeps a handwritten notebook's metadata, its ordered page names, a reference-counted table of
 * resources shared across pages and an optional map of per-page images. Pages are found by name,
 * with 1-based page numbers turned into list indices by getPageName and insertPage. The page and
 * metadata accessors dereference metaInfo, so setMetaInfo must first supply a NoteMeta whose
 * pageNames list is non-null. addRes and releaseRes raise and lower a count per md5 so one stored
 * file can back several pages, and releaseRes reports when the last reference is gone.
 */
package com.torbedor.iReader.handwrite.engine;

import android.text.TextUtils;

import bookpage.PageBackgroundConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表示一个笔记本，表述里面的页的信息
 */
public class NoteBook2 {
    private NoteMeta metaInfo; //笔记本元数据信息
    /**
     * Null until the first addRes; getResInfo and releaseRes treat a null map as empty.
     */
    Map<String, ResInfo> resInfos; //保存笔记本内不同页面可通用的资源(比如图片等)信息
    PageImages pageImages;
    String basePath; //笔记本的相对目录,用于组装内部文件的路径
    PageBackgroundConfig pageBackgroundConfig;

    public int getPageCount() {
        return metaInfo.pageNames.size();
    }

    public String getNoteName() {
        return metaInfo.noteName;
    }

    public String getFileName(){
        return metaInfo.noteName + ".hwn";
    }

    public void setCoverPath(String coverPath) {
        this.metaInfo.coverPath = coverPath;
    }

    public String getCoverPath() {
        return this.metaInfo.coverPath;
    }

    public void setBackgroundPath(String bgPath) {
        this.metaInfo.backgroundPath = bgPath;
    }

    public String getBackgroundPath() {
        return this.metaInfo.backgroundPath;
    }

    public String getPreviewPath() {
        return this.metaInfo.previewPath;
    }

    public String setPreviewPath(String previewPath) {
        this.metaInfo.previewPath = previewPath;
        return previewPath;
    }

    public ResInfo getResInfo(String md5) {
        return resInfos == null ? null : resInfos.get(md5);
    }

    /**
     * Example: addRes("m1", "a.png") creates an entry with refCount 1; a second addRes("m1",
     * "b.png") only raises refCount to 2 and keeps the name "a.png".
     */
    public void addRes(String md5, String resName) { //添加资源,或增加引用计数
        if(resInfos == null){
            resInfos = new HashMap<>();
        }

        ResInfo resInfo = resInfos.get(md5);
        if(resInfo == null){
            resInfo = new ResInfo();
            resInfo.refCount = 1;
            resInfo.md5 = md5;
            resInfo.name = resName;
            resInfos.put(md5, resInfo);
        } else {
            resInfo.refCount++;
        }
    }

    /**
     * Returns true only when this call dropped the count to zero or below and removed the entry;
     * an unknown md5 or a null map returns false. Example: with refCount 2 the first release
     * returns false and the second returns true.
     */
    public boolean releaseRes(String md5) {
        boolean removeRes = false;
        if(resInfos != null){
            ResInfo resInfo = resInfos.get(md5);
            if(resInfo != null){
                resInfo.refCount--;
                if(resInfo.refCount <= 0){
                    resInfos.remove(md5); //矫正引用计数，清理无用资源信息
                    removeRes = true;
                }
            }
        }
        return removeRes;
    }

    public String getNoteId() {
        return metaInfo.noteId;
    }

    public NoteMeta getMetaInfo(){
        return metaInfo;
    }

    public void setMetaInfo(NoteMeta info){
        metaInfo = info;
    }

    public String getPageName(int pageNum) {
        // Page numbers are 1-based: getPageName(1) reads index 0, and 0 or a number above the page
        // count returns null.
        pageNum--; //转换成从0为起点
        return (pageNum >= 0 && pageNum < metaInfo.pageNames.size()) ? metaInfo.pageNames.get(pageNum) : null;
    }

    public int findPageIndex(String pageName) {
        // Unlike getPageName, the result is a 0-based index, or -1 when the name is absent.
        return metaInfo.pageNames.indexOf(pageName);
    }

    public boolean insertPage(int pNum, String pageName) {
        // pNum may be one past the last page, which appends. Example: with 3 pages insertPage(4,
        // name) appends at index 3, while insertPage(5, name) or insertPage(0, name) returns
        // false.
        pNum--; //转换成从0为起点
        if(pNum >= 0 && pNum <= metaInfo.pageNames.size()){
            metaInfo.pageNames.add(pNum, pageName);
            return true;
        }
        return false;
    }

    public boolean removePage(String pageName){
        // Removes only the first matching name and returns false when it is not listed.
        return metaInfo.pageNames.remove(pageName);
    }

    public int findPageIndexOfRes(String resName){
        return metaInfo.pageNames.indexOf(resName);
    }

    public String getResPath(String resName){
        return this.basePath + "/" + resName;
    }

    public void markModified(){
        metaInfo.modifyTime = System.currentTimeMillis();
    }

    public void markReady(){
        metaInfo.version = 1;
    }

    // 获取页面背景色
    public int getPageImageVersion(String pageName) {
        // The value comes from PageImages.bgColor, which starts at -1, and is also -1 when no
        // PageImages exists yet.
        if (pageImages == null)
            return -1;
        return pageImages.bgColor;
    }

    // 获取pageName页图片
    public String getPageImage(String pageName) {
        if (pageImages == null)
            return null;
        return pageImages.getImage(pageName);
    }

    // 设置pageName页图片
    public void setPageImage(String pageName, String imageName) {
        if (pageImages == null)
            pageImages = new PageImages();
        pageImages.putImage(pageName, imageName);
    }

    static class ResInfo {
        int refCount;
        String md5; //相同md5的资源可共用，跨页
        String name;
    }

    static class NoteMeta {
        String noteName;
        String noteId;
        String sourceId;
        String deviceId;
        long createTime;
        long modifyTime;
        int version;
        String backgroundPath;
        String coverPath;
        String previewPath;
        String previewImagePath;
        String dirPath;
        List<String> pageNames;
    }

    /**
     * Maps page names to image names; the map is created on the first putImage with a non-empty
     * page name.
     */
    static class PageImages{
        Map<String, String> images;
        int bgColor = -1;

        public void putImage(String pageName, String imageName){
            if(!TextUtils.isEmpty(pageName)){
                if(images == null)
                    images = new HashMap<>();
                // An empty image name deletes the page's mapping instead of storing an empty
                // value.
                if (TextUtils.isEmpty(imageName)) {
                    images.remove(pageName);
                } else {
                    images.put(pageName, imageName);
                }
            }
        }

        public String getImage(String pageName) {
            if(images == null)
                return null;
            return images.get(pageName);
        }

        public void clearImages() {
            images.clear();
        }
    }
}
