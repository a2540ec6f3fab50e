/*
 * Keeps one shared list of candidate servers and finds the first one that answers over HTTP.
 * Callers register servers with addServer and then call checkServers, which runs CheckServersTask
 * in the background. The task probes each server's "test" URL. The first server that answers is
 * stored for getCheckedServer and passed to the ServerHandler on the main thread. The handler gets
 * null when there is no internet connection, when the list is empty, or when every probe fails.
 */
package com.aldenor.orpheodroidcontroller.managers.server;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidutils.Connection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The Class ServerManager.
 */
public class ServerManager {

    /** The check server timeout ms. */
    private static int CHECK_SERVER_TIMEOUT_MS = 6000;//6sec

    /** The instance. */
    private static ServerManager instance = null;

    /** The m servers. */
    private ConcurrentLinkedQueue<Server> mServers = new ConcurrentLinkedQueue<>();

    /** The m server. */
    private Server mServer;

    /**
     * Gets the single instance of ServerManager.
     *
     * @return single instance of ServerManager
     */
    public static ServerManager getInstance() {
        // Created on the first call, so all callers share the same server queue and checked
        // server.
        if( instance == null ) {
            instance = new ServerManager();
        }
        return instance;
    }

    /**
     * Instantiates a new server manager.
     */
    private ServerManager() {}

    /**
     * Adds the server.
     *
     * @param server the server
     */
    public void addServer(Server server) {
        // Duplicates are not filtered, and insertion order matters because the task probes the
        // newest server first.
        this.mServers.add(server);
    }

    /**
     * Check servers.
     *
     * @param context the context
     * @param handler the handler
     */
    public void checkServers(Context context, final ServerHandler handler) {

        CheckServersTask task = new CheckServersTask(handler);

        if( Connection.isInternetConnected(context)) {

            // From Honeycomb on, executeOnExecutor places the task on the shared thread pool
            // instead of running it with the plain execute path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        } else {

            // With no connection the handler is called at once, on the caller's thread, without
            // starting a task.
            handler.onCheckedServers(null);
        }
    }

    /**
     * The Class CheckServersTask.
     */
    private class CheckServersTask extends AsyncTask<String, Integer, Server> {

        /** The handler. */
        ServerHandler handler;

        /**
         * Instantiates a new check servers task.
         *
         * @param handler the handler
         */
        public CheckServersTask(ServerHandler handler) {
            this.handler = handler;
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Server server) {
            // Runs on the main thread; server is null when no probe succeeded.
            handler.onCheckedServers(server);
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
         */
        @Override
        protected Server doInBackground(String... params) {

            if (mServers.size() == 0) {
                Log.d("DEBUG", "NO SERVER TO CHECK...");
                return null;
            }

            // The queue is copied into a list and then reversed, so the last-added server is tried
            // first: after adding A then B, B is probed before A.
            ArrayList<Server> servers = new ArrayList<>(mServers);
            Collections.reverse(servers);

            for (Server server : servers) {
                String uri = server.getUri();
                if( uri != null ) {
                    if( !uri.substring(uri.length()-1).equals("/") ) {
                        uri += "/";
                    }
                }
                server.setUri(uri);

                Log.e("DEBUG", "check server : " + uri);

                try {
                    URL url = new URL(server.getUri() + "test");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(CHECK_SERVER_TIMEOUT_MS);
                    urlConnection.setReadTimeout(CHECK_SERVER_TIMEOUT_MS);
                    // Getting the input stream throws an IOException for error HTTP statuses,
                    // which sends the loop on to the next server. The body is read but never
                    // inspected.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    reader.close();
                    Log.e("DEBUG", "URL " + url + " is valid");
                    // Set only on success, so a run where every probe fails leaves the previously
                    // checked server in place.
                    mServer = server;
                    return server;
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }
    }

    /**
     * Gets the checked server.
     *
     * @return the checked server
     */
    public Server getCheckedServer() {
        // Holds the last server that passed a check, or null if no check has succeeded yet.
        return mServer;
    }
}
