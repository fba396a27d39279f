/*
 * Keeps a per-magazine chapter list cached as an XML file and refreshes it from the server.
 * requestUpdate downloads the server list into a sibling file ending in .ifix and parses both
 * files with ChapListXmlHandler. It then merges their items, writes the merged XML over the temp
 * file, renames it onto the list path and reports through updateCallBack. loadLocalData and
 * reloadInBackground only parse the cached file; the latter reports through callBack, which also
 * receives every error. The cancelled flag is shared by all steps: once cancel() sets it, parsing,
 * saving and callbacks stop until the next requestUpdate clears it.
 */
package com.torbedor.iReader.read.chap;

import android.util.Xml;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlSerializer;

public class ChapListUpdater {
    private HttpChannel channel;
    private int magazineId;
    /**
     * Path of the cached list for magazineId; set by each public entry point and read later by the
     * download listener and the background thread.
     */
    private String listPath;
    /**
     * listPath plus .ifix: holds the downloaded server list, then the merged output before the
     * rename; parseFile deletes it whenever a file is missing or a parse fails.
     */
    private String tempPath;
    /**
     * Receives local reload results and every error, while updateCallBack receives only the result
     * of a server update.
     */
    private BookUpdateResultListener callBack;
    private BookUpdateResultListener updateCallBack;
    private static final String IFIX_SUFFIX = ".ifix";
    /**
     * Lets at most one reload thread run at a time; that thread clears it after its callback
     * returns.
     */
    private volatile boolean loading = false;
    /**
     * Set by cancel() and cleared only by requestUpdate; while true, parseFile returns null and no
     * callback fires, so loadLocalData also returns null after a cancel.
     */
    private boolean cancelled;

    /**
     * Starts an asynchronous refresh of magazine id and returns at once, doing nothing when
     * Device.getNetType() returns -1; results arrive later through the listener below.
     */
    public void requestUpdate(int id, int vId) {
        if (Device.getNetType() == -1) {
            return;
        }
        magazineId = id;
        listPath = getListPath(id);
        String temp = listPath + IFIX_SUFFIX;
        // With no cached list, v_id is forced to 0, and vs below is also 0 because parseFile
        // returns null for a missing file.
        if (!FILE.isExist(listPath))
            vId = 0;
        tempPath = temp;
        // Removes any leftover temp file before the new download targets that path.
        FILE.delete(temp);

        // Stops a previous download first; cancel() sets cancelled, so it must be reset right
        // after or every later parse and callback would be skipped.
        cancel();
        cancelled = false;
        channel = new HttpChannel();
        channel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase client, int eventType, Object param) {
                switch (eventType) {
                    // request failed
                    case 0:
                        // The error is posted through the application handler instead of being
                        // reported directly from the listener call.
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                notifyError("HTTP.EVENT_ON_ERROR");
                            }
                        });
                        break;

                    // list downloaded into the temp file
                    case 7:
                        // Either handler may be null (missing file, parse error or cancellation);
                        // a null in the comparison below throws and is swallowed, leaving both
                        // handlers as they are.
                        ChapListXmlHandler serverHandler = parseFile(tempPath);
                        // A missing cached list makes parseFile delete the temp file, but the
                        // server list is already parsed in memory and saveMergedResult recreates
                        // the file.
                        ChapListXmlHandler localHandler = parseFile(listPath);

                        //如果服务器列表的版本比本地列表的版本大，删除本地列表，以本地列表没有数据为准对服务器更新列表进行处理
                        try {
                            // E.g. server vs 5 against local vs 3: the cached file is deleted and
                            // the local handler dropped, so the merge keeps only server items and
                            // notifyUpdate passes true.
                            if (serverHandler.serverVersion > localHandler.serverVersion) {
                                FILE.delete(listPath);
                                localHandler = null;
                            }
                        } catch (Throwable e) {
                        }

                        // Saving runs before notifying, so the update callback fires only after
                        // the merged file has been renamed onto the list path, or after the merge
                        // was skipped.
                        saveMergedResult(serverHandler, localHandler);
                        notifyUpdate(serverHandler, localHandler);
                        break;

                    default:
                        break;
                }
            }
        });
        // Parses the cached list only to send its stored vs value; 0 when the file is missing or
        // unreadable.
        ChapListXmlHandler handler = parseFile(listPath);
        if (channel != null) {
            channel.downloadFile(buildUrl(id, vId, handler != null ? handler.serverVersion : 0), temp);
        }
    }

    /**
     * Parses the cached list for id on the calling thread; returns null when it is missing,
     * unreadable or the updater is cancelled, and only parse errors also reach callBack.
     */
    public ChapListXmlHandler loadLocalData(int id) {
        magazineId = id;
        listPath = getListPath(id);
        return parseFile(listPath);
    }

    /**
     * Parses the cached list on a new thread and hands it to callBack; a call made while a reload
     * is running is dropped, though it still updates magazineId and listPath.
     */
    public synchronized void reloadInBackground(int id) {
        magazineId = id;
        listPath = getListPath(id);
        if (!loading) {
            loading = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // magazineId is read when the thread runs, so it uses the latest id set before
                    // that moment.
                    notifyCallBack(loadLocalData(ChapListUpdater.this.magazineId));
                    loading = false;
                }
            });
            thread.start();
        }
    }

    public synchronized void setCallBack(BookUpdateResultListener l) {
        callBack = l;
    }

    public synchronized void setUpdateCallBack(BookUpdateResultListener l) {
        updateCallBack = l;
    }

    /**
     * Stops the current download, if any, and keeps the updater cancelled until the next
     * requestUpdate.
     */
    public synchronized void cancel() {
        cancelled = true;
        if (channel != null)
            channel.cancel();
        channel = null;
    }

    /**
     * Writes the local and server items to the temp file in the same XML layout the handler
     * parses, then renames the file onto listPath.
     */
    private void saveMergedResult(ChapListXmlHandler serverHandler, ChapListXmlHandler localHandler) {
        if (serverHandler == null)
            return;
        if (cancelled)
            return;
        // A server reply with no items leaves the cached file untouched; the handler constructor
        // always creates the items list.
        if (serverHandler.items != null && serverHandler.items.size() == 0)
            return;
        ChapListItem newestItem = serverHandler.newest;
        //开始合并两份列表
        ArrayList<ChapListItem> items = new ArrayList<ChapListItem>();
        // Local items are kept only when both ver strings match, and they come first. E.g. 10
        // local and 2 server items under the same ver give 12 entries; a different ver gives 2.
        if (localHandler != null && localHandler.items != null && !localHandler.items.isEmpty() && serverHandler.version.equals(localHandler.version)){
            items.addAll(localHandler.items);
        }
        if (serverHandler.items != null && !serverHandler.items.isEmpty()) {
            items.addAll(serverHandler.items);
        }
        // When the server sent no newest block, the local one is reused.
        if (newestItem == null && localHandler != null) {
            newestItem = localHandler.newest;
        }
        int count = items.size();
        if (count == 0)
            return;

        FileOutputStream fos = null;
        try {
            File f = new File(tempPath);
            f.createNewFile();
            // FileOutputStream truncates the file, so the downloaded server XML in the temp file
            // is replaced by the merged result.
            fos = new FileOutputStream(f);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(fos, "UTF-8");
            serializer.startDocument("UTF-8", false);
            serializer.startTag(null, "result");
            serializer.startTag(null, "code");
            serializer.text(serverHandler.resultCode);
            serializer.endTag(null, "code");
            serializer.startTag(null, "msg");
            serializer.text("");
            serializer.endTag(null, "msg");
            // vs and ver are taken from the server handler, so the next requestUpdate sends this
            // new vs.
            serializer.startTag(null, "vs");
            serializer.text(String.valueOf(serverHandler.serverVersion));
            serializer.endTag(null, "vs");
            serializer.startTag(null, "ver");
            serializer.text(serverHandler.version);
            serializer.endTag(null, "ver");
            serializer.startTag(null, "newest");
            // An empty newest element is still written when neither side has one; reading it back
            // creates a newest item with null fields.
            if (newestItem != null) {
                serializer.startTag(null, "vid");
                serializer.text(StringUtil.isEmptyNull(newestItem.vid) ? "" : newestItem.vid);
                serializer.endTag(null, "vid");
                serializer.startTag(null, "dt");
                serializer.text(StringUtil.isEmptyNull(newestItem.dt) ? "" : newestItem.dt);
                serializer.endTag(null, "dt");
            }
            serializer.endTag(null, "newest");
            serializer.startTag(null, "data");
            for (int i = 0; i < count; i++) {
                ChapListItem item = items.get(i);
                serializer.startTag(null, "bk");
                serializer.startTag(null, "bid");
                // Fields that StringUtil.isEmptyNull flags are written as empty text; when
                // re-read, empty elements leave the field null because endElement ignores an empty
                // buffer.
                serializer.text(StringUtil.isEmptyNull(item.bid) ? "" : item.bid);
                serializer.endTag(null, "bid");
                serializer.startTag(null, "name");
                serializer.text(StringUtil.isEmptyNull(item.name) ? "" : item.name);
                serializer.endTag(null, "name");
                serializer.startTag(null, "displayName");
                serializer.text(StringUtil.isEmptyNull(item.displayName) ? "" : item.displayName);
                serializer.endTag(null, "displayName");
                serializer.startTag(null, "vid");
                serializer.text(StringUtil.isEmptyNull(item.vid) ? "" : item.vid);
                serializer.endTag(null, "vid");
                serializer.startTag(null, "dt");
                serializer.text(StringUtil.isEmptyNull(item.dt) ? "" : item.dt);
                serializer.endTag(null, "dt");
                serializer.startTag(null, "pic");
                serializer.text(StringUtil.isEmptyNull(item.pic) ? "" : item.pic);
                serializer.endTag(null, "pic");
                serializer.endTag(null, "bk");
            }
            serializer.endTag(null, "data");
            serializer.endTag(null, "result");
            serializer.endDocument();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            FILE.close(fos);
        }

        // A cancel during writing leaves the old cached list in place.
        if (cancelled) {
            return;
        }

        // Afterwards whatever remains at the temp path is removed.
        FILE.rename(tempPath, listPath);
        FILE.delete(tempPath);
    }

    /**
     * Parses path into a new handler; returns null when cancelled, when the file is missing or
     * when parsing fails, and in the last two cases also deletes the temp file.
     */
    private ChapListXmlHandler parseFile(String path) {
        if (cancelled)
            return null;
        boolean fileExist = FILE.isExist(path);
        if (!fileExist) {
            FILE.delete(tempPath);
            return null;
        }
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Namespace awareness is needed because the handler matches on localName, which a SAX
        // parser may leave empty otherwise.
        spf.setNamespaceAware(true);
        FileInputStream fis = null;
        try {
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // the list comes from the network; do not resolve external entities
            try {
                // If the reader rejects either feature, parsing goes ahead without it.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
            }
            ChapListXmlHandler handler = new ChapListXmlHandler();
            fis = new FileInputStream(path);
            xr.setContentHandler(handler);
            // The handler's fields are filled through its callbacks and it is returned only after
            // the whole document has parsed.
            xr.parse(new InputSource(fis));
            return handler;
        } catch (SAXException e) {
            e.printStackTrace();
            notifyError("--SAXException--");
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            notifyError("--ParserConfigurationException--");
        } catch (IOException e) {
            e.printStackTrace();
            notifyError("--ParserConfigurationException--");
        } finally {
            FILE.close(fis);
        }
        FILE.delete(tempPath);
        return null;
    }

    /**
     * Reports a parsed local list to callBack; a null handler is turned into an error with an
     * empty message.
     */
    private void notifyCallBack(ChapListXmlHandler handler) {
        if (handler == null) {
            notifyError("");
            return;
        }
        if (callBack == null || cancelled)
            return;
        callBack.onResult(handler.resultCode, magazineId, handler.newest, handler.items, false, "", false);
    }

    /**
     * Reports the server result: handler.items holds only the server's items, not the merged list
     * written to disk, and a null localHandler (missing or dropped local list) makes the last
     * argument true.
     */
    private void notifyUpdate(ChapListXmlHandler handler, ChapListXmlHandler localHandler) {
        if (handler == null) {
            notifyError("");
            return;
        }
        if (updateCallBack == null || cancelled)
            return;
        //update表示是否需要更新，服务器列表版本高时返回true
        updateCallBack.onResult(handler.resultCode, magazineId, handler.newest, handler.items, false, "", localHandler == null || handler.serverVersion > localHandler.serverVersion ? true : false);
    }

    /**
     * Errors always go to callBack, even when they arise during requestUpdate; the result code is
     * empty and newest and items are null.
     */
    private void notifyError(String msg) {
        if (cancelled || callBack == null)
            return;
        callBack.onResult("", magazineId, null, null, false, msg, false);
    }

    /**
     * With no '?' in the base, id 12, vId 0 and vs 3 give base?dt=xml&m_id=12&v_id=0&vs=3, which
     * is then passed through URL.appendURLParam.
     */
    private String buildUrl(int mId, int vId, int vs) {
        StringBuilder sb = new StringBuilder();
        String magicURL = BookUpdateChecker.getMagicUpdateUrl();
        if (StringUtil.isEmptyNull(magicURL))
            magicURL = "http://cps.bookstore.example/cps/v1/getMagazineByVersion";
        sb.append(magicURL);
        if (!magicURL.contains("?"))
            sb.append("?");
        sb.append("dt=xml");
        sb.append("&m_id=").append(mId);
        sb.append("&v_id=").append(vId);
        sb.append("&vs=").append(vs);
        return URL.appendURLParam(sb.toString());
    }

    private String getListPath(int id) {
        return PATH.getChapListPathName_New(id);
    }

    /**
     * SAX handler that tracks open tags as bits in parseState and, on each end tag, stores the
     * buffered text according to the exact set of tags open.
     */
    protected class ChapListXmlHandler extends DefaultHandler2 {
        /**
         * Single-tag flags; the NEWEST_ and ITEM_ values below are their ORs, e.g. data 0x2 | bk
         * 0x10 | bid 0x100 = 0x112 = ITEM_BID_FLAG, and newest 0x3 | vid 0x200 = 0x203.
         */
        private static final int CODE_FLAG = 0x1;
        private static final int DATA_FLAG = 0x2;
        private static final int NEWEST_FLAG = 0x3;
        private static final int VER_FLAG = 0x4;
        private static final int VS_FLAG = 0x5;
        private static final int BK_FLAG = 0x10;
        private static final int BID_FLAG = 0x100;
        private static final int VID_FLAG = 0x200;
        private static final int TAG_NAME_FLAG = 0x300;
        private static final int TAG_DT_FLAG = 0x400;
        private static final int TAG_PIC_FLAG = 0x500;
        private static final int TAG_DISPLAY_NAME_FLAG = 0x600;
        /**
         * Text is matched against the whole state, so a vid inside bk counts only while data is
         * also open (0x212), and code (0x1) only when no other tag is open.
         */
        private static final int NEWEST_VID_FLAG = 0x203;
        private static final int NEWEST_DT_FLAG = 0x403;
        private static final int ITEM_BID_FLAG = 0x112;
        private static final int ITEM_NAME_FLAG = 0x312;
        private static final int ITEM_VID_FLAG = 0x212;
        private static final int ITEM_DT_FLAG = 0x412;
        private static final int ITEM_PIC_FLAG = 0x512;
        private static final int ITEM_DISPLAY_NAME_FLAG = 0x612;
        private static final String VER_TAG = "ver";
        private static final String RESULT_TAG = "result";
        private static final String CODE_TAG = "code";
        private static final String MSG_TAG = "msg";
        private static final String BODY_TAG = "body";
        private static final String DATA_TAG = "data";
        private static final String BK_TAG = "bk";
        private static final String BID_TAG = "bid";
        private static final String NAME_TAG = "name";
        private static final String VID_TAG = "vid";
        private static final String PIC_TAG = "pic";
        private static final String DT_TAG = "dt";
        private static final String NEWEST_TAG = "newest";
        private static final String VS_TAG = "vs";
        private static final String DISPLAY_NAME_TAG = "displayName";

        // bit set of the currently open tags
        private int parseState;
        /**
         * These defaults stand when ver or vs is absent, so two lists that both lack ver still
         * count as the same version in the merge.
         */
        private String version = "";
        private int serverVersion = 0;
        protected ArrayList<ChapListItem> items;
        protected String resultCode;
        private ChapListItem newest;
        private ChapListItem currentItem;
        /**
         * Collects character data, which SAX may deliver in several chunks, for the element that
         * ends next.
         */
        private StringBuilder textBuffer = new StringBuilder();

        private ChapListXmlHandler() {
            items = new ArrayList<ChapListItem>();
            resultCode = "";
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            // Clearing here drops whitespace or text that came before a child tag, so a child
            // never inherits it.
            textBuffer.setLength(0);
            if (localName.compareTo(VER_TAG) == 0) {
                parseState |= VER_FLAG;
            } else if (localName.compareTo(CODE_TAG) == 0) {
                parseState |= CODE_FLAG;
            } else if (localName.compareTo(VS_TAG) == 0) {
                parseState |= VS_FLAG;
            } else if (localName.compareTo(NEWEST_TAG) == 0) {
                // Each newest or bk start creates a fresh item that the following child tags fill.
                newest = new ChapListItem();
                parseState |= NEWEST_FLAG;
            } else if (localName.compareTo(BK_TAG) == 0) {
                currentItem = new ChapListItem();
                parseState |= BK_FLAG;
            } else if (localName.compareTo(BID_TAG) == 0) {
                parseState |= BID_FLAG;
            } else if (localName.compareTo(NAME_TAG) == 0) {
                parseState |= TAG_NAME_FLAG;
            } else if (localName.compareTo(VID_TAG) == 0) {
                parseState |= VID_FLAG;
            } else if (localName.compareTo(DT_TAG) == 0) {
                parseState |= TAG_DT_FLAG;
            } else if (localName.compareTo(PIC_TAG) == 0) {
                parseState |= TAG_PIC_FLAG;
            } else if (localName.compareTo(DATA_TAG) == 0) {
                parseState |= DATA_FLAG;
            } else if (localName.compareTo(DISPLAY_NAME_TAG) == 0) {
                parseState |= TAG_DISPLAY_NAME_FLAG;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            // Empty elements skip this block, leaving the target field at its default, which is
            // null for item fields.
            if (textBuffer.length() > 0) {
                String s = textBuffer.toString();
                if (parseState == CODE_FLAG)
                    resultCode = s;
                else if (localName.compareTo(VS_TAG) == 0) {
                    try{
                        // vs is matched by tag name rather than by state; non-numeric text sets
                        // serverVersion to 0.
                        serverVersion = Integer.parseInt(s);
                    } catch(Exception e) {
                        serverVersion = 0;
                    }
                } else if (parseState == NEWEST_DT_FLAG)
                    newest.dt = s;
                else if (parseState == NEWEST_VID_FLAG)
                    newest.vid = s;
                else if (parseState == ITEM_BID_FLAG)
                    currentItem.bid = s;
                else if (parseState == ITEM_DT_FLAG)
                    currentItem.dt = s;
                else if (parseState == ITEM_NAME_FLAG)
                    currentItem.name = s;
                else if (parseState == ITEM_VID_FLAG)
                    currentItem.vid = s;
                else if (parseState == ITEM_PIC_FLAG)
                    currentItem.pic = s;
                else if (parseState == VER_FLAG)
                    this.version = s;
                else if (parseState == ITEM_DISPLAY_NAME_FLAG)
                    currentItem.displayName = s;
                textBuffer.setLength(0);
            }
            // Flags are cleared only after the text is stored, so the check above still sees the
            // closing tag as open.
            if (localName.compareTo(VER_TAG) == 0) {
                parseState &= ~VER_FLAG;
            } else if (localName.compareTo(CODE_TAG) == 0) {
                parseState &= ~CODE_FLAG;
            } else if (localName.compareTo(VS_TAG) == 0) {
                parseState &= ~VS_FLAG;
            } else if (localName.compareTo(NEWEST_TAG) == 0) {
                parseState &= ~NEWEST_FLAG;
            } else if (localName.compareTo(BK_TAG) == 0) {
                parseState &= ~BK_FLAG;
                // The item is added when bk closes, after its children have filled it.
                items.add(currentItem);
            } else if (localName.compareTo(BID_TAG) == 0) {
                parseState &= ~BID_FLAG;
            } else if (localName.compareTo(NAME_TAG) == 0) {
                parseState &= ~TAG_NAME_FLAG;
            } else if (localName.compareTo(VID_TAG) == 0) {
                parseState &= ~VID_FLAG;
            } else if (localName.compareTo(DT_TAG) == 0) {
                parseState &= ~TAG_DT_FLAG;
            } else if (localName.compareTo(PIC_TAG) == 0) {
                parseState &= ~TAG_PIC_FLAG;
            } else if (localName.compareTo(DATA_TAG) == 0) {
                parseState &= ~DATA_FLAG;
            } else if (localName.compareTo(DISPLAY_NAME_TAG) == 0) {
                parseState &= ~TAG_DISPLAY_NAME_FLAG;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            // Chunks are appended until the next start or end tag consumes and clears the buffer.
            textBuffer.append(ch, start, length);
        }
    }
}
