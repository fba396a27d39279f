/*
 * Decompresses an LZX stream one output block at a time through a circular history window. init
 * sizes the window and tables, reset returns to the start state at each reset point, and
 * decompressBlock is then called for each block with that block's compressed bytes. Each LZX block
 * header selects verbatim, aligned or uncompressed coding. readLengths and makeDecodeTable rebuild
 * the trees, the decompress methods write literals and matches into window, and the result is
 * copied to outBuf and passed through undoE8. Block state, tree lengths and repeated offsets carry
 * over between calls until the next reset.
 */
package chm;

import java.math.BigInteger;
import java.util.Arrays;

public final class LzxDecoder {

    public static final short MIN_MATCH = 2;
    public static final short NUM_CHARS_PLUS_ONE = 256 + 1;
    public static final short NUM_CHARS = 256;
    public static final short BLOCKTYPE_INVALID = 0;
    public static final short BLOCKTYPE_VERBATIM = 1;
    public static final short BLOCKTYPE_ALIGNED = 2;
    public static final short BLOCKTYPE_UNCOMPRESSED = 3;
    public static final short PRETREE_NUM_ELEMENTS = 20;
    public static final short ALIGNED_NUM_ELEMENTS = 8;
    public static final short ALIGNED_TABLEBITS = 7;
    public static final short LENGTH_NUM_ELEMENTS = 249;
    public static final short PRETREE_MAXSYMBOLS = PRETREE_NUM_ELEMENTS;
    public static final short PRETREE_TABLEBITS = 6;
    /**
     * Largest main tree: 256 literals plus 50 position slots times 8 length headers, 656 symbols;
     * mainTreeElements holds the count used for the current window.
     */
    public static final short MAINTREE_NUM_ELEMENTS = NUM_CHARS + 50 * 8;
    public static final short MAINTREE_TABLEBITS = 12;
    public static final short LENGTH_TREE_ELEMENTS = 250;
    public static final short LENGTH_TABLEBITS = 12;
    public static final short ALIGNED_TABLE_BITS_ALT = 8;
    public static final short ALIGNED_TABLE_SIZE = 7;
    public static final short WINDOW_CHUNK = 0x40;
    // Number of extra bits for each position slot
    public static final byte[] EXTRA_BITS_TABLE = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
            7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 16, 16, 17, 17, 17,
            17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17 };
    // Base offset for each position slot
    public static final long[] POSITION_BASE_TABLE = {
            0L,          1L,          2L,          3L,          4L,
            6L,          8L,          12L,         16L,         24L,
            32L,         48L,         64L,         96L,         128L,
            192L,        256L,        384L,        512L,        768L,
            1024L,       1536L,       2048L,       3072L,       4096L,
            6144L,       8192L,       12288L,      16384L,      24576L,
            32768L,      49152L,      65536L,      98304L,      131072L,
            196608L,     262144L,     393216L,     524288L,     655360L,
            786432L,     917504L,     1048576L,    1179648L,    1310720L,
            1441792L,    1572864L,    1703936L,    1835008L,
            1966080L,    2097152L
    };
    
    /**
     * Type of the LZX block being decoded; it is BLOCKTYPE_INVALID until the first block header is
     * read after init or reset.
     */
    protected int blockType;
    /**
     * The len left by the last decompress call: zero, or negative by the amount the final match
     * overran the requested count. copyRaw uses it as its starting outBuf index.
     */
    protected int pendingLen;
    protected int blockSize;
    protected int blockLength;
    /**
     * Number of main tree lengths read per block: 256 literals plus 8 per position slot, set by
     * init.
     */
    protected int mainTreeElements;
    /**
     * Counts down from the current block header's length and can span several decompressBlock
     * calls; zero means a new block header must be read.
     */
    protected int blockRemaining;
    
    // Repeated match offsets
    protected long repOffset0;
    protected long repOffset1;
    protected long repOffset2;
    /**
     * Number of decompressBlock calls since init or reset; E8 undoing stops after 32768.
     */
    protected long frameCount;
    protected long fileSize;
    /**
     * Stream offset of the first byte of the next output block. undoE8 uses it to turn stored
     * absolute targets back into relative ones.
     */
    protected long e8Counter;
    
    protected BitReader bitStream;
    protected int currentBlock;
    /**
     * outBuf holds the latest block's output and prevBuf the one before it; the two arrays are
     * swapped on each decompressBlock call.
     */
    protected byte[] outBuf;
    protected byte[] prevBuf;
    
    /**
     * Each table has 1 << tablebits direct entries followed by room for two entries per symbol,
     * which makeDecodeTable uses as tree nodes for codes longer than tablebits.
     */
    protected int[] preTreeTable;
    protected short[] preTreeLen;
    protected int[] mainTreeTable;
    protected short[] mainTreeLen;
    protected int[] lengthTreeTable;
    protected short[] lengthTreeLen;
    protected int[] alignedTable;
    protected short[] alignedLen;
    /**
     * Set once the main tree gives literal 0xE8 a code or an uncompressed block is read; only init
     * and reset clear it.
     */
    protected boolean e8Translation;
    protected boolean headerRead;
    
    protected byte[] window;
    /**
     * A power of two, so windowSize - 1 masks positions back into the window.
     */
    public int windowSize;
    
    // Current window position
    public int windowPos;
    
    public LzxDecoder() {
        super();
        bitStream = new BitReader();
        currentBlock = -1;
        outBuf = null;
        prevBuf = null;
    }
    
    public int getCurrentBlock() {
        return currentBlock;
    }
    
    public byte[] getOutBuf() {
        return outBuf;
    }
    
    /**
     * Prepares the decoder for a window of 2^wSize bytes and clears all stream state. Example:
     * wSize 16 gives a 65536-byte window, 32 position slots and mainTreeElements of 32 * 8 + 256 =
     * 512. The Huffman tables are reallocated on every call, while the window array is kept if it
     * is already large enough. Always returns true.
     */
    public boolean init(int wSize) {
        short j;
        
        int wndsize = 1 << wSize;
        if (wSize < 15 || wSize > 21) {
            wSize = 16;
        }
        // Reuse the window unless it is too small; it never shrinks
        if (window == null || window.length < wndsize) {
            window = new byte[wndsize];
        }
        windowSize = wndsize;
        
        // Number of position slots
        if (wSize == 20) {
            j = 42;
        } else if (wSize == 21) {
            j = 50;
        } else {
            // Other window sizes use two position slots per window bit.
            j = (short) (wSize << 1);
        }
        
        // Initialise repeated offsets
        repOffset2 = 1;
        repOffset1 = 1;
        repOffset0 = 1;
        mainTreeElements = (j << 3) + NUM_CHARS;
        
        headerRead = false;
        frameCount = 0;
        blockRemaining = 0;
        blockType = BLOCKTYPE_INVALID;
        e8Counter = 0;
        e8Translation = false;
        windowPos = 0;
        blockLength = 0;
        outBuf = null;
        currentBlock = -1;
        
        // PREPARE ALL TABLES
        preTreeTable = new int[(1 << PRETREE_TABLEBITS) + (PRETREE_NUM_ELEMENTS << 1)];
        preTreeLen = new short[PRETREE_NUM_ELEMENTS + 64];
        mainTreeTable = new int[
                (1 << MAINTREE_TABLEBITS) + (MAINTREE_NUM_ELEMENTS << 1)];
        mainTreeLen = new short[MAINTREE_NUM_ELEMENTS + 64];
        lengthTreeTable = new int[(1 << LENGTH_TABLEBITS) + (LENGTH_TREE_ELEMENTS << 1)];
        lengthTreeLen = new short[LENGTH_TREE_ELEMENTS + 64];
        alignedTable = new int[(1 << ALIGNED_TABLEBITS) + (ALIGNED_NUM_ELEMENTS << 1)];
        alignedLen = new short[ALIGNED_NUM_ELEMENTS + 64];
        return true;
    }
    
    /**
     * Returns to the stream start state at a reset point while keeping the allocated tables and
     * window contents. Tree lengths must be zeroed because readLengths codes each new length as a
     * delta from the previous one. blockNo becomes currentBlock.
     */
    public void reset(int blockNo) {
        repOffset2 = 1;
        repOffset1 = 1;
        repOffset0 = 1;
        headerRead = false;
        frameCount = 0;
        blockRemaining = 0;
        blockType = BLOCKTYPE_INVALID;
        e8Counter = 0;
        e8Translation = false;
        windowPos = 0;
        outBuf = null;
        pendingLen = 0;
        currentBlock = blockNo;
        
        Arrays.fill(mainTreeLen, (short) (0));
        Arrays.fill(lengthTreeLen, (short) (0));
        if (outBuf != null) {
            Arrays.fill(outBuf, (byte) (0));
        }
        if (prevBuf != null) {
            Arrays.fill(prevBuf, (byte) (0));
        }
    }
    
    /**
     * Builds a lookup table from canonical Huffman code lengths, taking symbols by length and then
     * by symbol number. A code of up to nbits bits fills a run of direct entries, and shorter
     * codes fill more: with nbits 6, a 1-bit code fills 32 entries and a 2-bit code fills 16. If
     * the direct part is not full, longer codes are stored as binary tree nodes placed after it.
     */
    protected boolean makeDecodeTable(int nsyms, int nbits, short[] length, int[] table) {
        short bitNum = 1;
        int pos = 0;
        long table_mask = 1 << nbits;
        long bit_mask = table_mask >> 1;
        long nextSymbol = bit_mask;
        
        for (; bitNum <= nbits; bitNum++) {
            for (int sym = 0; sym < nsyms; sym++) {
                if (length[sym] == bitNum) {
                    int leaf = pos;
                    pos += bit_mask;
                    if (pos > table_mask) {
                        return true; // Table overrun
                    }
                    for (long fill = bit_mask; fill-- > 0; ) {
                        table[leaf++] = sym;
                    }
                }
            }
            bit_mask >>= 1;
        }
        
        // Full table?
        if (pos != table_mask) {
            // Unused direct entries are zeroed so that zero marks a prefix with no tree node yet.
            for (int sym = pos; sym < table_mask; sym++) {
                table[sym] = 0;
            }
            // pos and table_mask are scaled by 2^16 so the remaining lengths can add fractions of
            // a direct entry. 1 << 15 is half an entry, the step for a code of nbits + 1 bits, and
            // it halves for each longer length.
            pos <<= 16;
            table_mask <<= 16; // Mask of bits which must be parsed
            bit_mask = 1 << 15;
            
            for (; bitNum <= 16; bitNum++) {
                for (int sym = 0; sym < nsyms; sym++) {
                    if (length[sym] == bitNum) {
                        // The top bits of the scaled pos pick the direct entry that holds this
                        // code's prefix, and each bit beyond nbits walks down one tree level.
                        int leaf = pos >> 16;
                        for (long fill = 0; fill < bitNum - nbits; fill++) {
                            // If this path hasn't been taken yet, 'allocate' two entries
                            if (table[leaf] == 0) {
                                // nextSymbol starts at 1 << (nbits - 1), so the first node pair
                                // lands at index 1 << nbits, just past the direct entries.
                                table[(int) (nextSymbol << 1)] = 0;
                                table[(int) (nextSymbol << 1) + 1] = 0;
                                table[leaf] = (int) nextSymbol++;
                            }
                            // Follow the path and select either left or right for next bit
                            leaf = table[leaf] << 1;
                            // Bit 15 - fill of pos is the next code bit below the direct-table
                            // prefix; a 1 picks the right child.
                            if (((pos >> (15 - fill)) & 1) != 0) {
                                leaf++;
                            }
                        }
                        table[leaf] = sym;
                        pos += bit_mask;
                        if (pos > table_mask) {
                            LogUtil logUtil = LogUtil.getInstance();
                            logUtil.log(LogUtil.CODE_ERROR, "LZXBlock", "makeDecodeTable", "table overflow");
                            return false;
                        }
                    }
                }
                bit_mask >>= 1;
            }
        }
        
        // An incomplete table is logged when any length is non-zero
        if (pos != table_mask) {
            for (int sym = 0; sym < nsyms; sym++) {
                if (length[sym] != 0) {
                    LogUtil logUtil = LogUtil.getInstance();
                    logUtil.log(LogUtil.CODE_ERROR, "LZXBlock", "makeDecodeTable", "length table not 0");
                }
            }
        }
        return true;
    }
    
    /**
     * Reads code lengths for lenTbl[first..last) after rebuilding the pretree from twenty 4-bit
     * lengths. Each pretree symbol from 0 to 16 replaces the old length with (old - symbol) mod
     * 17; for example, old 3 and symbol 5 give 15. For this reason lenTbl must still hold the
     * previous block's lengths, or zeros after a reset. Returns false only when makeDecodeTable
     * rejects the pretree.
     */
    protected boolean readLengths(short[] lenTbl, int first, int last) {
        // Read lengths for pretree (20 symbols, lengths stored in fixed 4 bits)
        for (int i = 0; i < PRETREE_NUM_ELEMENTS; i++) {
            preTreeLen[i] = (short) bitStream.readBits(4);
        }
        if (!makeDecodeTable(PRETREE_MAXSYMBOLS, PRETREE_TABLEBITS, preTreeLen, preTreeTable)) {
            return false; // Couldn't build huffman table
        }
        CODE_UPDATE:
        for (int i = first; i < last; ) {
            // Read next Huffman symbol
            int symbol = bitStream.decodeSymbol(preTreeTable, preTreeLen, PRETREE_TABLEBITS,
                    PRETREE_MAXSYMBOLS);
            
            if (17 == symbol) {
                // Code = 17, run of ([read 4 bits]+4) zeros
                for (int numZeros = bitStream.readBits(4) + 4; numZeros-- > 0; ) {
                    lenTbl[i++] = 0;
                }
                continue CODE_UPDATE;
            }
            if (18 == symbol) {
                // Code = 18, run of ([read 5 bits]+20) zeros
                for (int numZeros = bitStream.readBits(5) + 20; numZeros-- > 0; ) {
                    lenTbl[i++] = 0;
                }
                continue CODE_UPDATE;
            }
            if (19 == symbol) {
                // Code = 19, run of ([read 1 bit]+4) [read huffman symbol]
                int numIter = bitStream.readBits(1) + 4;
                // Read the next symbol and subtract it from the current array entry
                symbol = lenTbl[i] - bitStream.decodeSymbol(preTreeTable, preTreeLen, 
                        PRETREE_TABLEBITS, PRETREE_MAXSYMBOLS);
                // Same mod-17 delta as a plain symbol; the result is then repeated 4 or 5 times.
                if (symbol < 0) {
                    symbol += 17;
                }
                while (numIter-- > 0) {
                    lenTbl[i++] = (short) symbol;
                }
                continue CODE_UPDATE;
            }
                
            // Code =0...16, delta current length entry
            symbol = lenTbl[i] - symbol;
            if (symbol < 0) {
                symbol += 17;
            }
            lenTbl[i++] = (short) symbol;
        }
        return true;
    }
    
    /**
     * Decodes main tree symbols until at least len bytes have been added to window. Symbols below
     * 256 are literals; larger ones pack a position slot above a 3-bit length header. Example:
     * symbol 298 is 42 = (5 << 3) | 2, so the length is 2 + 2 = 4, and slot 5 reads 1 extra bit
     * for an offset of 6 - 2 + bit, giving 4 or 5. Returns false when a write or an offset would
     * leave the window.
     */
    protected boolean decompressVerbatim(int len) {
        // Local copies of the repeated offsets
        long rep0 = repOffset0, rep1 = repOffset1, rep2 = repOffset2;

        // The working copies of the offsets are written back only on success, so a false return
        // leaves the stored repeated offsets unchanged.
        while (len > 0) {
            int element = bitStream.decodeSymbol(mainTreeTable, mainTreeLen, 
                    MAINTREE_TABLEBITS, MAINTREE_NUM_ELEMENTS);
            if (element < NUM_CHARS) {
                // literal: 0 to NUM_CHARS-1
                if (windowPos >= windowSize) {
                    return false;
                }
                window[windowPos++] = (byte) element;
                len--;
            } else {
                // Match: NUM_CHARS + ((slot<<3) | length header (3 bits))
                element -= NUM_CHARS;
                int matchLength = element & 7;
                // Length header 7 means a length footer follows
                if (matchLength == 7) {
                    // The footer adds to 7, so footer lengths start at 9 once MIN_MATCH is added.
                    int lengthFooter = bitStream.decodeSymbol(lengthTreeTable, 
                            lengthTreeLen, LENGTH_TABLEBITS, LENGTH_TREE_ELEMENTS);
                    matchLength += lengthFooter;
                }
                // Add the minimum match length
                matchLength += MIN_MATCH;
                // Get match offset
                int matchOffset = element >>> 3;
                // Slots 0 to 2 reuse a repeated offset. Larger slots carry a new offset; slot 3
                // always means 1 because its base is 3 and it has no extra bits.
                if (matchOffset > 2) {
                    if (matchOffset != 3) {
                        int extra = EXTRA_BITS_TABLE[matchOffset];
                        int verbatimBits = bitStream.readBits(extra);
                        matchOffset = (int) (POSITION_BASE_TABLE[matchOffset] - 2 + verbatimBits);
                    } else {
                        matchOffset = 1;
                    }
                    // Update repeated offset LRU queue
                    rep2 = rep1;
                    rep1 = rep0;
                    rep0 = matchOffset;
                } else if (matchOffset == 0) {
                    // rep0 is used unchanged; rep1 and rep2 below are swapped with rep0, so the
                    // offset just used moves to the front.
                    matchOffset = (int) rep0;
                } else if (1 == matchOffset) {
                    matchOffset = (int) rep1;
                    rep1 = rep0;
                    rep0 = matchOffset;
                } else {
                    matchOffset = (int) rep2;
                    rep2 = rep0;
                    rep0 = matchOffset;
                }
                if (matchOffset < 0 || matchOffset > windowSize) {
                    LogUtil logUtil = LogUtil.getInstance();
                    logUtil.log(LogUtil.CODE_ERROR, "LZXBlock", "decompressVerbatim",
                            "offset:" + matchOffset + " > wSize:" + windowSize);
                    return false;
                }
                int dest = windowPos;
                int src = dest - matchOffset;
                // The end of the window is checked before any copying, so a match never writes
                // past windowSize.
                windowPos += matchLength;
                if (windowPos > windowSize) {
                    LogUtil logUtil = LogUtil.getInstance();
                    logUtil.log(LogUtil.CODE_ERROR, "LZXBlock", "decompressVerbatim",
                            "wPos:" + windowPos + " > wSize:" + windowSize);
                    return false;
                }
                len -= matchLength;
                // Match source wraps around the start of the window
                while (src < 0) {
                    // Example: windowPos 2 and offset 5 give src -3, so three bytes come from the
                    // window's last three positions before copying continues from index 0.
                    if (matchLength-- > 0) {
                        window[dest++] = window[windowSize + src++];
                    } else {
                        break;
                    }
                }
                // Bytes are copied one at a time, so an offset shorter than the length repeats
                // recent output; offset 1 fills the run with the previous byte.
                while (matchLength-- > 0) {
                    window[dest++] = window[src++];
                }
            }
        }
        pendingLen = len;
        // Write updated repeated offset values
        repOffset0 = rep0;
        repOffset1 = rep1;
        repOffset2 = rep2;
        return true;
    }
    
    /**
     * Works like decompressVerbatim except for new offsets from slots with 3 or more extra bits,
     * whose low 3 bits come from the aligned tree. Example: slot 10 has base 32 and 4 extra bits,
     * giving 30 + (one verbatim bit << 3) + an aligned symbol from 0 to 7.
     */
    protected boolean decompressAligned(int len) {
        long rep0 = repOffset0, rep1 = repOffset1, rep2 = repOffset2;
        while (len > 0) {
            int element = bitStream.decodeSymbol(mainTreeTable, mainTreeLen, 
                    MAINTREE_TABLEBITS, MAINTREE_NUM_ELEMENTS);
            if (element < NUM_CHARS) {
                // Have already decoded a literal.  Output it.
                if (windowPos >= windowSize) {
                    return false;
                }
                window[windowPos++] = (byte) element;
                len--;
            } else {
                element -= NUM_CHARS;
                int matchLength = element & 7;
                // Length header 7 means a length footer follows
                if (7 == matchLength) {
                    int lengthFooter = bitStream.decodeSymbol(lengthTreeTable, 
                            lengthTreeLen, LENGTH_TABLEBITS, LENGTH_TREE_ELEMENTS);
                    matchLength += lengthFooter;
                }
                matchLength += MIN_MATCH;
                int matchOffset = element >>> 3;
                // Slot 3 has no extra bits, so it reaches the last branch and gets offset 1.
                if (matchOffset > 2) {
                    int extra = EXTRA_BITS_TABLE[matchOffset];
                    matchOffset = (int) (POSITION_BASE_TABLE[matchOffset] - 2);
                    if (extra > 3) {
                        // Verbatim high bits followed by an aligned symbol
                        extra -= 3;
                        matchOffset += bitStream.readBits(extra) << 3;
                        int alignedBits = bitStream.decodeSymbol(alignedTable,
                                alignedLen, ALIGNED_TABLEBITS, LENGTH_TREE_ELEMENTS);
                        matchOffset += alignedBits;
                    } else if (3 == extra) {
                        // Only the aligned symbol
                        int alignedBits = bitStream.decodeSymbol(alignedTable,
                                alignedLen, ALIGNED_TABLEBITS, LENGTH_TREE_ELEMENTS);
                        matchOffset += alignedBits;
                    } else if (extra > 0) {
                        // 1 or 2 verbatim bits
                        int verbatimBits = bitStream.readBits(extra);
                        matchOffset += verbatimBits;
                    } else {
                        // extra==0 -> matchOffset==1
                        matchOffset = 1;
                    }
                    // update repeated offset LRU queue
                    rep2 = rep1;
                    rep1 = rep0;
                    rep0 = matchOffset;
                } else if (matchOffset == 0) {
                    matchOffset = (int) rep0;
                } else if (1 == matchOffset) {
                    matchOffset = (int) rep1;
                    rep1 = rep0;
                    rep0 = matchOffset;
                } else {
                    matchOffset = (int) rep2;
                    rep2 = rep0;
                    rep0 = matchOffset;
                }
                if (matchOffset < 0 || matchOffset > windowSize) {
                    LogUtil logUtil = LogUtil.getInstance();
                    logUtil.log(LogUtil.CODE_ERROR, "LZXBlock", "decompressAlignedBlk",
                            "offset:" + matchOffset + " > wSize:" + windowSize);
                    return false;
                }
                int dest = windowPos;
                int src = dest - matchOffset;
                windowPos += matchLength;
                if (windowPos > windowSize) {
                    LogUtil logUtil = LogUtil.getInstance();
                    logUtil.log(LogUtil.CODE_ERROR, "LZXBlock", "decompressAlignedBlk",
                            "wPos:" + windowPos + " > wSize:" + windowSize);
                    return false;
                }
                len -= matchLength;
                // Match source wraps around the start of the window
                while (src < 0) {
                    if (matchLength-- > 0) {
                        window[dest++] = window[windowSize + src++];
                    } else {
                        break;
                    }
                }
                while (matchLength-- > 0) {
                    window[dest++] = window[src++];
                }
            }
        }
        pendingLen = len;
        // Write updated repeated offset values
        repOffset0 = rep0;
        repOffset1 = rep1;
        repOffset2 = rep2;
        return true;
    }
    
    /**
     * Reverses the E8 call translation on outBuf. Each 0xE8 byte is followed by a 32-bit
     * little-endian target stored as an absolute stream position, which is turned back into a
     * relative one. index tracks the stream offset of the byte being examined, starting from
     * e8Counter, which then advances by blockSize. Blocks of 6 bytes or fewer, or blocks with
     * translation off, only advance the counter.
     */
    public void undoE8() {
        if (blockSize > 6 && e8Translation) {
            long index = e8Counter;
            e8Counter += blockSize;

            int i = 0;
            // The last 10 bytes are left unscanned, so reading an operand never goes past the
            // block.
            while (i < blockSize - 10) {
                if ((outBuf[i++] & 0xFF) != 232) {
                    index++;
                    continue;
                }

                // The bytes are reversed into big-endian order so BigInteger reads them as one
                // signed 32-bit value.
                byte[] bytes = new byte[]{outBuf[i + 3], outBuf[i + 2], outBuf[i + 1], outBuf[i + 0]};
                long absoff = new BigInteger(bytes).longValue();
                // Only targets from -index up to fileSize are converted. Example: 0xE8 at stream
                // offset 100 with stored value 512 becomes 512 - 100 = 412, and a stored value of
                // -50 becomes fileSize - 50.
                if (absoff >= -index && absoff < fileSize) {
                    long newOffset;
                    if (absoff >= 0) {
                        newOffset = absoff - index;
                    } else {
                        newOffset = absoff + fileSize;
                    }
                    outBuf[i + 0] = (byte) ((newOffset));
                    outBuf[i + 1] = (byte) ((newOffset >>> 8));
                    outBuf[i + 2] = (byte) ((newOffset >>> 16));
                    outBuf[i + 3] = (byte) ((newOffset >>> 24));
                }

                // Skips the operand. index advances by 5 to cover the 0xE8 byte and its four
                // operand bytes, since i has already moved past the 0xE8.
                i += 4;
                index += 5;
            }
        } else {
            e8Counter += blockSize;
        }
    }
    
    /**
     * Decodes blockLen output bytes for block blockNo from data into outBuf, and returns false on
     * any decoding error or bad block type. Decoder state carries over from the previous call, so
     * blocks must arrive in order after init or reset. The former outBuf becomes prevBuf, and a
     * new outBuf is allocated when the size changes.
     */
    public boolean decompressBlock(int blockNo, byte[] data, int blockLen) {
        if (prevBuf == null) prevBuf = new byte[blockLen];
        if (outBuf == null) outBuf = new byte[blockLen];
        byte[] temp = prevBuf;
        prevBuf = outBuf;
        outBuf = temp;
        if (outBuf.length != blockLen) {
            outBuf = new byte[blockLen];
        }
        pendingLen = 0;
        blockSize = blockLen;
        currentBlock = blockNo;
        bitStream.setInput(data);

        // Read header if necessary
        if (!headerRead) {
            // The stream header is read only on the first call after init or reset. When its flag
            // bit is 0, fileSize keeps its previous value.
            headerRead = true;
            // read 1 bit. if true, read 32 bit int
            if (1 == bitStream.readBits(1)) {
                // Read top 16 bits
                fileSize = bitStream.readBits(16) << 16;
                // Read bottom 16 bits
                fileSize |= bitStream.readBits(16);
            }
        }

        int len;
        boolean success;
        // Output bytes still owed by this call; one call may finish one LZX block and start
        // several more.
        int togo = blockSize;
        // Main decoding loop
        while (togo > 0) {
            if (0 == blockRemaining) {
                // An uncompressed block is padded to an even length; realign after it
                if (BLOCKTYPE_UNCOMPRESSED == blockType) {
                    if ((blockLength & 1) == 1) {
                        bitStream.pos++;
                    }
                    bitStream.resetBits();
                }
                // Each block header is a 3-bit type and a 24-bit uncompressed length, read as 16
                // bits then 8; for example, 0x0001 and 0x00 give 256.
                blockType = bitStream.readBits(3);
                blockLength = bitStream.readBits(16) << 8 | bitStream.readBits(8);
                blockRemaining = blockLength;
                switch (blockType) {
                    case BLOCKTYPE_ALIGNED:
                        for (int i = 0; i < ALIGNED_NUM_ELEMENTS; i++) {
                            alignedLen[i] = (short) bitStream.readBits(3);
                        }
                        if (!makeDecodeTable(ALIGNED_NUM_ELEMENTS, ALIGNED_TABLEBITS,
                                alignedLen, alignedTable)) {
                            // Failed to make aligned table
                            return false;
                        }
                        // Aligned blocks fall through and read the same trees.
                    case BLOCKTYPE_VERBATIM:
                        // Main tree lengths come in two passes, first the 256 literals and then
                        // the match symbols up to mainTreeElements, and each pass has its own
                        // pretree.
                        if (!readLengths(mainTreeLen, 0, NUM_CHARS)
                                || !readLengths(mainTreeLen, NUM_CHARS, mainTreeElements)
                                || !makeDecodeTable(MAINTREE_NUM_ELEMENTS, MAINTREE_TABLEBITS,
                                mainTreeLen, mainTreeTable)) {
                            return false; // Failed to read lengths
                        }
                        if (mainTreeLen[0xe8] != 0) {
                            e8Translation = true;
                        }
                        // Length footer tree, used by both compressed block types when a length
                        // header is 7.
                        if (!readLengths(lengthTreeLen, 0, LENGTH_NUM_ELEMENTS)
                                || !makeDecodeTable(LENGTH_TREE_ELEMENTS, LENGTH_TABLEBITS, 
                                lengthTreeLen, lengthTreeTable)) {
                            return false; // Failed to read lengths
                        }
                        break;
                    case BLOCKTYPE_UNCOMPRESSED:
                        e8Translation = true;
                        // Repeated offsets are stored in the block header
                        repOffset0 = bitStream.readUint32Aligned();
                        repOffset1 = bitStream.readUint32();
                        repOffset2 = bitStream.readUint32Direct();
                        break;
                    default:
                        return false; // Bad block type
                }
            }
            // How many uncompressed bytes left in block?
            len = blockRemaining;
            if (len > togo) {
                len = togo;
            }
            togo -= len;
            blockRemaining -= len;
            // Wraps a position that reached the end of the window back to 0, which needs
            // windowSize to be a power of two; for example, 65536 & 65535 is 0.
            windowPos &= windowSize - 1;
            success = true;
            switch (blockType) {
                case BLOCKTYPE_ALIGNED:
                    success = decompressAligned(len);
                    break;
                case BLOCKTYPE_VERBATIM:
                    success = decompressVerbatim(len);
                    break;
                case BLOCKTYPE_UNCOMPRESSED:
                    for (int i = 0; i < len; i++) {
                        if (windowPos >= windowSize) {
                            return false;
                        }
                        window[windowPos++] = bitStream.readByte();
                    }
                    break;
                default:
                    return false; // Bad block type
            }
            if (!success) {
                return false; // Decoding failed
            }
        }
        // The output is the last blockLen bytes written, ending at windowPos. When windowPos is
        // below blockLen, the copy takes the last blockLen bytes of the window instead.
        System.arraycopy(window, (windowPos >= blockLen ? windowPos : windowSize) - blockLen, outBuf, 0, blockLen);
        // frameCount advances on every call, but E8 undoing runs only for the first 32768 calls
        // and only when the stream header gave a nonzero fileSize.
        if (frameCount++ < 32768 && fileSize != 0) {
            undoE8();
        }
        return true;
    }
    
    /**
     * Fills outBuf from index pendingLen up to len with raw bytes from the bit reader, then
     * records len as pendingLen; a pendingLen at or above len copies nothing.
     */
    public void copyRaw(int len) {
        for (int i = pendingLen; i < len; i++) {
            outBuf[i] = bitStream.readByte();
        }
        pendingLen = len;
    }
    
}
