/*
 * Answers a wifi request with the file extensions the bookshelf accepts, copied from
 * ExtensionFileFilter.SUPPORTED_EXTENSIONS. Code -1 with a not-found message is returned only when
 * that array is empty.
 */
package com.torbedor.iReader.wifi.action;

import com.torbedor.iReader.wifi.liteserver.ActionResponse;
import com.torbedor.iReader.wifi.liteserver.HttpContext;

import app.bookshelf.ExtensionFileFilter;

import java.util.ArrayList;

public class GetSupportType extends AbsAction {

    @Override
    public ActionResponse execute(String uri, HttpContext httpContext) throws Exception {
        ActionResponse<ArrayList<String>> response = new ActionResponse<>();
        /**获取支持的数据格式**/
        ArrayList<String> typeList = new ArrayList<>();
        // The extensions are copied in array order, so the client sees them in the same order as
        // the filter.
        for (int i = 0; i < ExtensionFileFilter.SUPPORTED_EXTENSIONS.length; i++) {
            typeList.add(ExtensionFileFilter.SUPPORTED_EXTENSIONS[i]);
        }
        /**判断是否存在**/
        if (typeList != null && typeList.size() != 0) {
            response.code = this.code;
            response.body = typeList;
            response.msg = this.message;
        } else {
            response.code = -1;
            response.body = null;
            response.msg = "未找到支持的文件类型";
        }
        return response;
    }
}
