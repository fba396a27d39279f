/*
 * Reconciles the local bookmark, highlight and scale-note records of the given books with the
 * server's version lists, then uploads a backup. fetchRemoteVersions loads each id's
 * BookReadState, fills two lookup maps and queries versions for the comma-joined book keys. Event
 * 6 sends the reply through handleResponse to parseResponse. When status is "0", parseBook drops
 * each local entry the server already holds at or after its last sync time, and buildCloudBooks
 * turns what remains into BookSyncItem entries. uploadBackup then posts the compressed JSON over
 * the inherited channel. Both maps are filled by fetchRemoteVersions and must exist before the
 * response is parsed.
 */
package cloud.dalvetec;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.vo.BookListSyncRequest;
import com.torbedor.iReader.cloud3.vo.BookListSyncRequest.BookSyncItem;
import com.torbedor.iReader.cloud3.vo.BookReadState;
import com.torbedor.iReader.cloud3.vo.SyncTimestamps;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ZipUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

class BookNoteSyncTask extends CloudSyncTask{

    /**
     * Device name given to every AlreBexBuilder this task creates.
     */
    private String deviceName;
    
    /**
     * Keyed by bookKey; parseBook finds the server's entries here, and books outside this request
     * miss the lookup.
     */
    private LinkedHashMap<String, BookRecord> bookByUnique;
    /**
     * Reverse lookup from item id to bookKey, used by collectDeletedUniques.
     */
    private LinkedHashMap<Long, String> uniqueById;
    
    /**
     * Holds the local item id in bookId and the book's bookId as text in uniqueKey, for one loaded
     * book.
     */
    private class BookRecord{
        public long bookId;
        public String uniqueKey;
    }
    
    
    protected BookNoteSyncTask(ArrayList<Long> ids, String url, String userName, String right, String deviceName) {
        super(ids, userName, right, url);
        this.deviceName = deviceName;
    }

    @Override
    protected void doTask() {
        // Only starts the version request; everything else runs from the channel's events.
        fetchRemoteVersions();
    }

    private void fetchRemoteVersions(){
        // Null or empty ids end the task with no request and no upload.
        int size = (ids == null) ? 0 : ids.size();
        if(size == 0){
            //nothing to do, finish
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Both maps are rebuilt on every run, so a second doTask discards the earlier lookups.
        bookByUnique = new LinkedHashMap<String, BookRecord>();
        uniqueById = new LinkedHashMap<Long, String>();
        for(int i=0; i<size; i++){
            long id = ids.get(i);
            BookReadState book = new BookReadState(id);
            // A book that fails to load is left out of both maps and out of the query.
            if(book.loadBook()){
                sb.append(book.bookKey);
                // The comma depends on position in ids; for example, three ids that all load give
                // "k1,k2,k3".
                if(i<size-1)
                    sb.append(",");
                
                BookRecord record = new BookRecord();
                record.uniqueKey = String.valueOf(book.bookId);
                record.bookId = book.itemId;
                bookByUnique.put(book.bookKey, record);
                uniqueById.put(record.bookId, book.bookKey);
            }
        }
        
        String bookunique = sb.toString();
        // When no book loaded, nothing is requested and the task ends silently.
        if(!StringUtil.isEmpty(bookunique)){
            // This local channel carries the version query; the upload later uses the inherited
            // channel field instead.
            HttpChannel channel = new HttpChannel();
            channel.setEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpClientBase httpClientBase, int event, Object msg) {
                    switch(event){
                    case 6:
                        handleResponse((byte[])msg);
                        break;
                    default:
                        break;
                    }
                }
            });
            // The joined book keys are placed into the query string without encoding.
            channel.getIdentity(URL.appendURLParam(URL.URL_VERSION + "?bookids="+bookunique));
        }
    }
    
    private void handleResponse(byte[] buffer){
        // Work only continues while this is the latest started task, as in the other tasks here.
        if(!isCancelled()){
            try{
                // The version reply is decompressed before parsing; any failure is only printed.
                byte[] bs = ZipUtil.decompress(buffer);
                parseResponse(new String(bs, "UTF-8"));
            }catch(Exception e){
            	e.printStackTrace();
            }
        }
    }
    
    private void parseResponse(String result){
       
        try {
            JSONObject object = new JSONObject(result);
            // A missing status becomes "", so only an explicit "0" goes on to the upload.
            String status = object.optString("status", "");
            JSONArray array = object.optJSONArray("res");
            if(status.equals("0")){
                ArrayList<BookSyncItem> cloudbooks = null;
                int size = (array == null) ? 0 : array.length();
                // An empty res clears the pending deletion uniques for every requested id, and the
                // upload still goes out with a null book list.
                if(size <= 0){
                    collectDeletedUniques();
                }else{
                    ArrayList<BookReadState> books = new ArrayList<BookReadState>();
                    for(int i=0 ; i<size; i++){
                        JSONObject bo = array.optJSONObject(i);
                        BookReadState book = parseBook(bo);
                        if(book != null)
                            books.add(book);
                        // cloudbooks is rebuilt after each entry from the growing list, so the
                        // value left after the loop covers every parsed book.
                        cloudbooks = buildCloudBooks(books);
                    }
                }
                BookListSyncRequest bean = new BookListSyncRequest();
                bean.setBooks(cloudbooks);
                // The backup is uploaded whenever status is "0", even when no book was parsed.
                uploadBackup(bean.getJSONObject().toString());
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    private BookReadState parseBook(JSONObject obj){
        // The server's "bookid" is matched against bookKey, since the query sent bookKeys.
        String bookUnique = obj.optString("bookid", "");
        JSONArray notearray = obj.optJSONArray("booknotesVerList");
        JSONArray markarray = obj.optJSONArray("bookmarksVerList");
        JSONArray scaleNoteArray = obj.optJSONArray("bookScaleNotesVerList");
        
        int mSize = (markarray == null) ? 0 : markarray.length();
        int nSize = (notearray == null) ? 0 : notearray.length();
        int sclaeSize = (scaleNoteArray == null) ?0 : scaleNoteArray.length();
        
        // Entries for books outside this request return null, and the caller skips them.
        BookRecord rec = bookByUnique.get(bookUnique);
        if(rec == null)
            return null;
        
        // Each map links uniquecheck to marktime; a repeated uniquecheck keeps the later array
        // entry, and a missing marktime becomes 0.
        LinkedHashMap<String,Long> markHashMap = new LinkedHashMap<String,Long>();
        LinkedHashMap<String,Long> noteHashMap = new LinkedHashMap<String,Long>();
        LinkedHashMap<String,Long> scaleNoteHashMap = new LinkedHashMap<String,Long>();
        
        for(int i=0; i<mSize; i++){
            JSONObject object = markarray.optJSONObject(i);
            String munique = object.optString("uniquecheck", "");
            long lastUpdate = object.optLong("marktime", 0);
            markHashMap.put(munique, lastUpdate);
        }
        
        for(int i=0; i<nSize; i++){
            JSONObject object = notearray.optJSONObject(i);
            String munique = object.optString("uniquecheck", "");
            long lastUpdate = object.optLong("marktime", 0);
            noteHashMap.put(munique, lastUpdate);
        }
        
        for(int i=0; i<sclaeSize; i++){
            JSONObject object = scaleNoteArray.optJSONObject(i);
            String munique = object.optString("uniquecheck", "");
            long lastUpdate = object.optLong("marktime", 0);
            scaleNoteHashMap.put(munique, lastUpdate);
        }
        
        // Reloads the book, so the maps edited below reflect current local state rather than the
        // copy loaded for the query.
        BookReadState book = new BookReadState(rec.bookId);
        book.loadBook();
        ArrayList<String> delMarkArray = new ArrayList<String>();
        ArrayList<String> delNoteArray = new ArrayList<String>();
        ArrayList<String> delScaleNoteArray = new ArrayList<String>();
        
        
        
        
        // Uniques pending deletion for this book in CloudSyncManager; each unique still present
        // locally is taken out of this list during the loops below.
        ArrayList<String> delArray = CloudSyncManager.getInstance().getUniques(book.bookKey);
        int delSize = (delArray != null) ? delArray.size() : 0;
        
        if(book.bookMarkMap != null){
            Iterator<Entry<String, SyncTimestamps>> iter = book.bookMarkMap.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<String, SyncTimestamps> entry = iter.next();
                String u = entry.getKey();
                if(delArray != null)
                    delArray.remove(u);
                Long stime = markHashMap.get(u);
                // A local entry is dropped when the server has it with marktime at or after
                // lastSyncTime. With lastSyncTime 100, a marktime of 100 drops it, while 99 or no
                // server entry keeps it.
                if(stime != null && stime >= entry.getValue().lastSyncTime){
                    delMarkArray.add(u);
                }
            }
        }
        //heighlights processing
        if(book.highLightMap != null){
            Iterator<Entry<String, SyncTimestamps>> iter = book.highLightMap.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<String, SyncTimestamps> entry = iter.next();
                String u = entry.getKey();
                if(delArray != null)
                    delArray.remove(u);
                Long stime = noteHashMap.get(u);
                // Same rule for highlights, matched against the booknotes version list.
                if(stime != null && stime >= entry.getValue().lastSyncTime){
                    delNoteArray.add(u);
                }
            }
        }
        
        
      //scale note processing
        if(book.ideaMap != null){
            Iterator<Entry<String, SyncTimestamps>> iter = book.ideaMap.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<String, SyncTimestamps> entry = iter.next();
                String u = entry.getKey();
                if(delArray != null)
                    delArray.remove(u);
                Long stime = scaleNoteHashMap.get(u);
                // Same rule for scale notes, matched against the bookScaleNotes version list.
                if(stime != null && stime >= entry.getValue().lastSyncTime){
                    delScaleNoteArray.add(u);
                }
            }
        }
        
        // Removals wait until all three loops finish, so no map changes while its entry set is
        // being iterated.
        int musize = delMarkArray.size();
        int nusize = delNoteArray.size();
        int scaleSize=delScaleNoteArray.size();
        for(int i=0 ; i<musize; i++){
            String uni = delMarkArray.get(i);
            // delMarkArray can only be non-empty when bookMarkMap was non-null, so this never
            // removes from a null map; the two loops below hold the same way.
            book.bookMarkMap.remove(uni);
        }
        for(int i=0 ; i<nusize; i++){
            String uni = delNoteArray.get(i);
            book.highLightMap.remove(uni);
        }
        for(int i=0 ; i<scaleSize; i++){
            String uni = delScaleNoteArray.get(i);
            book.ideaMap.remove(uni);
        }
        return book;
    }
    
    /**
     * For each book, collects the lastUpdateTime of every remaining entry into three lists, builds
     * one BookSyncItem from them, then clears that book's pending uniques in CloudSyncManager.
     */
    private ArrayList<BookSyncItem> buildCloudBooks(ArrayList<BookReadState> books){
        int size = (books == null) ? 0 : books.size();
        
        ArrayList<BookSyncItem> cloudBooks = new ArrayList<BookSyncItem>();
        for(int i = 0; i<size; i++){
            BookReadState book = books.get(i);
            ArrayList<Long> nids = new ArrayList<Long>();
            ArrayList<Long> mids = new ArrayList<Long>();
            ArrayList<Long> scaleIds = new ArrayList<Long>();
            AlreBexBuilder bookBuilder = new AlreBexBuilder(deviceName);
            if(book.bookMarkMap != null){
                Iterator<Entry<String, SyncTimestamps>> iter = book.bookMarkMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Entry<String, SyncTimestamps> entry = iter.next();
                    // The lists hold lastUpdateTime values, not keys, in each map's iteration
                    // order.
                    mids.add(entry.getValue().lastUpdateTime);
                }
            }
            if(book.highLightMap != null){
                Iterator<Entry<String, SyncTimestamps>> iter = book.highLightMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Entry<String, SyncTimestamps> entry = iter.next();
                    nids.add(entry.getValue().lastUpdateTime);
                }
            }
            
            if(book.ideaMap != null){
                Iterator<Entry<String, SyncTimestamps>> iter = book.ideaMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Entry<String, SyncTimestamps> entry = iter.next();
                    scaleIds.add(entry.getValue().lastUpdateTime);
                }
            }
            
            // The argument order is highlights, then bookmarks, then scale notes, followed by the
            // item id and bookKey.
            cloudBooks.add(bookBuilder.buildBookByIds(nids, mids,scaleIds, book.itemId, book.bookKey));
            CloudSyncManager.getInstance().removeUniques(book.bookKey);
        }
        
        return cloudBooks;
    }
    
    /**
     * Clears the pending uniques of each requested id's bookKey in CloudSyncManager.
     */
    private String collectDeletedUniques(){
        
        int size = (ids == null) ? 0 : ids.size();
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<size; i++){
            long id = ids.get(i);
            AlreBexBuilder bookBuilder = new AlreBexBuilder(deviceName);
            // Gives null for an id whose book failed to load, and that null is passed to
            // removeUniques.
            String u = uniqueById.get(id);
            if(i<size-1)
                sb.append(",");
            
            CloudSyncManager.getInstance().removeUniques(u);
        }
        return sb.toString();
    }
    
    /**
     * Does nothing when the task url or the backup text is empty; otherwise the UTF-8 bytes are
     * compressed before posting.
     */
    private void uploadBackup(String backupStr){
        LOG.I("Cloud", "BackUp:" + backupStr);
    	if(!StringUtil.isEmpty(this.url)){
            if(!StringUtil.isEmpty(backupStr)){
                try {
                    byte[] postData = ZipUtil.compress(backupStr.getBytes("UTF-8"));
                    // Replaces the inherited channel's listener, so from here on its event 6 goes
                    // to onUploadResult.
                    channel.setEventListener(new HttpEventListener() {
                        
                        @Override
                        public void onHttpEvent(HttpClientBase httpClientBase, int event, Object msg) {
                            switch(event){
                            case 6:
                                onUploadResult(msg);
                                break;
                            default:
                                break;
                            }
                        }
                    });
                    channel.postBytesWithoutEncoding(this.url, postData);
                } catch (Exception e) {
                }
            }
        }
    }
    

    private void logMessage(String msg){

    }
    
    /**
     * The upload reply is read as plain UTF-8 JSON without decompression, unlike the version
     * reply.
     */
    private void onUploadResult(Object msg){
        if(!isCancelled()){
            byte[] buffer = (byte[]) msg;
            if(buffer != null && buffer.length > 0){
                try{
                    String result = new String(buffer, "UTF-8");
                    
                    JSONObject object = new JSONObject(result);
                    String status = object.optString("status", "");
                    String message = object.optString("msg", "");

                    if(status.equals("0")){
                        
                    }
                }catch(Exception e){
                    
                }
            }
        }
    }
}
