// A stand-in for the web servers the app talks to (the podcast feed, the remote audio files, a
// Shoutcast status page): a JDK HTTP server on 127.0.0.1:8089 serving the files of stubs/www/.
package com.gartefen.Watts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class LocalServer
{
    public static final int PORT = 8089;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";

    private static HttpServer server;

    /** Starts serving stubs/www/ (relative to the working folder); does nothing if running. */
    public static synchronized void start() throws IOException
    {
        if (server != null)
        {
            return;
        }
        final File root = new File("stubs/www");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (!file.isFile())
            {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            String name = file.getName();
            String type = name.endsWith(".html") ? "text/html" : name.endsWith(".xml") ? "application/rss+xml" : "audio/mpeg";
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
    }

    public static synchronized void stop()
    {
        if (server != null)
        {
            server.stop(0);
            server = null;
        }
    }
}
