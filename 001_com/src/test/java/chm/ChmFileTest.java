package chm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.JNI.parser.ChapterItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Reading a CHM book the way ChmBook does: load the file, extract and parse its table of contents,
 * and serve a topic page out of the compressed section. The CHM is built here: one LZX frame
 * stored as an uncompressed block holds the page and the .hhc.
 */
public class ChmFileTest {
    private static final int CHUNK = 4096;
    private static final int FRAME = 0x8000;
    private static final String PAGE = "<html><body><p>Hello CHM</p></body></html>";
    private static final String HHC = "<HTML><BODY>\n<UL>\n<LI> <OBJECT type=\"text/sitemap\">\n"
            + "<param name=\"Name\" value=\"Chapter One\">\n<param name=\"Local\" value=\"index.htm\">\n"
            + "</OBJECT>\n</UL>\n</BODY></HTML>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsTocAndTopicOfACompressedChm() throws Exception {
        File chm = writeChm(tmp.newFile("book.chm"));
        ChmFile file = new ChmFile();
        file.initialize(chm.getPath(), tmp.newFolder("cache").getPath());
        assertTrue(file.load(false));
        assertEquals("index.htm", file.getStartPage());

        String hhcPath = new File(tmp.getRoot(), "book.hhc").getPath();
        assertTrue(file.hasHomeEntry());
        assertTrue(file.extractHome(hhcPath));
        ArrayList<ChapterItem> items = new HhcParser().parseItems(hhcPath, file.getCharset());
        assertEquals(1, items.size());
        assertEquals("Chapter One", ((ChmItem) items.get(0)).toString());
        assertEquals("index.htm", ((ChmItem) items.get(0)).getPath());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(file.writeEntryData(out, file.findEntry("/index.htm")));
        assertEquals(PAGE, out.toString("ISO-8859-1"));
        file.close();
    }

    /** A page whose bytes hold a call instruction, in a CHM whose stream turns on the E8 translation. */
    @Test
    public void undoesTheCallTranslation() throws Exception {
        byte[] page = "<html><body><p>call </p></body></html>".getBytes("ISO-8859-1");
        int at = 18;
        page[at] = (byte) 0xE8;
        // The compressor stored the call's relative offset 0x100 as the absolute at + 0x100.
        page[at + 1] = (byte) (at + 0x100);
        page[at + 2] = 0x01;
        page[at + 3] = 0;
        page[at + 4] = 0;
        byte[] expected = page.clone();
        expected[at + 1] = 0;
        assertArrayEquals(expected, readIndexPage(writeChm(tmp.newFile("call.chm"), page, 12000000)));
    }

    /** A page in a Huffman-coded (verbatim) block whose tree lengths use a code longer than the pretree's 6-bit table. */
    @Test
    public void readsATopicOfAHuffmanCodedBlock() throws Exception {
        byte[] read = readIndexPage(writeChm(tmp.newFile("coded.chm"), PAGE.getBytes("ISO-8859-1"), 0, true));
        assertEquals(PAGE, new String(read, "ISO-8859-1"));
    }

    /** Opens the CHM as the reader does and returns the bytes of its page. */
    private byte[] readIndexPage(File chm) throws Exception {
        ChmFile file = new ChmFile();
        file.initialize(chm.getPath(), tmp.newFolder("cache").getPath());
        assertTrue(file.load(false));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(file.writeEntryData(out, file.findEntry("/index.htm")));
        file.close();
        return out.toByteArray();
    }

    /** The listing chunk's header, read where load reads it: a lone chunk has no previous or next chunk. */
    @Test
    public void readsTheListingChunkLinks() throws Exception {
        RandomAccessFile in = new RandomAccessFile(writeChm(tmp.newFile("links.chm")), "r");
        ChmHeader header = new ChmHeader();
        assertTrue(header.readHeader(in));
        in.seek(header.dirOffset);
        assertTrue(new ChmDirectoryHeader().readHeader(in));
        in.skipBytes(4);
        PmglHeader pmgl = new PmglHeader();
        assertTrue(pmgl.readHeader(in));
        assertEquals(0, pmgl.reserved);
        assertEquals(-1, pmgl.prevChunk);
        assertEquals(-1, pmgl.nextChunk);
        in.close();
    }

    @Test
    public void refusesAFileThatIsNotAChm() throws Exception {
        File notChm = tmp.newFile("book.chm");
        FileOutputStream out = new FileOutputStream(notChm);
        out.write(new byte[200]);
        out.close();
        ChmFile file = new ChmFile();
        file.initialize(notChm.getPath(), tmp.getRoot().getPath());
        assertFalse(file.load(false));
        file.close();
    }

    public static File writeChm(File target) throws Exception {
        return writeChm(target, PAGE.getBytes("ISO-8859-1"), 0);
    }

    static File writeChm(File target, byte[] page, int e8FileSize) throws Exception {
        return writeChm(target, page, e8FileSize, false);
    }

    /**
     * With a non-zero e8FileSize the stream header turns on the E8 (call) translation; coded stores
     * the frame in a verbatim block instead.
     */
    static File writeChm(File target, byte[] page, int e8FileSize, boolean coded) throws Exception {
        byte[] hhc = HHC.getBytes("ISO-8859-1");
        byte[] frame = new byte[FRAME];
        System.arraycopy(page, 0, frame, 0, page.length);
        System.arraycopy(hhc, 0, frame, page.length, hhc.length);

        // LZX: the E8 header bit (and file size), one uncompressed block of FRAME bytes, R0..R2,
        // then the bytes.
        ByteArrayOutputStream lzx = new ByteArrayOutputStream();
        long bits = (3L << 28) | ((FRAME >> 8) << 12) | ((FRAME & 0xff) << 4);
        if (e8FileSize != 0) {
            bits |= (1L << 63) | ((e8FileSize & 0xffffffffL) << 31);
            le16(lzx, (int) (bits >>> 48));
            le16(lzx, (int) (bits >>> 32) & 0xffff);
        }
        le16(lzx, (int) (bits >>> 16) & 0xffff);
        le16(lzx, (int) bits & 0xffff);
        le32(lzx, 1);
        le32(lzx, 1);
        le32(lzx, 1);
        lzx.write(frame);
        byte[] content = coded ? verbatimLzx(frame) : lzx.toByteArray();

        ByteArrayOutputStream section0 = new ByteArrayOutputStream();
        byte[] topic = "index.htm".getBytes("ISO-8859-1");
        le16(section0, 2);
        le16(section0, topic.length);
        section0.write(topic);
        int systemLength = section0.size();
        int resetOffset = section0.size();
        le32(section0, 2);
        le32(section0, 1);
        le32(section0, 8);
        le32(section0, 0x28);
        le64(section0, FRAME);
        le64(section0, content.length);
        le64(section0, FRAME);
        le64(section0, 0);
        int controlOffset = section0.size();
        le32(section0, 6);
        section0.write("LZXC".getBytes("ISO-8859-1"));
        le32(section0, 2);
        le32(section0, 1);
        le32(section0, 1);
        le32(section0, 1);
        le32(section0, 0);
        int contentOffset = section0.size();
        section0.write(content);

        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        entry(entries, "/#SYSTEM", 0, 0, systemLength);
        entry(entries, ChmFile.RESET_TABLE_PATH, 0, resetOffset, controlOffset - resetOffset);
        entry(entries, ChmFile.CONTROL_DATA_PATH, 0, controlOffset, contentOffset - controlOffset);
        entry(entries, ChmFile.CONTENT_PATH, 0, contentOffset, content.length);
        entry(entries, "/index.htm", 1, 0, page.length);
        entry(entries, "/toc.hhc", 1, page.length, hhc.length);

        ByteArrayOutputStream chm = new ByteArrayOutputStream();
        chm.write("ITSF".getBytes("ISO-8859-1"));
        le32(chm, 2);
        le32(chm, 0x58);
        le32(chm, 1);
        le32(chm, 0);
        le32(chm, 0x409);
        chm.write(new byte[48]);
        le64(chm, 0x58);
        le64(chm, 84 + CHUNK);

        chm.write("ITSP".getBytes("ISO-8859-1"));
        le32(chm, 1);
        le32(chm, 84);
        le32(chm, 10);
        le32(chm, CHUNK);
        le32(chm, 2);
        le32(chm, 1);
        le32(chm, -1);
        le32(chm, 0);
        le32(chm, 0);
        le32(chm, -1);
        le32(chm, 1);
        le32(chm, 0x409);
        chm.write(new byte[32]);

        chm.write("PMGL".getBytes("ISO-8859-1"));
        le32(chm, CHUNK - 20 - entries.size());
        le32(chm, 0);
        le32(chm, -1);
        le32(chm, -1);
        chm.write(entries.toByteArray());
        chm.write(new byte[CHUNK - 20 - entries.size()]);

        chm.write(section0.toByteArray());
        FileOutputStream out = new FileOutputStream(target);
        out.write(chm.toByteArray());
        out.close();
        return target;
    }

    /**
     * One verbatim block: each byte of the frame is a literal of the main tree, all 256 of length
     * 8. The tree lengths are coded with a pretree whose symbol 9 (the delta from 0 to 8) has a
     * 7-bit code and whose symbol 18 (a run of 20 + 5 bits zeros) has a 1-bit code.
     */
    private static byte[] verbatimLzx(byte[] frame) {
        Bits bits = new Bits();
        bits.put(0, 1);
        bits.put(1, 3);
        bits.put(FRAME >> 8, 16);
        bits.put(FRAME & 0xff, 8);
        pretree(bits);
        for (int i = 0; i < 256; i++) {
            bits.put(0x7f, 7);
        }
        pretree(bits);
        zeros(bits, 30 * 8); // the match elements of a 32 KB window
        pretree(bits);
        zeros(bits, 249); // the length tree
        for (byte b : frame) {
            bits.put(b & 0xff, 8);
        }
        return bits.bytes();
    }

    /** Lengths 2, 3, 4, 5, 6, 7 for symbols 0 to 5, 7 for 9 and 1 for 18: codes 10 ... 1111110, 1111111 and 0. */
    private static void pretree(Bits bits) {
        int[] lengths = new int[20];
        for (int i = 0; i < 6; i++) {
            lengths[i] = i + 2;
        }
        lengths[9] = 7;
        lengths[18] = 1;
        for (int length : lengths) {
            bits.put(length, 4);
        }
    }

    private static void zeros(Bits bits, int n) {
        for (; n > 0; n -= Math.min(n, 51)) {
            bits.put(0, 1);
            bits.put(Math.min(n, 51) - 20, 5);
        }
    }

    /** Bits as the LZX decoder reads them: first bit highest, in little-endian 16-bit words. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int word;
        private int count;

        void put(int value, int n) {
            for (int i = n - 1; i >= 0; i--) {
                word = (word << 1) | ((value >>> i) & 1);
                if (++count == 16) {
                    le16(out, word);
                    word = 0;
                    count = 0;
                }
            }
        }

        byte[] bytes() {
            put(0, (16 - count) % 16);
            return out.toByteArray();
        }
    }

    private static void entry(ByteArrayOutputStream out, String name, int section, int offset, int length) throws Exception {
        byte[] bytes = name.getBytes("UTF-8");
        encint(out, bytes.length);
        out.write(bytes);
        encint(out, section);
        encint(out, offset);
        encint(out, length);
    }

    private static void encint(ByteArrayOutputStream out, int value) {
        int groups = 1;
        while ((value >>> (7 * groups)) != 0) {
            groups++;
        }
        for (int i = groups - 1; i >= 0; i--) {
            out.write(((value >>> (7 * i)) & 0x7f) | (i > 0 ? 0x80 : 0));
        }
    }

    private static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >>> 8) & 0xff);
    }

    private static void le32(ByteArrayOutputStream out, int v) {
        le16(out, v & 0xffff);
        le16(out, v >>> 16);
    }

    private static void le64(ByteArrayOutputStream out, long v) {
        le32(out, (int) v);
        le32(out, (int) (v >>> 32));
    }
}
