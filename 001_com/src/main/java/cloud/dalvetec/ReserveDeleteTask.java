/*
 * Deletes reserved cloud books by posting their ids and ISBNs to the reserve-delete endpoint and
 * reports back through DeleteCallback. delete stores the callback, creates a fresh HttpChannel and
 * maps channel events 0 and 5 to onResult with that same code, echoing the ids and the pos mark.
 * Empty ids report 0 at once with no request. cancel stops the channel and clears it.
 */
package cloud.dalvetec;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

public class ReserveDeleteTask {
    
    public interface DeleteCallback{
        public void onResult(int errCode, String resultValue, String requestMark);
    }
    
    private String bookIds;
    private String isbns;
    /**
     * Opaque marker echoed back as requestMark so the caller can match a result to its request.
     */
    private String pos;
    
    private DeleteCallback callback;
    
    private HttpChannel channel;
    
    public ReserveDeleteTask(String bookIds, String isbns, String pos){
        this.bookIds = bookIds;
        this.isbns = isbns;
        this.pos = pos;
    }

    
    public void delete(DeleteCallback callback){
        this.callback = callback;
        LOG.I("tryDelete", "tryDelete mBookIds:" + bookIds);
        // Only bookIds decides whether a request is sent; isbns is never checked.
        if (bookIds != null && bookIds.length() != 0) {
            // A new channel per call; a second delete replaces it, so cancel reaches only the
            // latest request.
            ReserveDeleteTask.this.channel = new HttpChannel();
            ReserveDeleteTask.this.channel.setEventListener(new HttpEventListener() {

                @Override
                public void onHttpEvent(HttpClientBase httpClientBase, int event, Object msg) {
                    switch (event) {
                        case 0: {
                            if(ReserveDeleteTask.this.callback != null)
                                ReserveDeleteTask.this.callback.onResult(0, bookIds, pos);
                            break;
                        }
                        case 5: {
                            if(ReserveDeleteTask.this.callback != null)
                                ReserveDeleteTask.this.callback.onResult(5, bookIds, pos);
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
            try {
                String e = URL.appendURLParam(URL.URL_CLOUD_DELRESERVE);
                StringBuffer buffer = new StringBuffer();
                // The body uses the singular keys bookId and isbn. For example, bookIds "12" and
                // isbns "978" give "bookId=12&isbn=978", and a null isbns becomes the text "null".
                buffer.append("bookId=" + bookIds);
                buffer.append("&isbn=" + isbns);
                channel.postBytes(e, buffer.toString().getBytes("UTF-8"));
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
