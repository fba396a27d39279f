package testserver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginRequest;
import com.torbedor.iReader.account.AutoRegister;
import com.torbedor.iReader.account.DetailCallback;
import com.torbedor.iReader.account.LoginCallback;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.account.SmsCodeSender;
import com.torbedor.iReader.account.StateCallback;
import com.torbedor.iReader.app.URL;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import server.Server;

/**
 * The replacement server (stubs/server) started on this machine at the port of the app's server
 * setting (URL.URL_BASE_PHP, which LocalHost points at a free port), with a folder of books; and
 * the account steps the jobs start from, taken through the app's own code.
 */
public final class AppServer {

    public final Server server;
    public final File books;

    private AppServer(Server server, File books) {
        this.server = server;
        this.books = books;
    }

    public static AppServer start() throws IOException {
        LocalHost.freePort(); // LocalHost's first use points the setting at a free port
        File books = Files.createTempDirectory("books").toFile();
        int port = java.net.URI.create(URL.URL_BASE_PHP).getPort();
        return new AppServer(new Server(port, books, null).start(), books);
    }

    public void stop() {
        server.stop();
    }

    /** Puts a book into the server's books folder (path in it, text) and answers the book's id there. */
    public int put(String path, String text) throws IOException {
        File f = new File(books, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        String name = f.getName().substring(0, f.getName().lastIndexOf('.'));
        return Integer.parseInt(get("/zybook3/u/p/api.php?keyWord=" + java.net.URLEncoder.encode(name, "UTF-8"))
                .replaceAll(".*\"bookId\":([0-9]+).*", "$1"));
    }

    /** A plain GET of a path (with its query) on the server. */
    public String get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new java.net.URL(URL.URL_BASE_PHP + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Idles the main looper until done returns true (at most about ten seconds). */
    public static boolean waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    /** A new device account, as the app makes one at its first start. */
    public void signUp() throws Exception {
        Account.getInstance().logout();
        Field last = AutoRegister.class.getDeclaredField("lastRequestTime");
        last.setAccessible(true);
        last.setLong(null, 0L);
        final AtomicReference<Boolean> ok = new AtomicReference<>();
        AutoRegister register = new AutoRegister();
        register.setCallback(new StateCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(boolean success, int code) {
                ok.set(success);
            }
        });
        register.register();
        waitFor(() -> ok.get() != null);
        if (!Boolean.TRUE.equals(ok.get())) {
            throw new AssertionError("sign-up failed");
        }
    }

    /** Asks for a code for the phone, reads it where the server shows it, and signs in with it. */
    public void signIn(String phone) throws Exception {
        final AtomicReference<Boolean> sent = new AtomicReference<>();
        SmsCodeSender sender = new SmsCodeSender();
        sender.setCallback(new DetailCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(boolean success, int code, String msg, int type, int remains) {
                sent.set(success);
            }
        });
        sender.sendCode(phone, SmsCodeSender.SEND_TYPE_SMS, false);
        waitFor(() -> sent.get() != null);
        String code = get("/admin/sms?phone=" + phone).replaceAll(".*\"code\":\"([0-9]+)\".*", "$1");
        final AtomicReference<Boolean> in = new AtomicReference<>();
        AccountLoginRequest login = new AccountLoginRequest();
        login.setRequestCallback(new LoginCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(boolean success, String data, int code, String token, String phone, boolean isNew, boolean isTemp) {
                in.set(success);
            }
        });
        login.login(LoginType.Phone, phone, code, null);
        waitFor(() -> in.get() != null);
        if (!Boolean.TRUE.equals(in.get())) {
            throw new AssertionError("sign-in failed");
        }
    }
}
