/*
 * Deletes one cloud notepad by posting its id to the notebook-delete endpoint and reports the
 * outcome through DeleteCallback. delete stores the callback, creates a fresh HttpChannel and maps
 * channel events 0 and 5 to onResult with that same code, echoing the id and the pos mark. An
 * empty id reports 0 at once without any request. cancel stops the channel and clears it.
 */
package cloud.dalvetec;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

public class NotepadDeleteTask {
    public interface DeleteCallback{
        public void onResult(int errCode, String resultValue, String requestMark);
    }
    
    private String notepadId;
    /**
     * Opaque marker echoed back as requestMark so the caller can match a result to its request.
     */
    private String pos;
    
    private DeleteCallback callback;
    
    private HttpChannel channel;
    
    public NotepadDeleteTask(String notepadId, String pos){
        this.notepadId = notepadId;
        this.pos = pos;
    }
    
    public void delete(DeleteCallback callback){
        this.callback = callback;
        
        // TextUtils.isEmpty treats null and "" alike; both report code 0, the same code as the
        // channel's event 0.
        if(TextUtils.isEmpty(notepadId)){
            if(this.callback != null)
                this.callback.onResult(0, notepadId, pos);
            return;
        }

        // Each call makes a new channel; calling delete again replaces the field, so cancel stops
        // only the latest request.
        channel = new HttpChannel();
        channel.setEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpClientBase httpClientBase, int event, Object msg) {
                switch (event) {
                    case 0: {
                        if(NotepadDeleteTask.this.callback != null)
                            NotepadDeleteTask.this.callback.onResult(0, notepadId, pos);
                        break;
                    }
                    case 5: {
                        if(NotepadDeleteTask.this.callback != null)
                            NotepadDeleteTask.this.callback.onResult(5, notepadId, pos);
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        try {
            String e = URL.appendURLParam(URL.URL_CLOUD_NOTEBOOK_DEL);
            StringBuilder params = new StringBuilder();
            // The body is notepadId followed by the raw id, without URL encoding.
            params.append("notepadId=").append(notepadId);
            channel.postBytes(e, params.toString().getBytes("UTF-8"));
        } catch (Exception e2) {
            LOG.e(e2);
        }
    }
    
    /**
     * Clearing the field makes further cancel calls do nothing.
     */
    public void cancel(){
        if (null != channel) {
            channel.cancel();
        }
        channel = null;
    }

}
