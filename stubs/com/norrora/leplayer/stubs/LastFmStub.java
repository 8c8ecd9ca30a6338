/*
 * Stand-in for the Last.fm web service, which can't be had here: a small HTTP server on 127.0.0.1
 * that the JVM's http.proxyHost/http.proxyPort point at, so the app's fixed http URLs reach it
 * unchanged. It answers from a folder holding one subfolder per artist (named as the artist):
 * bio.txt (the biography), tags.txt (one tag a line, the most used first), its pictures
 * (picture*.png or .jpg) and one subfolder per album (named as the album) with its cover
 * (cover.png or .jpg). artist.getInfo, artist.getTopTags and album.getInfo are answered as one-line
 * JSON, artist.getImages as XML with one line per size, and the image URLs it hands out (on this
 * server) with the files. An artist or album it does not have gets Last.fm's "not found" error.
 */
package com.norrora.leplayer.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LastFmStub
{
    private static final String[] ALBUM_IMAGE_SIZES = {"small", "medium", "large", "extralarge", "mega", ""};

    private final File folder;
    private final HttpServer server;
    /** The methods asked, in order, each with its artist (and album): "album.getInfo Alpha/First". */
    public final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
    /** While a test holds this lock, the service answers nothing. */
    public final Object answers = new Object();

    /** Starts the stand-in on the folder and points the JVM's http proxy at it. */
    public static LastFmStub start(File folder) throws IOException
    {
        return new LastFmStub(folder);
    }

    /** No service: the http proxy points at a local port where nothing listens. */
    public static void noService() throws IOException
    {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        useProxy(closed.getLocalPort());
    }

    private static void useProxy(int port)
    {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private LastFmStub(File folder) throws IOException
    {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        useProxy(server.getAddress().getPort());
    }

    /** Stops the server; the service is then unreachable. */
    public void stop() throws IOException
    {
        server.stop(0);
        noService();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        synchronized (answers)
        {
            answerFrom(exchange);
        }
    }

    private void answerFrom(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/images/"))
                sendImage(exchange, new File(folder, path.substring("/images/".length())));
            else
                answer(exchange, query(exchange.getRequestURI().getRawQuery()));
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        finally
        {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException
    {
        String method = String.valueOf(query.get("method"));
        File artist = child(folder, query.get("artist"));
        File album = artist == null ? null : child(artist, query.get("album"));
        asked.add(method + " " + query.get("artist") + (query.containsKey("album") ? "/" + query.get("album") : ""));
        if (method.equalsIgnoreCase("artist.getImages"))
        {
            if (artist == null)
                send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"failed\">\n"
                        + "<error code=\"6\">The artist you supplied could not be found</error>\n</lfm>\n");
            else
                send(exchange, HttpURLConnection.HTTP_OK, "text/xml", images(artist));
            return;
        }
        JSONObject json = new JSONObject();
        if (method.equalsIgnoreCase("artist.getInfo") && artist != null)
            json.put("artist", new JSONObject().put("name", artist.getName())
                    .put("tags", new JSONObject().put("tag", tags(artist)))
                    .put("bio", new JSONObject().put("summary", text(artist, "bio.txt")).put("content", text(artist, "bio.txt"))));
        else if (method.equalsIgnoreCase("artist.getTopTags") && artist != null)
            json.put("toptags", new JSONObject().put("tag", tags(artist))
                    .put("@attr", new JSONObject().put("artist", artist.getName())));
        else if (method.equalsIgnoreCase("album.getInfo") && album != null)
        {
            // An album without a cover gets empty image addresses, as Last.fm gives them.
            File cover = picture(album, "cover");
            JSONArray images = new JSONArray();
            for (String size : ALBUM_IMAGE_SIZES)
                images.put(new JSONObject().put("#text", cover == null ? "" : url(cover)).put("size", size));
            json.put("album", new JSONObject().put("name", album.getName()).put("artist", artist.getName()).put("image", images));
        }
        else
            json.put("error", 6).put("message", artist == null ? "The artist you supplied could not be found" : "Album not found");
        send(exchange, json.has("error") ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK, "application/json", json.toString());
    }

    /** The artist's pictures, one image each, its sizes one a line as the old XML format has them. */
    private String images(File artist) throws IOException
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"ok\">\n");
        File[] pictures = pictures(artist, "picture");
        xml.append("<images artist=\"").append(artist.getName()).append("\" page=\"1\" totalPages=\"1\" total=\"")
                .append(pictures.length).append("\">\n");
        for (File picture : pictures)
            xml.append("<image>\n<title>").append(picture.getName()).append("</title>\n<sizes>\n")
                    .append("<size name=\"original\">").append(url(picture)).append("</size>\n")
                    .append("<size name=\"large\">").append(url(picture)).append("</size>\n")
                    .append("</sizes>\n</image>\n");
        return xml.append("</images>\n</lfm>\n").toString();
    }

    private JSONArray tags(File artist) throws IOException, JSONException
    {
        JSONArray tags = new JSONArray();
        for (String tag : text(artist, "tags.txt").split("\n"))
            if (!tag.trim().isEmpty())
                tags.put(new JSONObject().put("name", tag.trim()));
        return tags;
    }

    private static String text(File artist, String name) throws IOException
    {
        File file = new File(artist, name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : "";
    }

    /** The subfolder named as the name, in any case as Last.fm matches names, or null. */
    private static File child(File parent, String name)
    {
        File[] children = parent.listFiles(File::isDirectory);
        if (name != null && children != null)
            for (File child : children)
                if (child.getName().equalsIgnoreCase(name.trim()))
                    return child;
        return null;
    }

    private static File[] pictures(File folder, String prefix)
    {
        File[] files = folder.listFiles((dir, name) -> name.startsWith(prefix)
                && (name.endsWith(".png") || name.endsWith(".jpg")));
        Arrays.sort(files);
        return files;
    }

    private static File picture(File folder, String prefix)
    {
        File[] files = pictures(folder, prefix);
        return files.length == 0 ? null : files[0];
    }

    /** The address the server gives a file of the folder; nothing else gets through the proxy. */
    private String url(File file) throws IOException
    {
        StringBuilder url = new StringBuilder("http://127.0.0.1:" + server.getAddress().getPort() + "/images");
        for (java.nio.file.Path part : folder.toPath().relativize(file.toPath()))
            url.append('/').append(URLEncoder.encode(part.toString(), "UTF-8").replace("+", "%20"));
        return url.toString();
    }

    private void sendImage(HttpExchange exchange, File file) throws IOException
    {
        if (!file.isFile())
            send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "Not found");
        else
        {
            byte[] bytes = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".png") ? "image/png" : "image/jpeg");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String rawQuery) throws IOException
    {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&"))
            {
                int equals = pair.indexOf('=');
                if (equals > 0)
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        return query;
    }
}
