/*
 * Runs a small HTTP server on a background thread: start() launches the accept loop, which binds
 * the configured port and hands each accepted socket to a cached thread pool. Each worker reads
 * the request head up to the blank line and fills an HttpContext with the socket, streams, reader
 * and parsed headers. It then passes the request path to every registered RequestHandler whose
 * canHandle accepts it. Any exception during that work is answered with a JSON 500 response.
 * stop() clears the running flag, closes the tracked client sockets and the listening socket, and
 * shuts the pool down.
 */
package com.torbedor.iReader.wifi.liteserver;

import android.text.TextUtils;

import wifi.transfer.DecodingReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class LiteHttpServer {
    private ServerConfig config;

    /**
     * Checked in insertion order for every request; every handler whose canHandle returns true is
     * invoked, not just the first.
     */
    private List<RequestHandler> handlers;
    private ServerSocket serverSocket;
    private ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * Every accepted socket is added here so stop() can close connections that are still open.
     */
    private ArrayList<Socket> peers;
    /**
     * Set before the accept thread starts and cleared by stop(); the loop tests it only after each
     * accept returns.
     */
    private boolean running;

    public LiteHttpServer(ServerConfig cfg) {
        this.config = cfg;
        handlers = new ArrayList<RequestHandler>();
        peers = new ArrayList<Socket>();
    }

    public void setConfig(ServerConfig config)
    {
        this.config = config;
    }

    public void addHandler(RequestHandler handler)
    {
        this.handlers.add(handler);
    }

    public void clearHandlers()
    {
        this.handlers.clear();
    }

    /**
     * 开启服务器线程
     */
    public void start() {
        running = true;
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                runAcceptLoop();
            }
        });
        t.setName("thread.ireadersendbook.serverlite");
        t.start();
    }

    /**
     * 聆听，接收用户请求
     */
    protected void runAcceptLoop() {
        try {
            // Binds on all local addresses at the configured port; a port of 0 lets the system
            // pick one.
            InetSocketAddress serverAddr = new InetSocketAddress(config.getPort());
            serverSocket = new ServerSocket();
            serverSocket.bind(serverAddr);
            // The loop ends either when running is false after an accept returns, or when accept
            // throws, as it does once stop() closes the listening socket; that exception leaves
            // through the catch below.
            while (running) {
                 final Socket remotePeer = serverSocket.accept();

                // add to listen peers
                peers.add(remotePeer);
                // set socket option
                remotePeer.setSoTimeout(config.getReadTimeout());
                // Each client is served on its own pooled thread so the loop can go straight back
                // to accept. The read timeout set just above applies to every read on this socket,
                // so a silent client raises an exception in handleClient instead of blocking it
                // forever.
                threadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        handleClient(remotePeer);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @Method: handleClient
     * @Description: 数据请求处理
     */
    private void handleClient(Socket peer) {
        // Created before the try so the catch block can reach the output stream stored in it.
        HttpContext reqCtx = new HttpContext();
        try {
            // read http request
            InputStream ins = peer.getInputStream();
            DecodingReader reader = new DecodingReader(ins);
            StringBuilder strb = null;
            ArrayList<String> httpheads = new ArrayList<String>();
            int readedbyte = 0;
            boolean foundHeaderEnd = false;
            // Each value from the reader becomes a one-character String through the code-point
            // constructor of String, one read at a time.
            int[] bytebuf = new int[1];

            // A line counts only when it ends in CR LF; a bare LF leaves the text in strb, and the
            // next line is appended to it. The first empty line ends the head, and end of stream
            // ends it early with whatever lines were gathered. For "GET /a HTTP/1.1" plus CR LF
            // followed by a bare CR LF, httpheads holds one entry, "GET /a HTTP/1.1".
            while (true) {
                // read one line
                readedbyte = reader.read();
                if (readedbyte != -1) {
                    bytebuf[0] = readedbyte;
                    String c = new String(bytebuf, 0, 1);
                    if (strb == null) {
                        strb = new StringBuilder();
                    }
                    strb.append(c);
                    if (readedbyte == '\n') {
                        // 整行分析
                        String fullline0 = strb.toString();
                        int fulllen = fullline0.length();
                        if (fulllen >= 2) {
                            String endpart = fullline0.substring(fulllen - 2);
                            if (endpart.equals("\r\n")) {
                                String realline = fullline0.substring(0,
                                        fulllen - 2 >= 0 ? fulllen - 2 : 0);
                                // Reset so the next character starts a fresh line.
                                strb = null;
                                if (!TextUtils.isEmpty(realline)) {
                                    httpheads.add(realline);
                                } else {
                                    // 头部读完
                                    foundHeaderEnd = true;
                                }

                            }
                        }
                    }

                    if (foundHeaderEnd) {
                        break;
                    }
                } else {
                    break;
                }
            }

            // check valid
            if (httpheads.size() == 0) {
                // read error
                return;
            } else {
                // Reaching here needs at least the request line; with none, the method returned
                // above, though the finally block still waits and closes the socket.
                HttpHeaders headers = new HttpHeaders();
                reqCtx.setSocket(peer);
                reqCtx.setOutputStream(peer.getOutputStream());
                reqCtx.setBodyStream(peer.getInputStream());
                // Handlers get the reader positioned just past the blank line, alongside the raw
                // input stream.
                reqCtx.setReader(reader);
                reqCtx.setRequestHeaders(headers);

                String urlReq = httpheads.get(0);
                // The request line is split on single spaces and its second part is taken as the
                // URL; a line with no space throws here and produces the 500 reply.
                String[] head1parts = urlReq.split(" ");
                String resurl = head1parts[1];

                for (int i = 1; i < httpheads.size(); ++i) {
                    // Splits at the first colon only, so a value like "Host: a:8080" keeps its own
                    // colons; the value is the text after that colon, trimmed, and lines without a
                    // colon are dropped.
                    String[] pieces = httpheads.get(i).split(":", 2);
                    if (pieces.length == 2) {
                        String k = pieces[0];
                        headers.putHeader(k, httpheads.get(i).substring(k.length() + 1).trim());
                    }
                }

                // check all request handlers
                for(RequestHandler handler : this.handlers)
                {
                    if (handler.canHandle(resurl))
                    {
                        handler.handle(resurl, reqCtx);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Builds a fixed 500 reply whose JSON body carries code 2 and an error message;
            // Content-Length counts the body bytes in the platform default charset, the same
            // encoding used to write them.
            String output = "";
            // 响应头
            output += "HTTP/1.1 500 error\r\n";
            output += "Server: listserver 1.0\r\n";
            output += "Connection:close\r\n";
            output += "Accept-Ranges:none\r\n";
            output += "Content-Type:application/json\r\n";
            String body = "";
            try {
                JSONObject bodyObj = new JSONObject();
                bodyObj.put("code", 2);
                bodyObj.put("msg", "Unknown error");
                body = bodyObj.toString();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            output += "Content-Length:" + body.getBytes().length + "\r\n";
            output += "\r\n";
            // 响应信息
            output += body;
            OutputStream ouputstream = reqCtx.getOutputStream();
            try {
                ouputstream.write(output.getBytes());
                ouputstream.flush();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            try {
                peer.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } finally{
            // 延迟后关闭客户端socket
            try{
                // Every path, including the early return and the error reply, waits five seconds
                // on this worker thread before closing, giving the client time to read the
                // response; closing an already closed socket has no effect.
                Thread.sleep(5000);
                peer.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void closeAllPeers() {
        // Goes by index over every socket accepted so far; closed ones are skipped, and a failure
        // on one does not stop the rest.
        for (int i = 0; i < peers.size(); ++i) {
            Socket peer = peers.get(i);
            try {
                if (!peer.isClosed()) {
                    peer.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 停止
     * @throws Exception
     */
    public void stop() throws Exception {
        if (!running)
            return;

        // Cleared before any socket is closed, so a second stop() call returns at the guard above.
        running = false;
        closeAllPeers();

        if (serverSocket != null) {
            if (!serverSocket.isClosed()) {
                // Closing the listening socket makes the blocked accept() throw, which ends
                // runAcceptLoop.
                serverSocket.close();
            }
            serverSocket = null;

            // The pool is shut down only when a listening socket existed; shutdown lets running
            // tasks, including their five-second waits, finish.
            threadPool.shutdown();
        }
    }

}
