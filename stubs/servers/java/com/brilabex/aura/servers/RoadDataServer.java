package com.brilabex.aura.servers;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the road data server that RoadQualityDataSender posts the bumps file to. It listens
 * on 127.0.0.1, keeps each posted message (body and headers) and answers 201 Created; a POST that
 * lacks a header the sender always sends gets 400, another method 405.
 * Start: java -cp target/test-classes com.brilabex.aura.servers.RoadDataServer [port]; it prints the address to
 * give the app as -Droad.data.url.
 */
public class RoadDataServer {

    public static final String PATH = "/road-data/messages";
    private static final String[] REQUIRED_HEADERS = {"Content-Type", "Format-Version", "Authorization"};

    /**
     * One accepted POST.
     */
    public static class Message {
        public final Headers headers;
        public final byte[] body;

        Message(Headers headers, byte[] body) {
            this.headers = headers;
            this.body = body;
        }
    }

    private final HttpServer mServer;
    private final List<Message> mMessages = new ArrayList<>();

    /**
     * Starts listening; port 0 takes a free one.
     */
    public RoadDataServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext(PATH, this::handle);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
    }

    public synchronized List<Message> getMessages() {
        return new ArrayList<>(mMessages);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 201;
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!"POST".equals(exchange.getRequestMethod())) {
            code = 405;
        } else {
            for (String header : REQUIRED_HEADERS) {
                if (exchange.getRequestHeaders().getFirst(header) == null) {
                    code = 400;
                }
            }
        }
        if (code == 201) {
            synchronized (this) {
                mMessages.add(new Message(exchange.getRequestHeaders(), body));
            }
        }
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        RoadDataServer server = new RoadDataServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Road data server: " + server.getUrl());
        System.out.println("Point the app at it with -Droad.data.url=" + server.getUrl());
    }
}
