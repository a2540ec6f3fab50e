package com.aldenor.orpheodroidcontroller.managers.server;

import com.aldenor.orpheodroidmodel.tourml.extended.Server;

/**
 * The Class ServerHandler.
 */
public class ServerHandler {

    /**
     * On failure.
     *
     * @param e the e
     */
    public void onFailure(Throwable e){}

    /**
     * On checked servers.
     *
     * @param server the server
     */
    public void onCheckedServers(Server server){}
}
