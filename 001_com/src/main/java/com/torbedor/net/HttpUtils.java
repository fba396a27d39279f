/*
 * Builds one shared OkHttpClient with custom DNS, a connection pool, retry and redirect
 * interceptors, and an EventListener that times each phase of a call. The timings go into the
 * HttpChannelTag attached as the request tag. The listener relies on OkHttp's event order: each
 * start hook stores a System.nanoTime() value in a tag field, and the matching end hook overwrites
 * it with elapsed milliseconds, which reportNetStatus later reads. All output goes through the
 * static logger set by setLogger or setDefaultLogger. The SSL helpers assemble the socket factory
 * and trust manager that createClient uses when safeVerify is off.
 */
package com.torbedor.net;

import android.text.TextUtils;

import interceptor.InterceptCallback;
import interceptor.RedirectInterceptor;
import interceptor.RetryInterceptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.RequestLine;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.json.JSONObject;

public final class HttpUtils {

    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    /**
     * Set on the first createClient call and returned by every later one; cancelByTag(Object) acts
     * on it and does nothing while it is still null.
     */
    public static OkHttpClient client;
    public static final String TORBEDOR_DOMAIN = "torbedor.com";
    public static final String IREADER_DOMAIN = "ireader.com";

    /**
     * Receives every trace line from logMessage and the JSON events from reportMonitor and
     * reportNetStatus. reportNetStatus calls it without a null check, so with no logger the
     * NullPointerException is swallowed and nothing is reported.
     */
    private static HttpLogger logger;
    /**
     * Tag for per-call trace lines; the two event tags below carry JSON payloads instead.
     */
    public static final String HTTP_LOG_TAG = "http";
    public static final String HTTP_MONITOR_EVENT = "http_monitor";
    public static final String HTTP_NET_STATUS_EVENT = "http_net_status";
    /**
     * Read only when createClient first builds the client, so it must be set before that call;
     * true keeps OkHttp's default TLS setup.
     */
    private static boolean safeVerify = true;

    /**
     * volatile because setLogLevel writes it while logRequest and logResponse read it on OkHttp's
     * call threads.
     */
    private static volatile Level logLevel = Level.HEADERS; // 调试模式下建议该值HEADERS

    /**
     * Although this is an instance method, it changes the static level used by all logging; null
     * is refused so the HEADERS comparisons always have a value to compare.
     */
    public void setLogLevel(Level level) {
        if (level == null)
            throw new NullPointerException("level == null. Use Level.NONE instead.");
        logLevel = level;
    }

    public static void setSafeVerify(boolean verify) {
        safeVerify = verify;
    }

    /**
     * Builds the client once, starting from createDefaultClient so its timeouts carry over, and
     * returns that same instance afterwards. Changing safeVerify after the first call has no
     * effect on it.
     */
    protected static OkHttpClient createClient(final HttpChannelTag channel) {

        if (client == null) {
            DnsManager dns = new DnsManager();
            // The pool keeps up to 15 idle connections for 5 minutes each. RetryInterceptor is
            // added as an application interceptor, run once per call, while RedirectInterceptor is
            // a network interceptor, run for each request OkHttp actually sends.
            OkHttpClient.Builder originBuilder = HttpUtils.createDefaultClient().newBuilder()
                    .dns(dns)
                    .connectionPool(new ConnectionPool(15, 5, TimeUnit.MINUTES))
                    .addInterceptor(new RetryInterceptor())
                    .addNetworkInterceptor(new RedirectInterceptor())
                    .eventListener(new EventListener() {

                        // Every hook casts the request tag to HttpChannelTag inside a catch-all,
                        // so a request that is untagged or tagged with another type still runs
                        // normally but gets no timing, callbacks or logging.
                        @Override
                        public void callStart(Call call) {
                            super.callStart(call);
                            try {
                                com.torbedor.net.HttpChannelTag httpChannelTag = (com.torbedor.net.HttpChannelTag) call.request().tag();
                                // Start of the whole call; callEnd turns it into elapsed
                                // milliseconds.
                                httpChannelTag.callTime = System.nanoTime();
                                logMessage(httpChannelTag.channelId, false, "--> START HTTP " + call.request().url().toString());
                            } catch (Throwable ignore) {
                            }
                        }

                        @Override
                        public void dnsStart(Call call, String domainName) {
                            super.dnsStart(call, domainName);
                            try {
                                com.torbedor.net.HttpChannelTag httpChannelTag = (com.torbedor.net.HttpChannelTag) call.request().tag();
                                httpChannelTag.dnsTime = System.nanoTime();
                            } catch (Throwable ignore) {
                            }
                        }

                        @Override
                        public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
                            super.dnsEnd(call, domainName, inetAddressList);
                            try {
                                com.torbedor.net.HttpChannelTag httpChannelTag = (com.torbedor.net.HttpChannelTag) call.request().tag();
                                if (inetAddressList != null && inetAddressList.size() > 0) {
                                    // Only the first resolved address is kept; reportNetStatus
                                    // falls back to it when no connected ip was recorded.
                                    httpChannelTag.dnsIp = inetAddressList.get(0).getHostAddress();
                                }
                                // The field held the dnsStart nanoTime and now holds elapsed
                                // milliseconds, e.g. 12,000,000 ns becomes 12. connectTime,
                                // tlsTime, requestTime, bodyTime and callTime use the same
                                // two-step scheme.
                                httpChannelTag.dnsTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - httpChannelTag.dnsTime);
                                logMessage(httpChannelTag.channelId, false, "DnsTime: " + httpChannelTag.dnsTime + "ms");
                            } catch (Throwable ignore) {
                            }
                        }

                        @Override
                        public void connectionAcquired(Call call, Connection connection) {
                            super.connectionAcquired(call, connection);
                            try {
                                HttpChannelTag httpChannelTag = (HttpChannelTag) call.request().tag();
                                // connectStart clears reused, and OkHttp reports connectStart and
                                // connectEnd before connectionAcquired for a new connection. This
                                // branch therefore runs only when no connect happened for this
                                // call. It then starts the request timer and records the pooled
                                // connection's ip, which connectEnd and connectStart would
                                // otherwise have done.
                                if (httpChannelTag.reused) {
                                    httpChannelTag.requestTime = System.nanoTime();
                                    httpChannelTag.ip = connection.route().socketAddress().getAddress().getHostAddress();

                                    logMessage(httpChannelTag.channelId, false, "ConnectionAcquired-IP: " + connection.route().socketAddress().getAddress().getHostAddress());
                                }
                            } catch (Throwable ignore) {
                            }
                        }


                        @Override
                        public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
                            super.connectStart(call, inetSocketAddress, proxy);
                            try {
                                HttpChannelTag httpChannelTag = (HttpChannelTag) call.request().tag();
                                // Marks the call as using a fresh connection; if OkHttp tries
                                // several routes, each attempt restarts connectTime and replaces
                                // ip.
                                httpChannelTag.reused = false;
                                httpChannelTag.connectTime = System.nanoTime();
                                httpChannelTag.ip = inetSocketAddress.getAddress().getHostAddress();

                                logMessage(httpChannelTag.channelId, false, "ConnectStart-IP: " + inetSocketAddress.getAddress().getHostAddress());
                            } catch (Throwable ignore) {
                            }
                        }

                        @Override
                        public void secureConnectStart(Call call) {
                            super.secureConnectStart(call);
                            try {
                                com.torbedor.net.HttpChannelTag httpChannelTag = (com.torbedor.net.HttpChannelTag) call.request().tag();
                                httpChannelTag.tlsTime = System.nanoTime();
                            } catch (Throwable ignore) {
                            }
                        }

                        @Override
                        public void secureConnectEnd(Call call, Handshake handshake) {
                            super.secureConnectEnd(call, handshake);
                            try {
                                com.torbedor.net.HttpChannelTag httpChannelTag = (com.torbedor.net.HttpChannelTag) call.request().tag();
                                httpChannelTag.tlsTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - httpChannelTag.tlsTime);
                                logMessage(httpChannelTag.channelId, false, "TlsTime: " + httpChannelTag.tlsTime + "ms");
                            } catch (Throwable ignore) {
                            }
                        }

                        @Override
                        public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
                            super.connectEnd(call, inetSocketAddress, proxy, protocol);
                            try {
                                com.torbedor.net.HttpChannelTag httpChannelTag = (com.torbedor.net.HttpChannelTag) call.request().tag();
                                httpChannelTag.connectTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - httpChannelTag.connectTime);
                                // The request timer starts once the connection is up and is closed
                                // in responseHeadersEnd.
                                httpChannelTag.requestTime = System.nanoTime();
                                logMessage(httpChannelTag.channelId, false, "ConnectTime: " + httpChannelTag.connectTime + "ms");
                            } catch (Throwable ignore) {
                            }
                        }

                        @Override
                        public void requestHeadersEnd(Call call, Request request) {
                            super.requestHeadersEnd(call, request);
                            try {
                                com.torbedor.net.HttpChannelTag httpChannelTag = (com.torbedor.net.HttpChannelTag) call.request().tag();
                                // bodyTime starts when the request headers are written and ends in
                                // responseBodyEnd, so it spans sending the request, waiting for
                                // the server and reading the response body.
                                httpChannelTag.bodyTime = System.nanoTime();
                                InterceptCallback listener = httpChannelTag.interceptorListener;
                                // The callback runs before the request is logged and shares the
                                // catch-all with it, so an exception from onRequest skips
                                // logRequest for this call.
                                if (listener != null) listener.onRequest(request);
                                logRequest(request);
                            } catch (Throwable ignore) {
                            }
                        }

                        @Override
                        public void responseHeadersEnd(Call call, Response response) {
                            super.responseHeadersEnd(call, response);
                            try {
                                com.torbedor.net.HttpChannelTag httpChannelTag = (com.torbedor.net.HttpChannelTag) call.request().tag();
                                httpChannelTag.protocol = response.protocol().toString();
                                if (!TextUtils.isEmpty(response.request().url().toString())) {
                                    // Protocol.toString gives names such as http/1.1 or h2, so an
                                    // HTTP/1.1 call to an https URL records "http/1.1 + https".
                                    if (response.request().url().toString().startsWith("https")) {
                                        httpChannelTag.protocol = httpChannelTag.protocol + " + https";
                                    }
                                }
                                logMessage(httpChannelTag.channelId, false, "Protocol: " + httpChannelTag.protocol);
                                httpChannelTag.requestTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - httpChannelTag.requestTime);
                                logMessage(httpChannelTag.channelId, false, "RequestTime: " + httpChannelTag.requestTime + "ms");
                                // logResponse catches its own exceptions, so its failure cannot
                                // stop the onResponse callback below.
                                logResponse(response);
                                InterceptCallback listener = httpChannelTag.interceptorListener;
                                if (listener != null) listener.onResponse(response);
                            } catch (Throwable ignore) {
                            }
                        }

                        @Override
                        public void responseBodyStart(Call call) {
                            super.responseBodyStart(call);
                        }

                        @Override
                        public void responseBodyEnd(Call call, long byteCount) {
                            super.responseBodyEnd(call, byteCount);
                            try {
                                com.torbedor.net.HttpChannelTag httpChannelTag = (com.torbedor.net.HttpChannelTag) call.request().tag();
                                httpChannelTag.bodyTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - httpChannelTag.bodyTime);
                            } catch (Throwable ignore) {
                            }
                        }

                        @Override
                        public void callEnd(Call call) {
                            super.callEnd(call);
                            try {
                                com.torbedor.net.HttpChannelTag httpChannelTag = (com.torbedor.net.HttpChannelTag) call.request().tag();
                                httpChannelTag.callTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - httpChannelTag.callTime);
                            } catch (Throwable ignore) {
                            }
                        }
                    });
            // With verification relaxed, createSslParams is called with no inputs, which yields
            // trustAllManager, and allowAllHostnameVerifier is installed. If building those
            // throws, the client is still created with OkHttp's default TLS handling.
            if (safeVerify) {
                client = originBuilder.build();
            } else {
                SslParams sslParams = null;
                try {
                    sslParams = com.torbedor.net.HttpUtils.createSslParams(null, null, null, null);
                    client = originBuilder.hostnameVerifier(allowAllHostnameVerifier)
                            .sslSocketFactory(sslParams.socketFactory, sslParams.trustManager)
                            .build();
                } catch (Exception e) {
                    client = originBuilder.build();
                    if (e != null) e.printStackTrace();
                }
            }

        }
        return client;
    }

    /**
     * Beyond reading the tag, this does nothing unless logLevel is HEADERS. At that level it logs
     * the request line produced by OkHttp's RequestLine, then one "name: value" line per header.
     */
    private static void logRequest(Request request) {
        long channelId = 0;
        try {
            com.torbedor.net.HttpChannelTag httpChannelTag = (com.torbedor.net.HttpChannelTag) request.tag();
            channelId = httpChannelTag.channelId;

            boolean logHeaders = logLevel == Level.HEADERS;
            if (logHeaders) {
                // Request Line' StartLine
                String requestStartMessage = RequestLine.get(request, Proxy.Type.HTTP);
                logMessage(channelId, false, requestStartMessage);

                Headers headers = request.headers();
                for (int i = 0, count = headers.size(); i < count; i++) {
                    String name = headers.name(i);
                    logMessage(channelId, false, name + ": " + headers.value(i));
                }
            }
        } catch (Exception e) {
            // A failure here, such as a request without an HttpChannelTag, is logged under channel
            // 0 because channelId has not yet been updated.
            logMessage(channelId, false, "--> END " + request.method() + " logRequest error: " + e);
        }
    }


    /**
     * The status line, e.g. "<-- 200 OK", is logged at every level; the headers and the END marker
     * only at HEADERS. The same response is returned unchanged.
     */
    private static Response logResponse(Response response) {

        long channelId = 0;
        try {
            com.torbedor.net.HttpChannelTag httpChannelTag = (com.torbedor.net.HttpChannelTag) response.request().tag();
            channelId = httpChannelTag.channelId;

            boolean logHeaders = logLevel == Level.HEADERS;

            logMessage(channelId, false, "<-- "
                    + response.code()
                    + " " + response.message());

            if (logHeaders) {

                Headers headers = response.headers();
                for (int i = 0, count = headers.size(); i < count; i++) {
                    logMessage(channelId, false, headers.name(i) + ": " + headers.value(i));
                }

                logMessage(channelId, false, "<-- END HTTP");
            }
        } catch (Exception e) {
            logMessage(channelId, false, "<-- END HTTP logResponse error: " + e);
        }

        return response;
    }

    /**
     * A type of "text" always passes. Otherwise the lower-cased subtype is searched for
     * substrings, so application/json, application/problem+json and application/xhtml+xml all
     * pass, while image/png or a null media type return false.
     */
    public static boolean isReadableMediaType(MediaType mediaType) {

        if (mediaType != null) {
            if (mediaType.type() != null && mediaType.type().equals("text")) {
                return true;
            }
            String subtype = mediaType.subtype();
            if (subtype != null) {
                subtype = subtype.toLowerCase();
                if (subtype.contains("x-www-form-urlencoded") || subtype.contains("json")
                        || subtype.contains("xml") || subtype.contains("html"))
                    return true;
            }
        }
        return false;
    }

    /**
     * 默认client
     */
    public static OkHttpClient createDefaultClient() {
        // Starts from a fresh client's defaults; createClient builds on the result, so these
        // timeouts also apply to the shared client.
        return new OkHttpClient().newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)            // 通过这里设置连接超时
                .readTimeout(10, TimeUnit.SECONDS)           // 通过这里设置读取超时
                .writeTimeout(10, TimeUnit.SECONDS)          // 通过这里设置写入超时
                .build();
    }

    public static void cancelByTag(Object tag) {
        if (client != null) {
            cancelByTag(client, tag);
        }
    }

    /**
     * Scans queued calls before running ones and cancels each call whose request tag equals tag;
     * tag must not be null, since equals is called on it.
     */
    public static void cancelByTag(OkHttpClient client, Object tag) {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * Replaces any logger, whereas setDefaultLogger only fills an empty slot, so a logger set
     * explicitly survives later default setup.
     */
    public static void setLogger(HttpLogger l) {
        HttpUtils.logger = l;
    }

    protected static void setDefaultLogger(HttpLogger logger) {
        if (HttpUtils.logger == null) HttpUtils.logger = logger;
    }

    public static HttpLogger getLogger() {
        return logger;
    }

    /**
     * Despite its name, every check is delegated to a trust manager built from the platform's
     * default store, so certificates are validated as usual. getAcceptedIssuers returns an empty
     * array if that manager cannot be obtained.
     */
    public static X509TrustManager trustAllManager = new X509TrustManager() {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platformTrustManager().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platformTrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            try {
                return platformTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return new X509Certificate[0];
            }
        }
    };

    /**
     * Builds a new TrustManagerFactory on each call; init with a null KeyStore selects the system
     * default trust store. Setup errors and the case of no X509TrustManager are both thrown as
     * CertificateException, so callers handle a single exception type.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        TrustManager[] managers;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            managers = factory.getTrustManagers();
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        X509TrustManager manager = findX509TrustManager(managers);
        if (manager == null) throw new CertificateException("No X509TrustManager available");
        return manager;
    }

    /**
     * Returns whatever OkHttp's standard verifier decides, which matches the hostname against the
     * names in the certificate.
     */
    public static HostnameVerifier allowAllHostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return OkHostnameVerifier.INSTANCE.verify(hostname, session);
        }
    };

    /**
     * Pair handed to OkHttpClient.Builder.sslSocketFactory, which takes both the factory and the
     * trust manager it was built with.
     */
    public static class SslParams {
        public SSLSocketFactory socketFactory;
        public X509TrustManager trustManager;
    }

    /**
     * 为okhttp添加https支持
     */
    public static SslParams createSslParams(X509TrustManager trustManager, InputStream bksFile, String password, InputStream[] certificates) throws Exception {
        // Key managers come only from a BKS stream and its password, and are null otherwise. The
        // trust manager is chosen in order: the one passed in, then the first X509 one built from
        // certificates, else trustAllManager. With all arguments null, as createClient calls it,
        // the result uses trustAllManager.
        SslParams sslParams = new SslParams();

        KeyManager[] keyManagers = createKeyManagers(bksFile, password);
        TrustManager[] trustManagers = createTrustManagers(certificates);

        X509TrustManager manager;
        if (trustManager != null) {
            //优先使用用户自定义的TrustManager
            manager = trustManager;
        } else if (trustManagers != null) {
            //然后使用由证书生成的TrustManager
            manager = findX509TrustManager(trustManagers);
        } else {
            //否则使用系统默认的TrustManager
            manager = trustAllManager;
        }

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers, new TrustManager[]{manager}, null);

        sslParams.socketFactory = sslContext.getSocketFactory();
        // The returned trustManager is the same object given to SSLContext.init, keeping the pair
        // consistent for OkHttp.
        sslParams.trustManager = manager;
        return sslParams;
    }

    /**
     * Both the stream and the password are required, and the password both opens the store and
     * unlocks its keys; if either is missing, null is returned.
     */
    private static KeyManager[] createKeyManagers(InputStream bksFile, String password) throws Exception {
        KeyManager[] keyManagers = null;
        if (bksFile != null && password != null) {
            KeyStore clientKeyStore = KeyStore.getInstance("BKS");
            clientKeyStore.load(bksFile, password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(clientKeyStore, password.toCharArray());
            keyManagers = kmf.getKeyManagers();
        }
        return keyManagers;
    }

    /**
     * Loads each certificate into an empty in-memory store under the aliases "0", "1", ... in
     * array order, closing each stream after it is parsed. A parse error propagates to the caller.
     * Null or empty input returns null, which makes createSslParams fall back to trustAllManager.
     */
    private static TrustManager[] createTrustManagers(InputStream... certificates) throws Exception {
        TrustManager[] trustManagers = null;
        if (certificates != null && certificates.length > 0) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null);
            int index = 0;
            for (InputStream certificate : certificates) {
                String certificateAlias = Integer.toString(index++);
                trustStore.setCertificateEntry(certificateAlias, certificateFactory.generateCertificate(certificate));
                try {
                    if (certificate != null) certificate.close();
                } catch (IOException e) {
                }
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);
            trustManagers = trustManagerFactory.getTrustManagers();
        }
        return trustManagers;
    }

    /**
     * Returns the first X509TrustManager in array order, or null if there is none.
     */
    private static X509TrustManager findX509TrustManager(TrustManager[] trustManagers) {
        X509TrustManager x509TrustManager = null;
        for (TrustManager trustManager1 : trustManagers) {
            if (trustManager1 instanceof X509TrustManager) {
                x509TrustManager = (X509TrustManager) trustManager1;
                break;
            }
        }
        return x509TrustManager;
    }


    /**
     * The leading dot in the suffix check matters: api.torbedor.com passes, but notorbedor.com
     * does not.
     */
    protected static boolean isAllowedHost(String host) {
        // A host passes if it equals either domain or is a subdomain of it.
        return !CommonUtils.isEmpty(host) && (host.equals(TORBEDOR_DOMAIN) || host.endsWith("." + TORBEDOR_DOMAIN)
                || host.equals(IREADER_DOMAIN) || host.endsWith("." + IREADER_DOMAIN));
    }

    /**
     * Each line is prefixed with the channel id and ">", e.g. "42>DnsTime: 12ms", so lines from
     * concurrent calls can be told apart; with no logger the message is dropped.
     */
    public static void logMessage(long channelId, boolean isError, String msg) {
        if (logger != null) {
            String temp = String.valueOf(channelId) + ">" + msg;
            if (isError) {
                logger.error(HTTP_LOG_TAG, temp);
            } else {
                logger.info(HTTP_LOG_TAG, temp);
            }
        }
    }

    /**
     * 上报客户端异常或者错误消息
     */
    protected static void reportMonitor(int type, Object... param) {
        // Builds a JSON object whose fields depend on type and sends it through logger.error under
        // the monitor tag. Type 2 returns before anything is sent, and an unlisted type sends only
        // its type. If param is too short for the fields, the exception is caught and the partly
        // filled object is still sent, without its type field.
        if (logger != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                switch (type) {
                    case 1:
                        jsonObject.put("host", param[0]);
                        jsonObject.put("ip", param[1]);
                        jsonObject.put("fixed", param[2]);
                        break;
                    case 2:
                        return;
                    case 3:
                        jsonObject.put("ip", param[0]);
                        jsonObject.put("api", param[1]);
                        jsonObject.put("host", param[2]);
                        break;
                    case 4:
                        jsonObject.put("code", param[0]);
                        jsonObject.put("api", param[1]);
                        jsonObject.put("ip", param[2]);
                        jsonObject.put("host", param[3]);
                        break;
                    case 5:
                        jsonObject.put("host", param[0]);
                        break;
                    case 6:
                        jsonObject.put("host", param[0]);
                        break;
                    case 999:
                        jsonObject.put("ip", param[0]);
                        jsonObject.put("more", param[1]);
                        jsonObject.put("host", param[2]);
                        jsonObject.put("api", param[3]);
                        // The fifth parameter is optional: if it is missing or is not a Throwable,
                        // no error detail is added, and the event still gets its type.
                        try {
                            if (param[4] instanceof Throwable) {
                                Throwable throwable = (Throwable) param[4];
                                com.torbedor.net.HttpUtils.putErrorDetail(throwable, jsonObject);
                            }
                        } catch (Throwable err) {
                            if (err != null) err.printStackTrace();
                        }
                        break;
                }
                jsonObject.put("type", type);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            logger.error(HTTP_MONITOR_EVENT, jsonObject.toString());  // 监控数据
        }

    }

    /**
     * 上报网络请求各阶段耗时及流量
     */
    public static void reportNetStatus(HttpChannelTag tag) {
        // Fields are joined by tabs in this order: ip, dns, connect, tls, body, request size,
        // response size, retry count, extra. The ip is the connected one, else the DNS one; with
        // neither, that field and its tab are left out, so the line starts with the dns time. Any
        // failure is swallowed.
        try {
            StringBuffer sb = new StringBuffer();
            // ip + dns + connect + tls + bodytime + reqsize + respsize + retry + extra，以\t分隔
            if (!TextUtils.isEmpty(tag.ip)) {
                sb.append(tag.ip + "\t");
            } else if (!TextUtils.isEmpty(tag.dnsIp)) {
                sb.append(tag.dnsIp + "\t");
            }
            // A phase that never finished still holds its raw nanoTime start, typically far above
            // 60000, so sanitizeLatency reports it as 0.
            sb.append(sanitizeLatency(tag.dnsTime) + "\t");
            sb.append(sanitizeLatency(tag.connectTime) + "\t");
            sb.append(sanitizeLatency(tag.tlsTime) + "\t");
            sb.append(sanitizeLatency(tag.bodyTime) + "\t");
            sb.append(tag.reqSize + "\t");
            sb.append(tag.respSize + "\t");
            sb.append(tag.retryCount + "\t");
            sb.append(tag.extra);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data", sb.toString());
            jsonObject.put("scheme", tag.scheme);//请求协议http / https
            jsonObject.put("host", tag.host);//scheme://host/api中的host
            logger.info(HTTP_NET_STATUS_EVENT, jsonObject.toString());
        } catch (Throwable e) {
        }
    }

    /**
     * 超过一分钟或为负的耗时视为无效，返回0
     */
    public static long sanitizeLatency(long time) {
        // The limit is 60 * 1000 = 60000 ms: 60000 is kept, while 60001 and -5 both give 0.
        if (time > 60 * 1000 || time < 0) return 0;
        return time;
    }

    /**
     * Writes the throwable's trace into one string, then each cause's trace again after it, and
     * also prints them all to standard error. The result is stored with the throwable's class. A
     * null throwable adds nothing, and the writer is closed in every case.
     */
    public static void putErrorDetail(Throwable throwable, JSONObject jsonObject) {
        PrintWriter printWriter = null;
        try {
            if (throwable != null) {
                StringWriter stringWriter = new StringWriter();
                printWriter = new PrintWriter(stringWriter);
                throwable.printStackTrace(printWriter);
                throwable.printStackTrace();
                Throwable cause = throwable.getCause();
                while (cause != null) {
                    cause.printStackTrace(printWriter);
                    cause.printStackTrace();
                    cause = cause.getCause();
                }
                printWriter.close();
                String result = stringWriter.toString();
                String abnormal = "";
                // The certificate-date names are searched in the full text before it is cut, so
                // they are still found when they occur past the limit.
                if (result.contains("CertificateNotYetValidException"))
                    abnormal = abnormal + "CertificateNotYetValidException";
                if (result.contains("CertificateExpiredException"))
                    abnormal = abnormal + "CertificateExpiredException";
                // The names are appended after the cut so they survive it. For example, a
                // 3500-character trace that mentions CertificateExpiredException becomes its first
                // 2000 characters followed by that name.
                if (result.length() >= 2000) {
                    result = result.substring(0, 2000);
                }
                if (!TextUtils.isEmpty(abnormal)) result = result + abnormal;
                jsonObject.put("error_detail", result);
                jsonObject.put("error_name", throwable.getClass());
            }
        } catch (Throwable err) {
            if (err != null) err.printStackTrace();
        } finally {
            CommonUtils.closeQuietly(printWriter);
        }
    }

    /**
     * Only HEADERS changes behavior, because logRequest and logResponse compare against it alone;
     * NONE and BASIC therefore act the same.
     */
    public enum Level {
        NONE,
        BASIC,
        HEADERS
    }

}
