/*
 * Robolectric tests of where LatestAppsParser takes its app list from: a server, then a copy
 * cached under the files directory, then the bundled list. In these assertions parseXML returns 1
 * for the server, 2 for the cached copy and 3 for the bundled list. sizeOfLists counts the apps
 * other than this one. A local HttpServer serves a whole list and one that is cut short.
 */
package com.cydelin.dolphins.jigsaw.puzzle.latestApps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LatestAppsParserTest {
    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    String appsXml(String... packages) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><latestApps>");
        for (String name : packages) {
            xml.append("<latestApp appIconLink=\"app1.png\" marketLink=\"market://details?id=").append(name)
                    .append("\"><appTitle en=\"").append(name).append("\" /></latestApp>");
        }
        return xml.append("</latestApps>").toString();
    }

    /** A parser whose server is at the given address (nothing listens on port 9 here). */
    LatestAppsParser parser(String serverUrl) {
        LatestAppsParser parser = new LatestAppsParser(context, null);
        // serverXMLLocation is static, so the URL set here holds for every parser until the next
        // call changes it.
        LatestAppsParser.serverXMLLocation = serverUrl;
        return parser;
    }

    static final String NO_SERVER = "http://127.0.0.1:9/latest_apps.xml";

    void writeCachedCopy(String xml) throws Exception {
        // latest_apps.xml in a folder named after the package, inside the files directory, is
        // where parseXML finds its cached copy before it falls back to the bundled list.
        File dir = new File(context.getFilesDir(), context.getPackageName());
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, "latest_apps.xml"))) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void withoutServerTheCachedCopyComesBeforeTheBundledOne() throws Exception {
        LatestAppsParser bundled = parser(NO_SERVER);
        assertEquals(3, (int) bundled.parseXML(context));
        assertEquals(4, bundled.sizeOfLists);
        assertEquals("market://details?id=com.example.ocean.colors", bundled.appMarketLinks.get(0));

        writeCachedCopy(appsXml("com.example.cached", context.getPackageName()));
        LatestAppsParser cached = parser(NO_SERVER);
        assertEquals(2, (int) cached.parseXML(context));
        assertEquals(1, cached.sizeOfLists);
        assertEquals("com.example.cached", cached.appTitles.get(0).get("en"));
    }

    @Test
    public void noAppBesidesThisOneIsAnError() throws Exception {
        writeCachedCopy(appsXml(context.getPackageName()));
        try {
            // The cached list holds only this app, which leaves nothing to show; parseXML is
            // expected to report this by throwing.
            parser(NO_SERVER).parseXML(context);
            fail("a list with only this app must not parse");
        } catch (Exception expected) {
            // the screen then lets Play open the menu without a list
        }
    }

    @Test
    public void serverListIsParsedAndSavedForTheNextParse() throws Exception {
        final byte[] served = appsXml("com.example.one", "com.example.two", context.getPackageName()).getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port, which the URL below reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/latest_apps.xml", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.createContext("/cut.xml", exchange -> {
            // Declares and sends all but the last five bytes, so the served list ends mid-tag at
            // "</latest" and cannot be parsed whole.
            exchange.sendResponseHeaders(200, served.length - 5);
            exchange.getResponseBody().write(served, 0, served.length - 5);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/latest_apps.xml";
        try {
            // a list cut off mid-stream: the bundled list replaces the apps read before the cut
            LatestAppsParser cut = parser(url.replace("latest_apps.xml", "cut.xml"));
            // The partial read is dropped: the result is the bundled list with exactly its 4
            // links, not those plus the links read before the cut.
            assertEquals(3, (int) cut.parseXML(context));
            assertEquals(4, cut.sizeOfLists);
            assertEquals(4, cut.appMarketLinks.size());
            LatestAppsParser fromServer = parser(url);
            assertEquals(1, (int) fromServer.parseXML(context));
            assertEquals(2, fromServer.sizeOfLists);
            LatestAppsParser.saveXMLFromServer(context, url, LatestAppsParser.file);
        } finally {
            server.stop(0);
        }
        assertEquals(new String(served, StandardCharsets.UTF_8), new String(Files.readAllBytes(LatestAppsParser.file.toPath()), StandardCharsets.UTF_8));
        // The server is stopped, so this parse falls back to the file just saved and finds its two
        // apps in the served order.
        LatestAppsParser offline = parser(url);
        assertEquals(2, (int) offline.parseXML(context));
        assertEquals("market://details?id=com.example.two", offline.appMarketLinks.get(1));
    }
}
