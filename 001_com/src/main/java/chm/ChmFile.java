/*
 * Opens a CHM archive from disk, indexes its directory, and serves the files inside it in three
 * ways: as raw bytes, as streams, or as copies written into a per-archive cache folder. initialize
 * must run first to set paths and allocate the parsers. load then reads the header, walks the PMGL
 * listing chunks into the files and topics lists, and reads the LZX reset table and control data.
 * Every later read goes through one shared RandomAccessFile and one shared LzxDecoder, whose
 * current-block state lets consecutive reads continue decompression instead of starting over.
 * cancel stops the long loops between entries, and listTopics and listChildren turn the lists into
 * ChmItem rows.
 */
package chm;

import com.torbedor.iReader.JNI.parser.ChapterItem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

public final class ChmFile {
    
    /**
     * Paths of the internal storage entries; load keeps the matching directory entries in
     * spanInfoEntry, resetEntry, contentEntry and controlEntry instead of adding them to the
     * lists.
     */
    protected static final String SPAN_INFO_PATH 
        = "::DataSpace/Storage/MSCompressed/SpanInfo";
    
    protected static final String RESET_TABLE_PATH
        = "::DataSpace/Storage/MSCompressed/Transform/"
         +"{7FC28940-9D31-11D0-9B27-00A0C91E9C7C}/InstanceData/ResetTable";

    protected static final String CONTENT_PATH
        = "::DataSpace/Storage/MSCompressed/Content";
    
    protected static final String CONTROL_DATA_PATH 
        = "::DataSpace/Storage/MSCompressed/ControlData";

    /**
     * Path of the archive on disk, also hashed by computeCacheName so that each archive path gets
     * its own cache folder.
     */
    protected String chmPath;
    /**
     * Normalized cacheDir followed by the hash of chmPath, with no trailing slash; every extracted
     * path is built under it.
     */
    protected String cacheRoot;
    
    /**
     * Parsers for the archive header and the directory header, filled by load through readHeader.
     */
    protected ChmHeader header;
    protected ChmDirectoryHeader listing;
    
    /**
     * Non-HTML entries in directory order; every lookup searches this list before topics.
     */
    protected ArrayList<DirEntry> files;
    /**
     * Entries for which isHtml is true, in directory order.
     */
    protected ArrayList<DirEntry> topics;

    protected DirEntry contentEntry;
    protected DirEntry controlEntry;
    protected DirEntry spanInfoEntry;
    protected DirEntry resetEntry;

    /**
     * Last entry seen by load for which isHhc is true; null when there is none, in which case
     * extractHome returns false.
     */
    public DirEntry   homeEntry;

    protected LzxControlHeader lzxControl;
    /**
     * blockCountLimit is used as the uncompressed size of every block, and entryOffsets as each
     * block's compressed start inside the content entry.
     */
    protected LzxResetTable   blockLayout;
    /**
     * Single decoder shared by all reads; its current block decides whether a read can reuse or
     * continue the last decompression.
     */
    protected LzxDecoder blockCache;
    
    protected RandomAccessFile file;
    /**
     * Compressed input for one block; loadBlock grows it when needed and reuses it otherwise.
     */
    protected byte[] blockBuffer;
    
    protected String cacheDir;
    /**
     * Start topic read from /#SYSTEM by load, trimmed; null when none was found.
     */
    protected String startPage;
    
    /**
     * Set by cancel and cleared only by initialize; load, listTopics and listChildren check it
     * between entries.
     */
    boolean cancelled;
    boolean opened;
    /**
     * Quote state carried by writeTextChunk across chunk boundaries; writeEntryText sets it to
     * true before each entry.
     */
    boolean inQuotes;
    
    public void cancel()
    {
        cancelled = true;
    }
    
    public boolean isCancelled()
    {
        return cancelled;
    }
    
    public boolean isOpenFor(String name)
    {
        return opened && chmPath.equals(name);
    }
    
    public boolean isOpen()
    {
        return opened;
    }
    
    /**
     * Must be called before load. It reuses existing lists and parser objects, clearing the lists,
     * so one instance can be reinitialized for another archive. A cacheDir of "/sdcard/c" becomes
     * "/sdcard/c/", an empty one becomes "/", and cacheRoot is that string plus the hex digest of
     * chmFile.
     */
    public void initialize(String chmFile, String cacheDir)
    {
        chmPath = chmFile;
        this.cacheDir = cacheDir;
        if (topics == null)
            topics = new ArrayList<DirEntry>();
        else
            topics.clear();
        
        if (files == null)
            files = new ArrayList<DirEntry>();
        else
            files.clear();

        if (header == null)
            header = new ChmHeader();
        
        if (listing == null)
            listing = new ChmDirectoryHeader();
        
        if (this.lzxControl == null)
            this.lzxControl = new LzxControlHeader();
        
        if (this.blockLayout == null)
            this.blockLayout = new LzxResetTable();
        
        if (this.blockCache ==  null)
            blockCache = new LzxDecoder();

        final int len = this.cacheDir.length();
        if (len  <= 0)
            this.cacheDir = "/";
        else
        if (this.cacheDir.charAt(len - 1) != '/')
            this.cacheDir += "/";
        
        homeEntry = null;
        cacheRoot = this.cacheDir + computeCacheName();
        cancelled = false;
        opened = false;
    }
    
    /**
     * Returns true only when the file header, the directory header, the reset table and the
     * control data all parse, and opened is set only on that path. createDirs makes cacheRoot
     * subfolders for directory entries during the walk. A cancel ends the chunk walk early, but
     * the reset table and control data are still read. IOExceptions from reading propagate to the
     * caller.
     */
    public boolean load(boolean createDirs) throws IOException
    {
        boolean result = false;
        // Closes any earlier handle before the file is reopened.
        close();
        file = new RandomAccessFile(chmPath, "r");
        if (!header.readHeader(file)) {
            result = false;
        } else {
            file.seek(header.dirOffset);
            if (!listing.readHeader(file)) {
                result = false;
            } else {
                PmglHeader pmgl = new PmglHeader();
                byte[] signature = new byte[4];
                // Each chunk is chunkSize bytes; data holds what remains after the 4-byte
                // signature and the PMGL header, which are taken together as 20 bytes.
                byte[] data = new byte[listing.chunkSize - 20];
                for (int chunkn = 0;
                     (chunkn < listing.numChunks) && !cancelled;
                     ++chunkn)
                {
                    file.read(signature, 0, 4);
                    if (signature[0] == 'P' && 
                        signature[1] == 'M' &&
                        signature[2] == 'G' &&
                        signature[3] == 'L')
                    {
                        if (!pmgl.readHeader(file))
                            return false;
        
                        file.read(data, 0, data.length);
                        int offset = 0;
                        // Entries fill the chunk up to its trailing free space, and readEntry
                        // returns the offset of the next entry. With chunkSize 4096 and freeSpace
                        // 96, entries are read while offset is below 3980.
                        while (!cancelled && (offset < listing.chunkSize - pmgl.freeSpace - 20)) {
                            DirEntry dirEntry = new DirEntry();
                            offset = dirEntry.readEntry(data, offset, header.encoding);
                            // The four storage entries go into fields; other entries go to topics
                            // when they are HTML and to files otherwise.
                            if (dirEntry.name.equals(SPAN_INFO_PATH)) {
                                spanInfoEntry = dirEntry;
                            } else if (dirEntry.name.equals(RESET_TABLE_PATH)) {
                                resetEntry = dirEntry;
                            } else if (dirEntry.name.equals(CONTENT_PATH)) {
                                contentEntry = dirEntry;
                            } else if (dirEntry.name.equals(CONTROL_DATA_PATH)) {
                                controlEntry = dirEntry;
                            } else {
                                if (dirEntry.isHtml())
                                    topics.add(dirEntry); 
                                else {
                                    if (dirEntry.isHhc()) 
                                        homeEntry = dirEntry;
                                    files.add(dirEntry);
                                }
                            }
                            
                            // Folders are created only when their canonical path stays under
                            // cacheRoot.
                            if (createDirs && dirEntry.isRootDirectory()) {
                                File dir = new File(cacheRoot + dirEntry.name);
                                if (!dir.exists() && isInsideCache(dir.getPath()))
                                    dir.mkdirs();
                            }
                        
                        } // while
                        
                    } else {
                        // Chunks without the PMGL signature are skipped whole; their 4 signature
                        // bytes were already read.
                        file.skipBytes(listing.chunkSize - 4);
                    }
                } // for
                
                // Reads /#SYSTEM, so this call must follow the walk that fills files; a null
                // result makes getStartPage fall back to the first topic.
                String str = readDefaultTopic();
                if (str != null) str = str.trim();
                startPage = str;
                
                // Offsets of uncompressed entries are relative to header.contentOffset; resetEntry
                // and controlEntry must have been found in the listing.
                file.seek(header.contentOffset + resetEntry.offset);
                if (!blockLayout.readTable(file, resetEntry.length)) {
                    result = false;
                } else {
                    file.seek(header.contentOffset + controlEntry.offset);
                    if (!lzxControl.readHeader(file)) {
                        result = false;
                    } else {
                        // The decoder's window size comes from the control data, so init cannot
                        // run before lzxControl is read.
                        blockCache.init(lzxControl.getWindowBits());
                        opened = true;
                        result = true;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Reads fail with IOException after this until load reopens the file.
     */
    public void close() throws IOException
    {
        if (file != null)
            file.close();
        opened = false;
    }
    
    public byte[][] getEntryBytes(DirEntry entry)
    {
        return readEntryBlocks(entry);
    }
    
    /**
     * Looks for an entry whose name equals path exactly and for which isAbsoluteFile holds,
     * searching files first and then topics. Returns the content split into one array per
     * decompressed block, as readEntryBlocks builds it, or logs and returns null when nothing
     * matches.
     */
    public byte[][] getFileBytes(String path)
    {
        int n;
        DirEntry obj;
        
        for (n = 0; n < files.size(); ++n) {
            obj = files.get(n);
            if (path.equals(obj.name) && obj.isAbsoluteFile()) {
                return readEntryBlocks(obj);
            }
        }
        for (n = 0; n < topics.size(); ++n) {
            obj = topics.get(n);
            if (path.equals(obj.name) && obj.isAbsoluteFile()) {
                return readEntryBlocks(obj);
            }
        }
        
        LogUtil log = LogUtil.getInstance();
        log.log(1, "Chm", "getFile", 
            "Not found file path:" + path);

        return (byte[][]) null;
    }
    
    /**
     * Uses the same search order as getFileBytes, but the match rule is whatever matchesPath
     * decides; returns null when nothing matches.
     */
    public DirEntry findEntry(String path)
    {
        int n;
        DirEntry obj;
        
        // Find the file in the "files" array.
        for (n = 0; n < files.size(); ++n) {
            obj = files.get(n);
            if (obj.isAbsoluteFile() && obj.matchesPath(path)) {
                return obj;
            }
        }
        // Find the file in the "topics" array.
        for (n = 0; n < topics.size(); ++n) {
            obj = topics.get(n);
            if (obj.isAbsoluteFile() && obj.matchesPath(path)) {
                return obj;
            }
        }
        
        return null;
    }
    
    public boolean writeEntry(OutputStream out, DirEntry entry)
        throws IOException
    {
        return writeEntryData(out, entry);
    }
    
    /**
     * An entry matches when its name occurs anywhere inside path, so for "/x/a.htm" an entry named
     * "a.htm" also matches, and the first hit in list order wins. Topics are matched on that
     * substring test alone. Logs and returns false when nothing matches.
     */
    public boolean writeFile(OutputStream out, String path)
        throws IOException
    {
        int n;
        DirEntry obj;
        
        for (n = 0; n < files.size(); ++n) {
            obj = files.get(n);
            if (obj.isAbsoluteFile() && (-1 != path.indexOf(obj.name)))
            {
                return writeEntryData(out, obj);
            }
        }
        for (n = 0; n < topics.size(); ++n) {
            obj = topics.get(n);
            if (-1 != path.indexOf(obj.name)) {
                return writeEntryData(out, obj);
            }
        }
        
        LogUtil log = LogUtil.getInstance();
        log.log(1, "Chm", "getFile", 
            "Not found file path:" + path);
        return false;
    }
    
    /**
     * Finds the first topic whose name starts with path, either directly or after a leading '/',
     * so path "a/b.htm" matches "/a/b.htm". Returns true without writing when length equals that
     * entry's length. A null filePath is replaced by the entry's cache path, and the method
     * returns false without writing if that path lies outside cacheRoot. Otherwise it creates
     * missing parent folders and returns writeEntryData's result, or false when no topic matches.
     */
    public boolean extractTopic(String path, long length, String filePath) 
        throws IOException
    {
        boolean result = true;
        boolean status = false;
        int n;
        DirEntry entry;

        for (n = 0; n < topics.size() ;) {
            entry = topics.get(n);
            int j = entry.name.indexOf(path);
            if ((j == 0) || ((j == 1) && 
                (entry.name.charAt(0) == '/')) )
            {
                if (length == entry.length)
                    return result;
                
                if (filePath == null) {
                    filePath = toCachePath(entry.name);
                    if (!isInsideCache(filePath))
                        break;
                }
                File dirPath = new File(ByteUtils.parentPath(filePath));
                if (!dirPath.exists())
                    dirPath.mkdirs();
                FileOutputStream fos = new FileOutputStream(filePath);
                BufferedOutputStream out = new BufferedOutputStream(fos);
                status = writeEntryData(out, entry);
                fos.close();
                break;
            } else
                ++n;
        }

        result = status;
        return result;
    }
    
    /**
     * Same as extractTopic, but searches the files list.
     */
    public boolean extractFile(String path, long length, String filePath) 
        throws IOException
    {
        boolean result  = true;
        boolean status  = false;
        DirEntry entry;
        
        for (int n = 0; n < files.size() ;) {
            entry = files.get(n);
            int j = entry.name.indexOf(path);
            
            if ((j == 0) || ((j == 1) && 
                (entry.name.charAt(0) == '/')) )
            {
                if (length == entry.length)
                    return result;
                
                if (filePath == null) {
                    filePath = toCachePath(entry.name);
                    if (!isInsideCache(filePath))
                        break;
                }
                File dirPath = new File(ByteUtils.parentPath(filePath));
                if (!dirPath.exists())
                    dirPath.mkdirs();
                FileOutputStream fos = new FileOutputStream(filePath);
                BufferedOutputStream out = new BufferedOutputStream(fos);
                status = writeEntryData(out, entry);
                fos.close();
                break;
            } else {
                ++n;
            }
        }
        
        result = status;
        return result;
    }
    
    /**
     * Writes the home entry through writeEntryText, so the saved copy gets the extra line breaks.
     * An existing file at the target counts as success and is not rewritten. Returns false when
     * there is no home entry, when a default path would leave cacheRoot, or when the parent folder
     * cannot be created.
     */
    public boolean extractHome(String path) throws IOException
    {
        boolean result = false;
        if (homeEntry != null) {
            if (path == null) {
                path = toCachePath(homeEntry.name);
                if (!isInsideCache(path))
                    return false;
            }

            File file = new File(path);
            if (file.exists())
                result = true;
            else {
                File dirPath = new File(ByteUtils.parentPath(path));
                if (!dirPath.exists()) dirPath.mkdirs();
                if (dirPath.exists()) {
                    FileOutputStream fos = new FileOutputStream(path);
                    BufferedOutputStream out = new BufferedOutputStream(fos);
                    result = writeEntryText(out, homeEntry);
                    fos.close();
                }
            } // if
        } // if homeEntry
        return result;
    }
    
    /**
     * Writes every file for which isAbsoluteFile holds to its cache path and skips paths outside
     * cacheRoot. Parent folders are not created here, and the result is true whatever each write
     * returns.
     */
    public boolean extractAllFiles() 
        throws IOException
    {
        for (int n = 0; n < files.size(); ++n) {
            DirEntry entry = files.get(n);
            if (entry.isAbsoluteFile()) {
                String filePath = toCachePath(entry.name);
                if (!isInsideCache(filePath))
                    continue;
                FileOutputStream fos = new FileOutputStream(filePath);
                BufferedOutputStream out = new BufferedOutputStream(fos);
                writeEntryData(out, entry);
                fos.close();
            }
        }
        return true;
    }
    
    /**
     * Same as extractAllFiles, over the topics list.
     */
    public boolean extractAllTopics() throws IOException
    {
        for (int n = 0; n < topics.size(); ++n) {
            DirEntry de = topics.get(n);
            if (de.isAbsoluteFile()) {
                String filePath = toCachePath(de.name);
                if (!isInsideCache(filePath))
                    continue;
                FileOutputStream fos = new FileOutputStream(filePath);
                BufferedOutputStream out = new BufferedOutputStream(fos);
                writeEntryData(out, de);
                fos.close();
            }
        }
        return true;
    }

    /**
     * Section 0 entries are stored uncompressed and copied straight from the archive. Otherwise
     * the entry is located in the LZX stream by dividing its offset by the block size
     * blockCountLimit. With block size 32768, offset 40000 and length 30000: start is 1, end is
     * 70000/32768 = 2, istart is 7232 and iend is 4464, so 25536 bytes come from block 1 and 4464
     * from block 2. Returns false when a block fails to decompress; output already written stays
     * written.
     */
    public boolean writeEntryData(OutputStream out, DirEntry entry)
        throws IOException
    {
        if (entry.section != 0) {
            int n = 0;
            int start = (int) (entry.offset  /    blockLayout.blockCountLimit);
            int end   = (int) ((entry.offset + entry.length) / blockLayout.blockCountLimit);
            int istart= (int) (entry.offset  % this.blockLayout.blockCountLimit);
            int iend  = (int) ((entry.offset + entry.length) % this.blockLayout.blockCountLimit);
            // First block of the reset interval that contains start; with resetIntervalBlocks 2
            // and start 1 it is 0. Decoding start needs every block from here onward.
            int blk   = start - (start % lzxControl.resetIntervalBlocks);

            // There are three cases, by decoder position. If start is already decoded, its buffer
            // is reused and n skips it. If start directly follows the decoded block, decoding
            // simply continues. Otherwise blocks blk to start-1 are decoded only to rebuild the
            // decoder state, and their output is discarded.
            if (start == blockCache.getCurrentBlock()) {
                int iendx = iend - istart;
                // When the entry spans blocks, the first part runs to the end of the block.
                if (start != end) {
                    iendx = (int) (blockLayout.blockCountLimit - istart);
                }
                
                out.write(blockCache.getOutBuf(), istart, iendx);
                ++n;
            } else if (start != blockCache.getCurrentBlock() + 1) {
                // Decompression has to restart from the last reset point
                blockCache.reset(blk);
                for (int j = blk; j < start; j++) {
                    loadBlock(j);
                    if (!blockCache.decompressBlock(j, blockBuffer, (int) blockLayout.blockCountLimit))
                    {
                        return false;
                    }
                }
            }

            for (int i = start + n; i <= end; ++i, ++n)
            {
                // Reset points recur every resetIntervalBlocks blocks, so a block at a multiple of
                // it is decoded from a fresh decoder state.
                if (i % lzxControl.resetIntervalBlocks == 0) {
                    blockCache.reset(i);
                }
                
                loadBlock(i);
                if (!blockCache.decompressBlock(i, blockBuffer, (int) blockLayout.blockCountLimit)) {
                    return false;
                }
                
                if (i == start) {
                    int iendx = iend - istart;
                    if (start != end) {
                        iendx = (int) (blockLayout.blockCountLimit - istart);
                    }
                    
                    out.write(blockCache.getOutBuf(), istart, iendx);
                } else if (i == end) {
                    out.write(blockCache.getOutBuf(), 0, iend);
                } else {
                    // Whole blocks between the first and the last are written complete.
                    out.write(blockCache.getOutBuf(), 0, blockCache.getOutBuf().length);
                }
            } // for (i=start..end)
            
            out.flush();
            return true;
        } else {
            // Section 0 needs a single read at contentOffset plus the entry offset.
            final byte[] buffer = new byte[entry.length];
            file.seek(header.contentOffset + entry.offset);
            file.read(buffer, 0, entry.length);
            out.write(buffer);
            out.flush();
            return true;
        }
    }
    
    // Writes the chunk, adding a line break after each '>' found inside quotes
    protected boolean writeTextChunk(
        OutputStream out, 
        byte[] blockData, 
        int offset, 
        int length,
        boolean bContinue
        ) throws IOException
    {
        boolean result = true;
        
        // An empty chunk writes nothing and passes the previous chunk's state through unchanged.
        if (length <= 0)
            return bContinue;
        
        // bContinue means the previous chunk ended with '>'. If that '>' was inside quotes and
        // this chunk does not begin with a line break, the break is added here; the test looks at
        // offset + 1.
        if (bContinue && inQuotes &&
            (blockData[offset + 1] != '\r') && 
            (blockData[offset + 1] != '\n'))
        {
            out.write('\n');
        }
        
        // end is the index of the chunk's last byte. The scan below stops before end - 1 so that j
        // + 1 stays inside the chunk, and the last byte is examined separately after the write.
        final int end = offset + length - 1;
        for (int j = offset; j < end - 1; ++j)
        {
            if (blockData[j] == '"') {
                inQuotes = !inQuotes;
            } else
            if (inQuotes && (blockData[j] == '>') &&
                (blockData[j + 1] != '\r') && 
                (blockData[j + 1] != '\n'))
            {
                // Everything up to and including the '>' is written, then a newline, and offset
                // moves past the '>' so the tail write starts after the split. With quote state
                // off, the chunk x=">a"yz is written as x="> then a newline then a"yz.
                out.write(blockData, offset, j - offset + 1);
                out.write('\n');
                offset = j + 1;
            }
        }
        
        if (offset <= end)
            out.write(blockData, offset, end - offset + 1);
        
        if (blockData[end] == '"') {
            inQuotes = !inQuotes;
        }
        
        // Returns true only when the chunk's last byte is '>', which tells the next call to
        // consider a break at its start.
        return (blockData[end] != '>') ? false : result;
    }
    
    /**
     * Follows the same block walk as writeEntryData, but each piece goes through writeTextChunk,
     * with quote state starting inside quotes and bContinue carried from piece to piece. Section 0
     * entries are copied unchanged, without line-break handling.
     */
    public boolean writeEntryText(
        OutputStream out, 
        DirEntry entry
        ) throws IOException
    {
        boolean bContinue   = false;
        inQuotes = true;
        if (entry.section != 0) {
            int n = 0;
            int start = (int) (entry.offset  /    blockLayout.blockCountLimit);
            int end   = (int) ((entry.offset + entry.length) / blockLayout.blockCountLimit);
            int istart= (int) (entry.offset  % this.blockLayout.blockCountLimit);
            int iend  = (int) ((entry.offset + entry.length) % this.blockLayout.blockCountLimit);
            int blk   = start - (start % lzxControl.resetIntervalBlocks);

            if (start == blockCache.getCurrentBlock()) {
                int iendx = iend - istart;
                if (start != end) {
                    iendx = (int) (blockLayout.blockCountLimit - istart);
                }
                
                bContinue = writeTextChunk(
                    out, blockCache.getOutBuf(), istart, iendx, bContinue);
                ++n;
            } else if (start != blockCache.getCurrentBlock() + 1) {
                blockCache.reset(blk);
                for (int j = blk; j < start; j++) {
                    loadBlock(j);
                    if (!blockCache.decompressBlock(j, blockBuffer, (int)blockLayout.blockCountLimit))
                        return false;
                }
            }

            for (int i = start + n; i <= end; ++i, ++n)
            {
                if (i % lzxControl.resetIntervalBlocks == 0)
                    blockCache.reset(i);
                
                loadBlock(i);
                if (!blockCache.decompressBlock(i, blockBuffer, (int) blockLayout.blockCountLimit))
                {
                    return false;
                }
                
                if (i == start) {
                    int iendx = iend - istart;
                    if (start != end) {
                        iendx = (int) (blockLayout.blockCountLimit - istart);
                    }
                    
                    bContinue = writeTextChunk(
                      out, blockCache.getOutBuf(), istart, iendx, bContinue);
                } else if (i == end) {
                    bContinue = writeTextChunk(
                      out, blockCache.getOutBuf(), 0, iend, bContinue);
                } else {
                    bContinue = writeTextChunk(
                      out, blockCache.getOutBuf(), 0, 
                      blockCache.getOutBuf().length, bContinue);
                }
            } // for (i=start..end)
            
            out.flush();
            return true;
        } else {
            final byte[] buffer = new byte[entry.length];
            file.seek(header.contentOffset + entry.offset);
            file.read(buffer, 0, entry.length);
            out.write(buffer);
            out.flush();
            return true;
        }
    }
    
    /**
     * Follows the same block walk as writeEntryData but collects pieces instead of writing them:
     * one array element per block from start to end, the first beginning at istart and the last
     * cut to iend bytes. A section 0 entry comes back as a single element. Returns null when a
     * block fails to decompress or when the section 0 read throws.
     */
    protected byte[][] readEntryBlocks(DirEntry entry)
    {
        int j;
        byte[][] blockArray;
        
        if (entry.section != 0) {
            int n = 0;
            int start = (int) (entry.offset  /     blockLayout.blockCountLimit);
            int end   = (int) ((entry.offset + entry.length) / blockLayout.blockCountLimit);
            int istart= (int) (entry.offset  % blockLayout.blockCountLimit);
            int iend  = (int) ((entry.offset + entry.length) % blockLayout.blockCountLimit);
            int blk   = start - (start % lzxControl.resetIntervalBlocks);
            // Holds end - start + 1 slots; with start 1 and end 2, the first slot holds the tail
            // of block 1 and the second the head of block 2.
            blockArray = new byte[end - start + 1][];

            // When start is the decoder's current block, its output is copied from outBuf and n
            // advances, so the loop starts at the next block and fills slot 1 onward.
            if (start == blockCache.getCurrentBlock()) {
                final int iendx;
                int len = iend - istart;
                if (start != end)
                    iendx = (int) (blockLayout.blockCountLimit - istart);
                else
                    iendx = len;
                blockArray[n] = new byte[iendx];
                System.arraycopy(
                    blockCache.outBuf, istart, 
                    blockArray[n++], 0, iendx);
            } else if (start != blockCache.getCurrentBlock() + 1) {
                blockCache.reset(blk);
                for (int i = blk; i < start; i++) {
                    loadBlock(i);
                    if (!blockCache.decompressBlock(i, blockBuffer, (int) blockLayout.blockCountLimit))
                    {
                        blockArray = (byte[][]) null;
                        return blockArray;
                    }
                }
            }

            for (j = start + n; j <= end; ++j, ++n) {
                if (j % lzxControl.resetIntervalBlocks == 0) {
                    blockCache.reset(j);
                }
                loadBlock(j);
                if (!blockCache.decompressBlock(j, blockBuffer, (int) blockLayout.blockCountLimit)) {
                    blockArray = (byte[][]) null;
                    return blockArray;
                }
                
                if (j == start) {
                    int len = iend - istart;
                    if (start != end) {
                        len = (int) (blockLayout.blockCountLimit - istart);
                    }
                    blockArray[n] = new byte[len];
                    System.arraycopy(
                       blockCache.outBuf, istart, blockArray[n], 
                       0, blockArray[n].length);
                } else if (j == end) {
                    blockArray[n] = new byte[iend];
                    System.arraycopy(
                        blockCache.outBuf, 0,
                        blockArray[n], 0, blockArray[n].length);
                } else {
                    blockArray[n] = blockCache.outBuf;
                }
            } // for (j=start..end)
            
        } else {
            blockArray = new byte[1][];
            blockArray[0] = new byte[entry.length];
            try {
                file.seek(header.contentOffset + entry.offset);
                j = file.read(blockArray[0], 0, entry.length);
                System.out.println(Arrays.deepToString(blockArray));
            } catch(IOException ex) {
                LogUtil log = LogUtil.getInstance();
                log.log(1, "Chm", "getObject",
                    ex.getLocalizedMessage());
                blockArray = (byte[][]) null;
            }
        } // section
        
        return blockArray;
    }
    
    /**
     * Reads the compressed bytes of block blockNo into blockBuffer. The block's length is the gap
     * to the next reset-table offset, or, for the last block, the rest of the content entry: with
     * offsets 0, 12000 and 25000 and a content length of 30000, block 1 is 13000 bytes and block 2
     * is 5000. The buffer only grows, so after a short read or a smaller block the bytes past r
     * are zeroed rather than keeping data from an earlier block.
     */
    protected void loadBlock(int blockNo)
    {
        long   blockLen;
        if (blockNo < blockLayout.entryOffsets.length - 1) {
            blockLen = 
                blockLayout.entryOffsets[blockNo + 1] - 
                blockLayout.entryOffsets[blockNo];
        } else {
            blockLen = 
                contentEntry.length - 
                blockLayout.entryOffsets[blockNo];
        }
        
        if (blockBuffer == null || blockBuffer.length < blockLen) {
            blockBuffer = new byte[(int) blockLen];
        }
        
        try {
            file.seek(header.contentOffset + contentEntry.offset +
                blockLayout.entryOffsets[blockNo]);

            int len = (int) blockLen;
            int r   = file.read(blockBuffer, 0, len);
            if (r > 0 && r < blockBuffer.length) {
                Arrays.fill(blockBuffer, r, blockBuffer.length, (byte)0);
            }
        } catch (IOException ex) {
        }
    }
    
    /**
     * Clears hhcItems and adds one ChmItem for each topic with a non-empty file name, labeled by
     * getFileName and pointing at the full entry name; returns the number added.
     */
    public int listTopics(ArrayList<ChapterItem> hhcItems)
    {
        hhcItems.clear();
        
        for (int n = 0; n < topics.size() && !cancelled; ++n) {
            DirEntry dir = topics.get(n);
            if (dir != null && dir.name != null) {
                dir.name.lastIndexOf('/');
                String name = dir.getFileName();
                if (name != null && name.length() > 0) {
                    ChmItem item = new ChmItem(name, dir.name, false);
                    hhcItems.add(item);
                }
            }
        }
        
        return hhcItems.size();
    }
    
    /**
     * Fills hhcItems with the direct children of folderName from files, then with every HTML topic
     * under it at any depth. A null folder leaves the list empty and returns 0. Any folder other
     * than "/" gets PARENT_DIR first.
     */
    public int listChildren(ArrayList<ChapterItem> hhcItems, String folderName)
    {
        int result = 0;
        hhcItems.clear();
        DirEntry obj;
        
        if (folderName != null) {
            // z tracks the length of folderName as slashes are added, so z + k indexes the first
            // character after the folder in an entry name.
            int z =  folderName.length();
            if (z > 0) {
                if (folderName.charAt(z - 1) != '/') {
                    folderName += "/"; ++z;
                }
            }
            
            if (!folderName.equals("/")) {
                hhcItems.add(ChmItem.PARENT_DIR);
            }
            
            if (folderName.length() > 0 && folderName.charAt(0) != '/') {
                folderName = "/" + folderName; ++z;
            }
            
            int n = 0;
            while (n < files.size() && !cancelled) {
                obj = files.get(n);
                if (obj == null || obj.name == null) {
                    ++n; continue;
                }
                
                // The folder must start the entry name, or start right after a leading '/'.
                int k = obj.name.indexOf(folderName);
                if (k < 0 || k > 1) {
                    ++n; continue;
                }
                
                if (k == 1 && obj.name.charAt(0) != '/') {
                    ++n; continue;
                }
                
                // Folder "img" becomes "/img/" with z equal to 5; for the entry "/img/a.png", k is
                // 0 and path is "a.png".
                String path = obj.name.substring(z + k);
                path.trim();
                if (path.length() < 1) {
                    ++n; continue;
                }
                
                // Special entries are hidden unless isRootDirectory also holds for them.
                if (!obj.isRootDirectory() && obj.isSpecial()) {
                    ++n; continue;
                }
                
                // Only direct children: no '/' left in the rest of the path except a trailing one
                k = path.indexOf('/');
                if (k == path.lastIndexOf('/') && (k < 0 || k == path.length() - 1)) {
                    // A trailing '/' is dropped for display, so "sub/" is listed as "sub", and
                    // isRootDirectory supplies its has-children flag.
                    int pos, len = path.length();
                    pos = path.lastIndexOf('/');
                    if (-1 != pos) {
                        if (pos < len - 1)
                            path = path.substring(pos);
                        else
                            path = path.substring(0, pos);
                    }
                    if (path.length() > 0) {
                        ChmItem item = new ChmItem(path, obj.name, obj.isRootDirectory());
                        hhcItems.add(item);
                    }
                }
                ++n;
            }
            
            n = 0;
            // Topics are not limited to direct children; any HTML topic under the folder is listed
            // by file name.
            while (n < topics.size() && !cancelled) {
                obj = topics.get(n);
                if (obj == null || obj.name == null) {
                    ++n; continue;
                }
                
                int k = obj.name.indexOf(folderName);
                if (k < 0 || k > 1) {
                    ++n; continue;
                }
                
                if (k == 1 && obj.name.charAt(0) != '/') {
                    ++n; continue;
                }
                
                if (!obj.isHtml()) {
                    ++n; continue;
                }
                
                ChmItem item = new ChmItem(obj.getFileName(), obj.name, false);
                hhcItems.add(item);
                ++n;
            }
        }
        
        result = hhcItems.size();
        return result;
    }
    
    /**
     * Builds the hex string of the MD5 digest of chmPath's bytes in the platform default charset.
     * Each byte is formatted with %x without zero padding, so a byte below 16 gives one digit.
     * Returns an empty string when chmPath is null or MD5 is unavailable, which makes cacheRoot
     * equal to cacheDir itself.
     */
    protected String computeCacheName()
    {
        if (chmPath != null) {
            MessageDigest m;
            try {
                m = MessageDigest.getInstance("MD5");
                m.update(chmPath.getBytes());
                byte[] digest = m.digest();
                StringBuilder bd = new StringBuilder(digest.length * 2);
                for (int n = 0; n < digest.length; ++n)
                    bd.append(String.format("%x", digest[n]));
                return bd.toString();
            } catch (NoSuchAlgorithmException ex) {
            }
        }
        
        return new String("");
    }
    
    public String getCacheDir()
    {
        return cacheRoot;
    }
    
    /**
     * Joins a non-empty path onto cacheRoot with exactly one '/': "a.htm" and "/a.htm" both give
     * cacheRoot + "/a.htm".
     */
    public String toCachePath(String path)
    {
        if (path != null && path.length() > 0) {
            if (path.charAt(0) != '/')
                return cacheRoot + "/" + path;
        }
        return cacheRoot + path;
    }
    
    public int getCacheDirLength()
    {
        return cacheRoot.length();
    }
    
    public boolean hasHomeEntry()
    {
        return homeEntry != null;
    }
    
    public DirEntry getHomeEntry()
    {
        return homeEntry;
    }
    
    /**
     * Requires hasHomeEntry to be true.
     */
    public String getHomePath()
    {
        return cacheRoot + "/" + homeEntry.name;
    }
    
    public String getChmPath()
    {
        return chmPath;
    }
    
    /**
     * Encoding read from the archive header; readDefaultTopic decodes text with it.
     */
    public String getCharset()
    {
        return header.encoding;
    }
    
    /**
     * Prefers the text read from /#SYSTEM at load. Otherwise it returns the first topic name that
     * is non-empty after trimming and is not "/", or null when there is none.
     */
    public String getStartPage()
    {
        String n;
        
        if (startPage != null) {
            n = startPage;
        } else {
            for (int i = 0; i < topics.size(); ++i) {
                n = topics.get(i).name;
                if (n != null && n.length() > 0) {
                    n = n.trim();
                    if (n.length() > 0) {
                        if (!n.equals("/"))
                            return n;
                    }
                }
            }
            n = null;
        }
        
        return n;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The prefix
     * ends with the separator so that a cacheRoot of /c/ab does not accept /c/abc. Returns false
     * when either path cannot be resolved.
     */
    private boolean isInsideCache(String path) {
        try {
            String base = new File(cacheRoot).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }

    // Scans the "/#SYSTEM" records (type, length, data) for a record of type 2
    private String readDefaultTopic() throws IOException {
        final int count = files.size();
        for (int i = 0; i < count; ++i) {
            DirEntry result = files.get(i);
            if (result.name.equals("/#SYSTEM")) {
                // Reads /#SYSTEM as uncompressed data at contentOffset plus the entry offset.
                file.seek(header.contentOffset + result.offset);
                int dataLen = result.length;
                byte[] buffer = new byte[result.length];
                file.read(buffer);
                int offset = 0;
                int dataType, metaLen;
                // Each record costs 4 header bytes plus metaLen. With records (type 0, 4 bytes)
                // then (type 2, 10 bytes), the loop skips 8 bytes and returns the 10 data bytes
                // decoded with getCharset and trimmed; trim also removes a trailing NUL. Type 2
                // records with length 0 or of 1024 and more are skipped.
                while (dataLen > 0) {
                    dataType = ByteUtils.readShortLE(buffer, offset); offset += 2;
                    metaLen = ByteUtils.readShortLE(buffer, offset); offset += 2;
                    if (dataType == 2 && metaLen < 1024 && metaLen > 0) {
                        return new String(buffer, offset, metaLen, getCharset()).trim();
                    }
                    dataLen -= (metaLen + 4);
                    offset += metaLen;
                }
            }
        }
        return null;
    }
}
