/*
 * Fetches the cloud book list in one response and reports it to a DataLoadCallback, without paging
 * data. doTask installs a listener on the inherited channel and starts the request with
 * getIdentity. Event 6 passes the bytes to parseBookList. That method decompresses them and hands
 * the whole "bookList" array to AlreBexUtil.parseAlreBexList. Event 0 reports an empty error
 * message, while an empty body or a parse failure reports the fixed message.
 */
package cloud.dalvetec;

import com.torbedor.iReader.cloud3.vo.AlreBex;
import com.torbedor.iReader.cloud3.vo.DataLoadCallback;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ZipUtil;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cloud book list fetching and parsing
 *
 */
class AlreBexSimpleListTask extends CloudSyncTask {

    private DataLoadCallback dataLoadCallback;
    
    private int totalPages;
    
    /**
     * Tag returned unchanged as the first argument of onDataLoaded.
     */
    private int type;
    
    public AlreBexSimpleListTask(DataLoadCallback listener, int type, String userName, String right, String url){
        // Passes null as the id list; only the url drives the request.
        super(null, userName, right, url);
        this.type = type;
        this.dataLoadCallback = listener;
    }
    

    /**
     * The listener reads this field when events arrive, so a null callback silences any pending
     * result.
     */
    public void setListener(DataLoadCallback listener){
        this.dataLoadCallback = listener;
    }
    
    @Override
    protected void doTask() {
        channel.setEventListener(new HttpEventListener(){

            @Override
            public void onHttpEvent(HttpClientBase httpClientBase, int event, Object msg) {
                switch (event) {
                    case 0: {
                        if(dataLoadCallback != null){
                            dataLoadCallback.onError("");
                        }
                        break;
                    }
                    case 6: {
                        parseBookList((byte[])msg);
                        break;
                    }
                    default:
                        break;
                }
            }
            
        });
        channel.getIdentity(url);
    }
        
    private void parseBookList(byte[] buffer) {
        if (!isCancelled()) {
            try {
                // An empty or null body skips this block and falls through to the error report
                // rather than returning early.
                if(buffer != null && buffer.length > 0){
                    
                    byte[] bs = ZipUtil.decompress(buffer);
                    String result = new String(bs, "UTF-8");
                    LOG.I("Cloud", result);

                    JSONObject object = new JSONObject(result);

                    // A missing "res" gives null here, so the next line throws and the error
                    // report follows.
                    object = object.optJSONObject("res");
                    JSONArray array = object.getJSONArray("bookList");
                    int size = (array == null) ? 0 : array.length();
                    LOG.I("LOG", "size:" + size);
                    // Stays null when bookList is empty, so onDataLoaded can receive null rather
                    // than an empty list.
                    ArrayList<AlreBex> cloudbooks = null;
                    if (size > 0) {
                         cloudbooks = AlreBexUtil.parseAlreBexList(array);
                    }

                    if (dataLoadCallback != null) {
                        // No page count or total is read from this response, so both are passed as
                        // 0.
                        this.dataLoadCallback.onDataLoaded(type, cloudbooks, 0, 0);
                    }
                    return;
                }
            } catch (Exception e) {
            	e.printStackTrace();
            }

            // Reached after an empty body or any exception; a cancelled task never gets here.
            if (dataLoadCallback != null) {
                dataLoadCallback.onError("\u4e91\u7aef\u4e66\u7c4d\u5217\u8868\u83b7\u53d6\u5931\u8d25");
            }
        }
    }
}
