/*
 * Fetches message groups and per-group message pages by GET and hands the parsed Results to a
 * ResponseCallback. Parsing errors, including a nonzero response code, reach onError unchanged.
 * Transport errors are replaced by a fresh NetworkErrorException, so the original exception is
 * dropped. The callback is called without a null check, so it must not be null.
 */
package com.torbedor.iReader.message.data;

import android.accounts.NetworkErrorException;

import java.util.HashMap;
import java.util.Map;

public class MessageGroupFetcher {

    public void getGroups(String type, final ResponseCallback<Result<MsgBody>> callback) {
        String groups = "/zybk/api/message/groups";
        Map<String, String> params = new HashMap<>();
        params.put("moduleType", type);
        MessageRequest fetcher = new MessageRequest(groups, params);
        fetcher.get(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String data) {
                try {
                    callback.onSuccess(MessageParser.parseGroups(data));
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

            @Override
            public void onError(Exception ex) {
                callback.onError(new NetworkErrorException());
            }
        });
    }

    /**
     * lastId is sent with a size of MessageRequest.PAGE_SIZE ("20"). parseMsgList returns the
     * lastId read from the response in MsgBody.getLastId.
     */
    public void getGroupMessages(String type, String groupType, String lastId, final ResponseCallback<Result<MsgBody>> callback) {
        String url = "/zybk/api/message/listByGroup";
        Map<String, String> params = new HashMap<>();
        params.put("moduleType", type);
        params.put("groupType", groupType);
        params.put("lastId", lastId);
        params.put("size", MessageRequest.PAGE_SIZE);
        MessageRequest fetcher = new MessageRequest(url, params);
        fetcher.get(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String rsp) {
                try {
                    callback.onSuccess(MessageParser.parseMsgList(rsp));
                } catch (Exception e) {
                    // Unlike getGroups, this path prints no stack trace before reporting the
                    // error.
                    callback.onError(e);
                }
            }

            @Override
            public void onError(Exception ex) {
                callback.onError(new NetworkErrorException());
            }
        });
    }


}
