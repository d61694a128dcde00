/*
 * Stand-in for the game's promo server (not rebuilt): a loopback HTTP server that answers each
 * request with the file of the same path in one folder (stubs/promoserver), ignoring the query.
 * In ".php" replies the word VAR_SERVER becomes this server's address, as the real server names
 * its own host in the links it returns. It honours "Range: bytes=N-", answers errors with a short
 * text as web servers do, and keeps each POST, with its path and body, so a run can show what the
 * program sent.
 */
package promoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class PromoServer
{
    private final HttpServer mServer;
    private final File mFolder;
    private final List<String> mPosts = new Vector<String>();

    /** Serves the folder on a free loopback port. */
    public PromoServer(File folder) throws IOException
    {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url()
    {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Each POST received, as "path body". */
    public List<String> posts()
    {
        return mPosts;
    }

    public void stop()
    {
        mServer.stop(0);
    }

    // Synchronized: while a test holds this server's lock, replies wait, so it can act mid-request.
    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
        if (exchange.getRequestMethod().equals("POST"))
        {
            mPosts.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
        }

        File file = new File(mFolder, path);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(mFolder.getCanonicalPath()))
        {
            boolean post = exchange.getRequestMethod().equals("POST");
            reply(exchange, post ? 200 : 404, (post ? "" : "Not Found").getBytes("UTF-8"));
            return;
        }

        byte[] data = Files.readAllBytes(file.toPath());
        if (file.getName().endsWith(".php"))
        {
            data = new String(data, "UTF-8").replace("VAR_SERVER", url()).getBytes("UTF-8");
        }

        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes="))
        {
            int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            if (from >= data.length)
            {
                reply(exchange, 416, "Range Not Satisfiable".getBytes("UTF-8"));
                return;
            }
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            reply(exchange, 206, Arrays.copyOfRange(data, from, data.length));
            return;
        }
        reply(exchange, 200, data);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
