/*
 * Sends message-module requests through MessageRequest and reports each outcome to an
 * ActionCallback. request posts its parameters and gives onActionSuccess the parsed Result, or
 * gives onActionFailed the exception object. requestRaw uses GET with no extra parameters and
 * passes on the raw response text, or an exception's string form. A null callback makes both
 * outcomes silent.
 */
package com.torbedor.iReader.message.data;

import java.util.Map;

public class ActionClient {
    public ActionClient() {
    }

    public void request(String url, final Map<String, String> params, final ActionCallback<Object> callback) {
        MessageRequest fetcher = new MessageRequest(url, params);
        fetcher.post(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String data) {
                if (callback != null) {
                    try {
                        // parseResult throws when the response code is not 0, so a server-side
                        // failure reaches onActionFailed as a JSONCodeException rather than as a
                        // Result.
                        Result<Object> result = MessageParser.parseResult(data);
                        callback.onActionSuccess(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onActionFailed(e);
                    }
                }

            }

            @Override
            public void onError(Exception ex) {
                if (callback != null) {
                    callback.onActionFailed(ex);
                }
            }
        });
    }

    public void requestRaw(String url, final ActionCallback<String> callback) {
        MessageRequest fetcher = new MessageRequest(url, null);
        fetcher.get(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String data) {
                if (callback != null) {
                    try {
                        // Parsed only to check the code; the Result is discarded and the original
                        // text is passed on.
                        MessageParser.parseResult(data);
                        callback.onActionSuccess(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onActionFailed(e.toString());
                    }
                }

            }

            @Override
            public void onError(Exception ex) {
                if (callback != null) {
                    callback.onActionFailed(ex.toString());
                }
            }
        });
    }
}
