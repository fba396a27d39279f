/*
 * Part of the stand-in for the app's server (see Main): the books it holds, the files of a folder.
 * A book's id is worked out from its path in the folder (so it stays the same between runs), its
 * category is the sub-folder it is in, and a TXT book is cut into chapters at its headings. A
 * comic is a folder name.comic whose chapters are 1.zip, 2.zip, … (header.json and page images).
 */
package server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class Books {

    private static final Pattern HEADING = Pattern.compile(
            "^[ \\t\\u3000]*(第[0-9零一二三四五六七八九十百千万两〇]+[章回节卷集部篇]|Chapter\\s+\\w+|CHAPTER\\s+\\w+)[^\\n]{0,40}$",
            Pattern.MULTILINE);
    private static final List<String> TYPES = Arrays.asList("txt", "epub", "pdf", "umd", "chm", "ebk3", "ebk2", "doc", "docx", "comic");

    static final class Book {
        int id;
        String name;
        String ext;
        String category;
        File file;

        String fileName() {
            return name + "." + ext;
        }
    }

    private final File dir;

    Books(File dir) {
        this.dir = dir;
    }

    /** The folder of fonts, skins and plugins the server serves: "files" in the books folder. */
    File files() {
        return new File(dir, "files");
    }

    /** Every book of the folder (and its sub-folders), in path order. */
    List<Book> all() {
        List<Book> out = new ArrayList<Book>();
        if (dir != null) {
            scan(dir, "", out);
        }
        return out;
    }

    private void scan(File folder, String category, List<Book> out) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory() && !f.equals(files()) && !f.getName().endsWith(".comic")) {
                scan(f, category.isEmpty() ? f.getName() : category, out);
                continue;
            }
            int dot = f.getName().lastIndexOf('.');
            String ext = dot < 0 ? "" : f.getName().substring(dot + 1).toLowerCase();
            if (dot <= 0 || !TYPES.contains(ext)) {
                continue;
            }
            Book b = new Book();
            b.file = f;
            b.ext = ext;
            b.name = f.getName().substring(0, dot);
            b.category = category;
            String rel = dir.toURI().relativize(f.toURI()).getPath();
            b.id = (rel.hashCode() & 0x7fffffff) % 90000000 + 10000000;
            out.add(b);
        }
    }

    Book get(long id) {
        for (Book b : all()) {
            if (b.id == id) {
                return b;
            }
        }
        return null;
    }

    List<String> categories() {
        List<String> out = new ArrayList<String>();
        for (Book b : all()) {
            if (!b.category.isEmpty() && !out.contains(b.category)) {
                out.add(b.category);
            }
        }
        return out;
    }

    /** Books whose name or category holds the word (all books for an empty word). */
    List<Book> search(String word) {
        List<Book> out = new ArrayList<Book>();
        String w = word.trim().toLowerCase();
        for (Book b : all()) {
            if (w.isEmpty() || b.name.toLowerCase().contains(w) || b.category.toLowerCase().contains(w)) {
                out.add(b);
            }
        }
        return out;
    }

    static byte[] bytes(Book b) throws IOException {
        return Server.readAll(new FileInputStream(b.file));
    }

    /** The text of a TXT book: UTF-8 when it reads as such, else GB18030. */
    static String text(Book b) throws IOException {
        byte[] data = bytes(b);
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException e) {
            return new String(data, Charset.forName("GB18030"));
        }
    }

    /** A comic's chapter file (counted from 1): n.zip in its folder. */
    static File comicChapter(Book b, int n) {
        return new File(b.file, n + ".zip");
    }

    /** The header.json of a comic's chapter file, or null. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> comicHeader(Book b, int n) throws IOException {
        File f = comicChapter(b, n);
        if (!"comic".equals(b.ext) || !f.isFile()) {
            return null;
        }
        try (ZipFile zip = new ZipFile(f)) {
            ZipEntry e = zip.getEntry("header.json");
            Object h = e == null ? null : Json.tryParse(new String(Server.readAll(zip.getInputStream(e)), StandardCharsets.UTF_8));
            return h instanceof Map ? (Map<String, Object>) h : null;
        }
    }

    /**
     * The chapters of a TXT book as {title, text}, of a comic as {chapName, ""} (1.zip, 2.zip, … while they
     * follow on); a book without headings is one chapter.
     */
    static List<String[]> chapters(Book b) throws IOException {
        List<String[]> out = new ArrayList<String[]>();
        for (int n = 1; "comic".equals(b.ext) && comicChapter(b, n).isFile(); n++) {
            Map<String, Object> h = comicHeader(b, n);
            out.add(new String[]{h == null ? String.valueOf(n) : Server.str(h, "chapName"), ""});
        }
        if ("comic".equals(b.ext)) {
            return out;
        }
        if (!"txt".equals(b.ext)) {
            out.add(new String[]{b.name, ""});
            return out;
        }
        String text = text(b);
        Matcher m = HEADING.matcher(text);
        List<Integer> starts = new ArrayList<Integer>();
        while (m.find()) {
            starts.add(m.start());
        }
        if (starts.isEmpty() || starts.get(0) > 0 && !text.substring(0, starts.get(0)).trim().isEmpty()) {
            starts.add(0, 0);
        }
        for (int i = 0; i < starts.size(); i++) {
            int end = i + 1 < starts.size() ? starts.get(i + 1) : text.length();
            String chap = text.substring(starts.get(i), end);
            String title = chap.trim().split("\n", 2)[0].trim();
            out.add(new String[]{title.isEmpty() ? b.name : title, chap});
        }
        return out;
    }

    /** The picture of the book's name (jpg, jpeg or png) in the book's folder, or null. */
    static File cover(Book b) {
        for (String ext : new String[]{"jpg", "jpeg", "png"}) {
            File f = new File(b.file.getParentFile(), b.name + "." + ext);
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }

    /** The ISBN of the book: the text of name.isbn beside it, or "". */
    static String isbn(Book b) throws IOException {
        File f = new File(b.file.getParentFile(), b.name + ".isbn");
        return f.isFile() ? new String(Server.readAll(new FileInputStream(f)), StandardCharsets.UTF_8).replaceAll("[^0-9Xx]", "") : "";
    }

    /** A short summary: the first words of a TXT book. */
    static String summary(Book b) {
        try {
            if (!"txt".equals(b.ext)) {
                return "";
            }
            String t = text(b).replaceAll("\\s+", " ").trim();
            return t.length() > 120 ? t.substring(0, 120) + "…" : t;
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The store's download command for the book, as the pages' JS bridge and the shelf read it; a comic's is of
     * resource type 2 and opens its first chapter in the comic reader.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> command(Book b, String base) {
        Map<String, Object> data = Json.obj(
                "DownloadInfo", Json.obj("Type", 1, "FileName", b.fileName(), "FileId", b.id,
                        "DownloadUrl", base + "/api/book_file?bid=" + b.id, "Version", 0, "getDrmAuth", false),
                "Charging", Json.obj("Price", "0", "FeeType", "0"));
        if ("comic".equals(b.ext)) {
            data.put("bookCatalog", Json.obj("type", 2, "data", Json.obj("genreName", b.name)));
            ((Map<String, Object>) data.get("DownloadInfo")).put("DownloadUrl", base + "/api/cartoon_chap_download?bid=" + b.id + "&cid=1");
        }
        return Json.obj("Action", "download", "Data", data);
    }

    static Map<String, Object> info(Book b, String base) {
        return Json.obj("bookId", b.id, "id", b.id, "name", b.name, "bookName", b.name, "author", "",
                "category", b.category, "categoryName", b.category, "publisher", "", "fileName", b.fileName(), "size", b.file.length(),
                "cover", base + "/api/cover_download?bid=" + b.id, "desc", summary(b));
    }
}
