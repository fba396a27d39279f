/*
 * Fetches one page of cloud book entries and reports it to a DataLoadCallback. doTask installs a
 * listener on the inherited channel and starts the request with getIdentity on the constructor's
 * url. Event 6 hands the response bytes to parseBookList. That method decompresses them, reads the
 * "res" object, parses and sorts each "bookList" entry, and reports the list with the page count
 * and total. Event 0, an empty body or any parse failure goes to onError instead, and a cancelled
 * task reports nothing.
 */
package cloud.dalvetec;

import com.torbedor.iReader.cloud3.vo.AlreBex2;
import com.torbedor.iReader.cloud3.vo.DataLoadCallback;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ZipUtil;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cloud book list fetching and parsing
 *
 */
class AlreBexListTask extends CloudSyncTask {

    /**
     * Read when each event arrives, not when the listener is installed, so setListener can
     * redirect or silence a request that is already running.
     */
    private DataLoadCallback dataLoadCallback;
    
    /**
     * Refreshed on each successful parse and passed on to onDataLoaded with the list.
     */
    private int totalPages;
    
    /**
     * Caller-chosen tag passed back unchanged as the first argument of onDataLoaded, so one
     * callback can tell several lists apart.
     */
    private int type;
    
    public AlreBexListTask(DataLoadCallback listener, int type, String userName, String right, String url){
        // Passes null as the id list; this task works from the url alone.
        super(null, userName, right, url);
        this.type = type;
        this.dataLoadCallback = listener;
    }
    

    /**
     * A null listener suppresses every later report, both success and error.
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
                    // Event 0 reports an error with an empty message, unlike the fixed message
                    // used by the parse failures below.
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
        // A cancelled task drops the response without calling back at all.
        if (!isCancelled()) {
            ArrayList<AlreBex2> cloudbooks = new ArrayList<AlreBex2>();
            // A null or zero-length body reports the fixed error message and stops before
            // decompression.
            if(buffer == null || buffer.length <= 0){
                if (dataLoadCallback != null) {
                    dataLoadCallback.onError("\u4e91\u7aef\u4e66\u7c4d\u5217\u8868\u83b7\u53d6\u5931\u8d25");
                }
                return;
            }
            try {
                byte[] bs = ZipUtil.decompress(buffer);
                String result = new String(bs, "UTF-8");
                LOG.I("Cloud", result);

                JSONObject object = new JSONObject(result);

                // optJSONObject gives null when "res" is absent, so the getInt below throws and
                // the catch leads to the error report.
                object = object.optJSONObject("res");
                // getInt throws on a missing or non-numeric key, so a response lacking totalPages
                // or total counts as a failure.
                totalPages = object.getInt("totalPages");
                
                int total = object.getInt("total");
                
                JSONArray array = object.getJSONArray("bookList");
                int size = (array == null) ? 0 : array.length();
                LOG.I("LOG", "size:" + size);
                // When size is 0, cloudbooks stays empty and is still reported as a success.
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        AlreBex2 book = AlreBexUtil.parseAlreBexInfo(array.getJSONObject(i));
                        // Entries that parseAlreBexInfo returns as null are skipped, so the list
                        // can be shorter than size.
                        if(book != null){
                            cloudbooks.add(book);
                        }
                    }
                    
                    if(cloudbooks.size() > 1){
                        // Ordered with AlreBexUtil's time comparator; the sort is skipped for zero
                        // or one entries.
                        Collections.sort(cloudbooks, AlreBexUtil.alreBexTimeComparator());
                    }
                }

                if (dataLoadCallback != null) {
                    this.dataLoadCallback.onDataLoaded(type, cloudbooks, totalPages, total);
                }

                // Returning here means the error report below runs only after an exception.
                return;

            } catch (Exception e) {
            	e.printStackTrace();
            }

            // Reached only when decompression, decoding or JSON parsing threw.
            if (dataLoadCallback != null) {
                dataLoadCallback.onError("\u4e91\u7aef\u4e66\u7c4d\u5217\u8868\u83b7\u53d6\u5931\u8d25");
            }
        }
    }
}
