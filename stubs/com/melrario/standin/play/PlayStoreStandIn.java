/*
 * Stands in for Google Play's app pages (https://play.google.com/store/apps/details?id=<package>),
 * which no machine here reaches: an HTTP server on loopback that answers 200 for the packages the
 * store is given and 404 for any other, as the page of an app not in the store does. The app finds
 * it through the setting melrario.play.url, the address up to "id=" (see
 * MainActivity.checkIfAppInPlayStoreAndLaunch).
 */
package com.melrario.standin.play;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PlayStoreStandIn {

    private final HttpServer server;

    private PlayStoreStandIn(int port_, final Set<String> packages_) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port_), 0);
        server.createContext("/store/apps/details", ex -> {
            String query = ex.getRequestURI().getQuery();
            ex.sendResponseHeaders(query != null && packages_.contains(query.replace("id=", "")) ? 200 : 404, -1);
            ex.close();
        });
        server.start();
    }

    /** port_ 0 takes a free port; packages_ are the apps the store has. */
    public static PlayStoreStandIn start(int port_, String... packages_) throws IOException {
        return new PlayStoreStandIn(port_, new HashSet<>(Arrays.asList(packages_)));
    }

    /** The value for melrario.play.url. */
    public String getURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/store/apps/details?id=";
    }

    public void stop() {
        server.stop(0);
    }

    /** Command line: java com.melrario.standin.play.PlayStoreStandIn port package... */
    public static void main(String[] args_) throws Exception {
        PlayStoreStandIn store = start(Integer.parseInt(args_[0]), Arrays.copyOfRange(args_, 1, args_.length));
        System.out.println("melrario.play.url=" + store.getURL());
    }
}
