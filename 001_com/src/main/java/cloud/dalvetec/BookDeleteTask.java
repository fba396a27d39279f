/*
 * Deletes cloud books by posting their ids to the delete-book endpoint and reports back through
 * DeleteCallback. delete stores the callback, creates a fresh HttpChannel and maps channel events
 * 0 and 5 to onResult with that same code, echoing the ids and the pos mark. Empty ids report 0 at
 * once with no request. cancel stops the channel and clears it.
 */
package cloud.dalvetec;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

public class BookDeleteTask {
    
    public interface DeleteCallback{
        public void onResult(int errCode, String resultValue, String requestMark);
    }
    
    private String bookIds;
    /**
     * Opaque marker echoed back as requestMark so the caller can match a result to its request.
     */
    private String pos;
    
    private DeleteCallback callback;
    
    private HttpChannel channel;
    
    public BookDeleteTask(String bookIds, String pos){
        this.bookIds = bookIds;
        this.pos = pos;
    }

    
    public void delete(DeleteCallback callback){
        this.callback = callback;
        LOG.I("tryDelete", "tryDelete mBookIds:" + bookIds);
        if (bookIds != null && bookIds.length() != 0) {
            // Each call makes a new channel; a second delete replaces the field, so cancel stops
            // only the latest request.
            BookDeleteTask.this.channel = new HttpChannel();
            BookDeleteTask.this.channel.setEventListener(new HttpEventListener() {

                @Override
                public void onHttpEvent(HttpClientBase httpClientBase, int event, Object msg) {
                    switch (event) {
                        case 0: {
                            if(BookDeleteTask.this.callback != null)
                                BookDeleteTask.this.callback.onResult(0, bookIds, pos);
                            break;
                        }
                        case 5: {
                            if(BookDeleteTask.this.callback != null)
                                BookDeleteTask.this.callback.onResult(5, bookIds, pos);
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
            try {
                String e = URL.appendURLParam(URL.URL_CLOUD_DELBOOK);
                // bookIds goes into the form body as given, without URL encoding.
                String params = "bookIds=" + bookIds;
                channel.postBytes(e, params.getBytes("UTF-8"));
            } catch (Exception e2) {
                LOG.e(e2);
            }
        } else {
            if(callback != null)
                callback.onResult(0, bookIds, pos);
        }
    }
    
    /**
     * The null check covers a call made before delete or after an earlier cancel.
     */
    public void cancel(){
        if (null != channel) {
            channel.cancel();
        }
        channel = null;
    }
}
