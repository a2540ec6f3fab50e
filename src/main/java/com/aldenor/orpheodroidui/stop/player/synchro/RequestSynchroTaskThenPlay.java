package com.aldenor.orpheodroidui.stop.player.synchro;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.stop.player.MediaController;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

/**
 * Remote synchro of an audio stop with a video played elsewhere (a screen in the room).
 * <p>
 * In the background it prepares the stop's audio_media file in its own MediaPlayer, asks the NTP
 * server (audio_synchro_ntp_server, "host" or "host:port", port 123 by default) for the time with
 * one SNTP request over UDP, then calls audio_synchro_url_start_video (HTTP GET), which starts the
 * remote video. The video start is taken as the NTP time halfway through that request. Back on
 * the UI thread the audio is moved forward by the time elapsed since, started, and the
 * controller, disabled and hidden until then, is enabled, shown and updated.
 * <p>
 * stopProcessing() closes the sockets and releases the player; the task then plays nothing.
 */
public class RequestSynchroTaskThenPlay extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "RequestSynchroTask";

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_TIMEOUT_MS = 5000;
    private static final int HTTP_TIMEOUT_MS = 10000;
    /**
     * Seconds from 1900-01-01 (NTP era 0) to 1970-01-01.
     */
    private static final long NTP_TO_UNIX_SECONDS = 2208988800L;

    private final Activity activity;
    private final IDataPersistence dataPersistence;
    private final Tour tour;
    /**
     * Taken when the task is built, on the UI thread, while the audio stop is the current stop.
     */
    private final Stop stop;
    private final String ntpServer;
    private final String urlStartVideo;
    private final MediaController mediaController;

    private MediaPlayer mediaPlayer;
    private String audioFilePath;

    /**
     * Difference in ms between the NTP server clock and this device's clock; 0 when the server
     * did not answer.
     */
    private long clockOffset = 0;
    /**
     * NTP time in ms at which the remote video was started.
     */
    private long videoStartTime = 0;

    private volatile boolean stopped = false;
    private volatile DatagramSocket ntpSocket;
    private volatile HttpURLConnection startVideoConnection;

    /**
     * @param activity        the audio stop screen, used for the UI thread
     * @param dataPersistence where the downloaded audio file is looked up
     * @param tour            the tour of the stop
     * @param ntpServer       value of audio_synchro_ntp_server
     * @param urlStartVideo   value of audio_synchro_url_start_video
     * @param mediaPlayer     the player to use; a new one is created when null
     * @param mediaController the controller that gets the synchronised player
     */
    public RequestSynchroTaskThenPlay(Activity activity, IDataPersistence dataPersistence, Tour tour,
                                      String ntpServer, String urlStartVideo,
                                      MediaPlayer mediaPlayer, MediaController mediaController) {
        this.activity = activity;
        this.dataPersistence = dataPersistence;
        this.tour = tour;
        this.stop = TourMLManager.getInstance().getCurrentStop();
        this.ntpServer = ntpServer;
        this.urlStartVideo = urlStartVideo;
        this.mediaPlayer = mediaPlayer;
        this.mediaController = mediaController;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // 1. The audio is ready to play before the video starts, so the gap stays small.
        boolean audioReady = prepareAudio();

        // 2. Time from the NTP server
        if (!stopped) {
            try {
                clockOffset = requestNtpOffset();
                Log.d(TAG, "NTP offset " + clockOffset + " ms");
            } catch (IOException | IllegalArgumentException e) {
                // Without an answer (or with a bad "host:port") the device clock is used as it is.
                Log.e(TAG, "NTP request to " + ntpServer + " failed", e);
                clockOffset = 0;
            }
        }

        // 3. Start the remote video
        if (!stopped) {
            long requestTime = ntpNow();
            try {
                int code = requestStartVideo();
                Log.d(TAG, "Start video " + urlStartVideo + " answered " + code);
            } catch (IOException e) {
                Log.e(TAG, "Start video request to " + urlStartVideo + " failed", e);
            }
            videoStartTime = requestTime + (ntpNow() - requestTime) / 2;
        }

        return audioReady && !stopped;
    }

    @Override
    protected void onPostExecute(Boolean audioReady) {
        if (stopped || activity.isFinishing()) {
            return;
        }

        mediaController.getProgressBar().setVisibility(View.GONE);

        if (audioReady) {
            // 4. Play in sync: the audio goes forward by the time the video has been playing.
            long elapsed = ntpNow() - videoStartTime;
            if (elapsed > 0) {
                mediaPlayer.seekTo((int) elapsed);
            }
            mediaPlayer.start();
            Log.d(TAG, "Audio started at " + elapsed + " ms");

            mediaController.setMediaPlayer(new SynchroPlayerControl());
        }

        mediaController.getPlayButton().setVisibility(View.VISIBLE);
        mediaController.setEnabled(true);
        mediaController.show();
        mediaController.updateStates();
    }

    @Override
    protected void onCancelled(Boolean result) {
        releasePlayer();
    }

    /**
     * Ends the work of the task: a pending NTP or HTTP request is closed, the player is released
     * and nothing is played afterwards.
     */
    public void stopProcessing() {
        stopped = true;

        DatagramSocket socket = ntpSocket;
        if (socket != null) {
            socket.close();
        }

        HttpURLConnection connection = startVideoConnection;
        if (connection != null) {
            connection.disconnect();
        }

        releasePlayer();
    }

    /**
     * Finds the stop's audio_media file as the audio screen does (first source of the asset,
     * through the persistence) and prepares it.
     *
     * @return true when the player is prepared
     */
    private boolean prepareAudio() {
        Asset asset = TourMLManager.getInstance().getAsset(tour, stop, "audio_media");
        if (asset == null || asset.getSourceList() == null || asset.getSourceList().isEmpty()) {
            Log.e(TAG, "No audio_media asset for the stop");
            return false;
        }

        audioFilePath = null;
        // The persistence answers synchronously on the calling thread.
        dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
            @Override
            public void onSuccessLoadSource(SourceDB source) {
                if (source != null) {
                    audioFilePath = source.getFilePath();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                Log.e(TAG, "Audio source not found", error);
            }
        });

        if (audioFilePath == null) {
            return false;
        }

        MediaPlayer player;
        synchronized (this) {
            if (stopped) {
                return false;
            }
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            player = mediaPlayer;
        }

        // stopProcessing() may release the player meanwhile; its calls then throw and are caught.
        try {
            player.setScreenOnWhilePlaying(true);
            player.setDataSource(audioFilePath);
            player.prepare();
            return true;
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            Log.e(TAG, "Could not prepare audio file " + audioFilePath, e);
            return false;
        }
    }

    private synchronized void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Current time on the NTP server clock, in ms since 1970.
     */
    private long ntpNow() {
        return System.currentTimeMillis() + clockOffset;
    }

    /**
     * One SNTP (RFC 4330) client request.
     *
     * @return the offset in ms to add to the device clock to get the server clock
     */
    private long requestNtpOffset() throws IOException {
        String host = ntpServer.trim();
        int port = NTP_PORT;
        if (host.startsWith("[") && host.contains("]")) {
            // [IPv6]:port
            String rest = host.substring(host.indexOf(']') + 1);
            host = host.substring(1, host.indexOf(']'));
            if (rest.startsWith(":")) {
                port = Integer.parseInt(rest.substring(1));
            }
        } else if (host.indexOf(':') > 0 && host.indexOf(':') == host.lastIndexOf(':')) {
            port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
            host = host.substring(0, host.indexOf(':'));
        }

        DatagramSocket socket = new DatagramSocket();
        ntpSocket = socket;
        try {
            socket.setSoTimeout(NTP_TIMEOUT_MS);
            InetAddress address = InetAddress.getByName(host);

            byte[] buffer = new byte[NTP_PACKET_SIZE];
            // LI 0, version 3, mode 3 (client)
            buffer[0] = 0x1B;
            long requestTime = System.currentTimeMillis();
            writeTimestamp(buffer, 40, requestTime);

            socket.send(new DatagramPacket(buffer, buffer.length, address, port));

            DatagramPacket response = new DatagramPacket(new byte[NTP_PACKET_SIZE], NTP_PACKET_SIZE);
            socket.receive(response);
            long responseTime = System.currentTimeMillis();

            byte[] data = response.getData();
            int mode = data[0] & 0x07;
            long receiveTime = readTimestamp(data, 32);
            long transmitTime = readTimestamp(data, 40);
            if (response.getLength() < NTP_PACKET_SIZE || (mode != 4 && mode != 5) || readRaw(data, 40) == 0) {
                throw new IOException("Bad NTP answer from " + ntpServer);
            }

            return ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
        } finally {
            ntpSocket = null;
            socket.close();
        }
    }

    /**
     * Calls the start video URL with a GET and reads the whole answer.
     *
     * @return the HTTP status code
     */
    private int requestStartVideo() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlStartVideo).openConnection();
        startVideoConnection = connection;
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(HTTP_TIMEOUT_MS);
            connection.setReadTimeout(HTTP_TIMEOUT_MS);
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                byte[] buffer = new byte[1024];
                while (in.read(buffer) != -1) {
                    // the answer is not used
                }
                in.close();
            }
            return code;
        } finally {
            startVideoConnection = null;
            connection.disconnect();
        }
    }

    private static long readRaw(byte[] buffer, int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (buffer[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * Reads an NTP timestamp (seconds since 1900 and a 32 bit fraction) as ms since 1970.
     */
    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = readRaw(buffer, offset) >>> 32;
        long fraction = readRaw(buffer, offset) & 0xFFFFFFFFL;
        return (seconds - NTP_TO_UNIX_SECONDS) * 1000 + (fraction * 1000L) / 0x100000000L;
    }

    /**
     * Writes ms since 1970 as an NTP timestamp.
     */
    private static void writeTimestamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000 + NTP_TO_UNIX_SECONDS;
        long fraction = (time % 1000) * 0x100000000L / 1000;
        long value = (seconds << 32) | fraction;
        for (int i = 7; i >= 0; i--) {
            buffer[offset + i] = (byte) (value & 0xFF);
            value >>>= 8;
        }
    }

    /**
     * The controller's player while the synchronised audio plays.
     */
    private class SynchroPlayerControl implements MediaController.MediaPlayerControl {

        @Override
        public void start() {
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        }

        @Override
        public void pause() {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
        }

        @Override
        public int getDuration() {
            return mediaPlayer.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return mediaPlayer.getCurrentPosition();
        }

        @Override
        public void seekTo(int pos) {
            if (mediaPlayer != null && pos != -1) {
                mediaPlayer.seekTo(pos);
            }
        }

        @Override
        public boolean isPlaying() {
            return mediaPlayer != null && mediaPlayer.isPlaying();
        }

        @Override
        public int getBufferPercentage() {
            return 0;
        }

        @Override
        public boolean hasDescription() {
            // The description button is set up only for the local player.
            return false;
        }
    }
}
