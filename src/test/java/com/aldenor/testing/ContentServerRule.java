package com.aldenor.testing;

import com.aldenor.stubs.server.ContentServer;

import org.junit.rules.ExternalResource;

import java.io.File;

/**
 * Runs the stand-in content server (stubs/server) on a free port of this machine for one test class,
 * serving the sample data of stubs/server/data.
 */
public class ContentServerRule extends ExternalResource {

    private ContentServer server;

    @Override
    protected void before() throws Throwable {
        server = new ContentServer(0, new File("stubs/server/data"));
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    public ContentServer server() {
        return server;
    }

    /** The server's base URI, ending with '/'. */
    public String base() {
        return server.getBaseUri();
    }
}
