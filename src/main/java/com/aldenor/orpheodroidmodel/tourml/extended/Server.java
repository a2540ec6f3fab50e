package com.aldenor.orpheodroidmodel.tourml.extended;

/**
 * Server the application talks to, built in code (not parsed)
 *
 */
public class Server {

    private String name;

    private String uri;

    private String ip;

    /**
     * empty constructor
     */
    public Server() {

    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
