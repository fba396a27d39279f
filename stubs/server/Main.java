/*
 * Stand-in for the app's server, which can't be had: a small HTTP server (JDK classes only) on
 * this machine's loopback that answers the requests of the app's jobs at the paths of the app's
 * URL class, doing the work on data it keeps: accounts and sessions, profiles, book lists,
 * comments and likes, shelf backups, cloud books and notes, sign-in days, reading time, messages,
 * channels, books and chapters from a folder, stored reports, and the socket push (Push).
 *
 *   java -cp target/classes server.Main [port] [books-folder] [data-folder]
 *
 * port defaults to 8480 (the app's default server setting, http://127.0.0.1:8480); without a
 * data folder the data lives in memory only. Sign-in codes are printed here (there is no SMS).
 * Admin: /admin/push (did, title, content; type 0 = a notification, DES-encrypted as the app reads
 * it, 2 = a notice) queues a push, /admin/message (user, title, content) leaves a message,
 * /admin/sms?phone= shows the last code sent, /admin/task (task, interval, flag, route, data) adds an
 * alarm task, /admin/price (bid, price, free, free_until) prices a book, /admin/gift (user, img, url)
 * leaves a gift. The books folder's "files" folder holds fonts/, fonts_en/, skins/, app/ and gift
 * pictures; name.jpg/png, name.price and name.isbn beside a book give its cover, price and ISBN; a
 * folder name.comic holds a comic's chapter files 1.zip, 2.zip, ….
 */
package server;

import java.io.File;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
        File books = new File(args.length > 1 ? args[1] : "books");
        File data = args.length > 2 ? new File(args[2]) : null;
        Server server = new Server(port, books, data);
        server.log = true;
        server.start();
        System.out.println("Server for the app on http://127.0.0.1:" + server.port() + ", books from "
                + books.getAbsolutePath() + (data == null ? ", data in memory" : ", data in " + data.getAbsolutePath()));
    }
}
