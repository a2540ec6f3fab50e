/*
 * Downloads the assets on a shared stack one at a time in the background, writing each source to
 * the assets folder and unpacking zip sources into the zips folder. doInBackground keeps working
 * on the top of the stack. downloadAsset fetches every source of that asset through
 * downloadSource, saves each completed source through the data persistence, and pops the asset
 * only when all of them succeeded. Progress, completion and failures go to the handler. Pause and
 * cancel requests from other threads go through the shared ThreadControl and the cancel flag,
 * which the worker checks between sources and after each chunk.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.R;
import com.aldenor.orpheodroidcontroller.download.tourml.ThreadControl;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidutils.Connection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Generic class that run a download task of various assets.
 * It is running in background of the application due to the type of extension
 * The behavior of this task can be changed from the handler that it calls
 * on some relevant callbacks. It receives pause and cancel requests from other components of the app
 * It saves each downloaded source through the data persistence
 */

public class DownloadAssetsTask extends AsyncTask<String, Integer, Object> {

    private final static String TAG = "DEBUG";
    /**
     * Minimum gap in milliseconds between two onDownloadingAsset calls.
     */
    private final static int TIME_BETWEEN_PROGRESS_DISPLAY_BY_UI = 1000;

    private final WeakReference<Context> applicationContext;
    /**
     * Shared with the caller through getStack; the worker only peeks at the top and removes an
     * asset once it is fully handled, so an unfinished asset stays on top.
     */
    Stack<DownloadAsset> stack;
    private ThreadControl tControl;
    private DownloadAssetHandler handler;
    /**
     * Holds the last IOException from downloadSource; it is reported only once the task finishes,
     * in onPostExecute.
     */
    private Exception error;
    private String taskId;
    private boolean pause = false;
    /**
     * Set by the worker on failure or cancellation and by cancelDownload; it ends the loop in
     * doInBackground.
     */
    private boolean cancel = false;
    private long lastTimeUIRefreshed = System.currentTimeMillis();
    /**
     * Makes the no-connection failure be reported once per run rather than every five seconds
     * while offline.
     */
    private boolean internetConnectionProblemAnnouncedOnce = false;
    private String destinationAssetsPath;
    private String destinationZipsPath;
    /**
     * Size in bytes of each chunk read in downloadSource.
     */
    private int buf = 1024;
    private IDataPersistence dataPersistence;
    /**
     * Kept as fields so the finally block in downloadSource can close whichever streams were
     * opened.
     */
    InputStream input = null;
    OutputStream output = null;

    
    public DownloadAssetsTask(Context context,
                              String destinationAssetsPath,
                              String destinationZipsPath,
                              Stack<DownloadAsset> stack,
                              IDataPersistence dataPersistence,
                              DownloadAssetHandler handler,
                              String idTask) {
        this.applicationContext = new WeakReference<>(context.getApplicationContext());
        this.stack = stack;
        this.tControl = new ThreadControl();
        this.dataPersistence = dataPersistence;
        this.handler = handler;
        this.destinationAssetsPath = destinationAssetsPath;
        this.destinationZipsPath = destinationZipsPath;
        this.taskId = idTask;
    }

    public Stack<DownloadAsset> getStack() {
        return this.stack;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The folders are created here, before doInBackground runs, so the FileOutputStream and
        // unzip calls find their parent folders.
        File folder = new File(this.destinationAssetsPath + "/");
        if (!folder.exists())
            folder.mkdirs();
        File zipsFolder = new File(this.destinationZipsPath + "/");
        if (!zipsFolder.exists())
            zipsFolder.mkdirs();

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }


    @Override
    protected Object doInBackground(String... sUrl) {
        // Reset for each run, so a new run reports a missing connection again.
        internetConnectionProblemAnnouncedOnce = false;
        long T1 = System.currentTimeMillis();
        while (!stack.isEmpty() && !cancel) {
            // Peek, not pop: downloadAsset removes the item itself on success; after a failed
            // connection check it returns with the item still on top, so the next pass retries it.
            DownloadAsset item = stack.peek();
            try {
                long T2 = System.currentTimeMillis();
                downloadAsset(applicationContext.get(), item);
                long T3 = System.currentTimeMillis();
                long time = T3 - T2;
                Log.e(TAG,"Time to DL one asset : " + time + "@ ms");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // onPostExecute ignores this return value; only the stored error decides whether a failure
        // is reported.
        if (cancel)
            return false;

        long T2 = System.currentTimeMillis();
        long T = T2 - T1;
        Log.e(TAG,"Time to DL all assets : " + T + "@ ms");
        return null;
    }

    private void downloadAsset(Context context, DownloadAsset downloadAsset) throws InterruptedException {

        // An asset without sources counts as downloaded at once.
        if (downloadAsset.getAsset().getSourceList() == null) {
            handler.onDownloadedAsset(downloadAsset);
            stack.remove(downloadAsset);
            return;
        }

        if (tControl.isCancelled()) {
            cancel = true;
            return;
        }

        // While offline the worker sleeps five seconds and returns without removing the asset, so
        // doInBackground loops on it until the connection returns or the task is cancelled.
        if (!Connection.isInternetConnected(context)) {
            try {
                if (!internetConnectionProblemAnnouncedOnce) {
                    handler.onFailureDownloadTask(taskId,
                            new Throwable(TranslationManager.getInstance()
                                    .getTranslationForDefaultLocale(context,
                                            "loading_internet_problem")));
                    internetConnectionProblemAnnouncedOnce = true;
                }
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }


        boolean assetSuccessfullyDownloaded = true;
        for (Source s : downloadAsset.getAsset().getSourceList()) {

            if (tControl.isCancelled()) {
                cancel = true;
                return;
            }

            // Checked before each source as well as after each chunk, so a pause also takes effect
            // between sources.
            tControl.waitIfPaused();
            String surl = s.getUri();
            // The file name is the last URI segment: for a URI ending in /media/intro.mp3 the id
            // is intro.mp3, and the file goes to destinationAssetsPath/intro.mp3.
            String downloadId = surl.substring(surl.lastIndexOf('/') + 1, surl.length());
            SourceDB sourceToSave = new SourceDB(surl, downloadId,
                    this.destinationAssetsPath + "/" + downloadId,
                    s.getFilesize());

            // A failed source does not stop the remaining sources of this asset, but it keeps the
            // asset from being reported and removed.
            boolean sourceSuccessfullDownload = downloadSource(s, downloadId, downloadAsset);
            if (!sourceSuccessfullDownload) {
                assetSuccessfullyDownloaded = false;
            } else {
                // TODO save source or not at each source or one time per task ?
                dataPersistence.saveSource(sourceToSave, null);
            }
        }


        // Setting cancel here ends the whole task, not just this asset, and leaves the asset on
        // top of the stack.
        if (!assetSuccessfullyDownloaded || tControl.isCancelled()) {
            cancel = true;
        } else {
            handler.onDownloadedAsset(downloadAsset);
            stack.remove(downloadAsset);
        }

    }
    
    @Override
    protected void onPostExecute(Object success) {
        super.onPostExecute(success);
        // Only an IOException from downloadSource reaches this point; cancellation and
        // interruption leave error null.
        if (error != null) {
            this.handler.onFailureDownloadTask(taskId, error);
        }
    }


    public boolean downloadSource(Source s, String downloadId, DownloadAsset downloadAsset) {

        long total = 0;
        long totalFileSize = s.getFilesize();
        byte data[] = new byte[buf];
        String fullPath = this.destinationAssetsPath + "/" + downloadId;

        // Perform server URIs checking
        String sourceURI = s.getUri();
        // When a server has been checked, the first known server URI that changes the source URI
        // on replacement is swapped for the checked server's URI, and the loop stops there; if
        // none matches, the URI is used unchanged.
        if(ServerManager.getInstance().getCheckedServer()!=null && sourceURI!= null) {

            String[] serverURIs = this.dataPersistence.getServerURIs();

            for (String serverURI : serverURIs) {

                // TODO Extremelly slow, use a map instead
                String newSourceURI =
                        sourceURI.replace(serverURI,
                                ServerManager.getInstance().getCheckedServer().getUri());

                if (!newSourceURI.equals(sourceURI)) {
                    sourceURI = newSourceURI;
                    break;
                }
            }
        }

        downloadAsset.setDlState(DLState.DOWNLOADING);
        Log.e("DEBUG", "source uri = " + sourceURI + " PRIORITY = " + downloadAsset.getPriority());

        boolean zipFile = false;

        // A format containing "zip" anywhere marks a pack to extract after the download.
        if (s.getFormat().contains("zip")) {
            zipFile = true;
        }

        boolean success = true;

        try {

            URL url = new URL(sourceURI);
            // The connection object is created on both paths but is read from only on the else
            // branch.
            HttpURLConnection urlConnection
                    = (HttpURLConnection) url.openConnection();

            // A boolean resource selects the Apache HttpClient path, with 20-second connect and
            // socket timeouts, instead of HttpURLConnection.
            if (applicationContext.get().getResources().getBoolean(R.bool.download_manager_use_old)) {
                BasicHttpParams httpParams = new BasicHttpParams();
                int connectionTimeout = 20000;
                HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
                HttpConnectionParams.setSoTimeout(httpParams, connectionTimeout);
                HttpClient client = new DefaultHttpClient(httpParams);
                HttpGet request = new HttpGet(sourceURI);

                HttpResponse response = client.execute(request);

                HttpEntity entity = response.getEntity();
                // As with getInputStream below, a status other than 200 or no body fails the
                // source.
                if (entity == null || response.getStatusLine().getStatusCode() != 200) {
                    throw new IOException(sourceURI + " : " + response.getStatusLine());
                }
                input = new BufferedInputStream(entity.getContent());
                output = new FileOutputStream(fullPath);
            } else {
                input = new BufferedInputStream(urlConnection.getInputStream());
                output = new FileOutputStream(fullPath);
            }

            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);

                total += count;
                // Percent of the declared size: 512 of 2048 bytes gives 25. With a declared size
                // of 0, the float division gives infinity and the cast yields Integer.MAX_VALUE.
                downloadAsset.setProgress((int) ((total / (float) totalFileSize) * 100));
                downloadAsset.setDownloadedBytes(total);
                long newTime = System.currentTimeMillis();
                // lastTimeUIRefreshed spans all sources and assets, so the handler gets at most
                // one progress update per second for the whole task.
                if (newTime >= lastTimeUIRefreshed + TIME_BETWEEN_PROGRESS_DISPLAY_BY_UI) {
                    this.handler.onDownloadingAsset(downloadAsset);
                    lastTimeUIRefreshed = newTime;
                }

                this.tControl.waitIfPaused();
                // A cancel mid-stream leaves the state PAUSED and the partly written file on disk,
                // and the finally block still closes both streams.
                if (this.tControl.isCancelled()) {
                    downloadAsset.setDlState(DLState.PAUSED);
                    this.cancel = true;
                    return false;
                }
            }

            urlConnection.disconnect();

        } catch (IOException e) {
            e.printStackTrace();
            // Only an IOException is stored for onPostExecute; an interruption fails the source
            // without a report.
            this.error = e;
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
        }

        boolean unzipSuccess = true;
        if (zipFile) {
            // Each pack gets its own folder, named after the download id, under the zips folder;
            // the zip file itself stays in the assets folder.
            unzipSuccess = unzipPack(this.destinationZipsPath + "/" + downloadId + "/", fullPath);
            Log.d(TAG, "Extract success = " + unzipSuccess);
        }

        // cancel may be set by cancelDownload on another thread during the unzip, and the source
        // then still counts as failed.
        if (this.cancel || !unzipSuccess) {
            return false;
        }
        return success;
    }

    private void skipBytesAlreadyDownloaded(int total_before, BufferedInputStream input) {
        if (total_before > 0) {
            long next = 0;
            while (true) {
                next += this.buf;
                if (next >= total_before) {
                    int shortfall = (int) (next - total_before);
                    this.skipBytes(this.buf - shortfall, input);
                    break;
                }
                this.skipBytes(this.buf, input);
            }
        }
    }

    private void skipBytes(long n, BufferedInputStream in) {
        try {
            long l = in.skip(n);
            if (l != n) {
                this.skipBytes(n - l, in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Extracts zipFile into dstFolder and returns false on any IOException; entries already
     * written stay on disk.
     */
    private boolean unzipPack(String dstFolder, String zipFile) {
        Log.d(TAG, "In function unzipPack");
        boolean success = true;
        InputStream is;
        ZipInputStream zis;
        File f = new File(dstFolder);
        // mkdir creates only the last folder level and relies on the zips folder made in
        // onPreExecute.
        f.mkdir();
        try {
            String filename;
            String dstCanonical = f.getCanonicalPath();
            is = new FileInputStream(zipFile);
            byte[] buf = new byte[16384];
            int n;

            zis = new ZipInputStream(is);
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                if (!ze.isDirectory()) {
                    filename = ze.getName();
                    String name = new File(dstFolder + filename).getCanonicalPath();
                    // Skip entries that would be written outside the destination folder
                    if (!name.startsWith(dstCanonical + File.separator)) {
                        continue;
                    }
                    // Splits the canonical path at its last '/' into folder and file name, so
                    // missing folders are created before the file is written.
                    String filename2 = name.substring(name.lastIndexOf("/") + 1);
                    String destPath = name.substring(0, name.lastIndexOf("/"));

                    new File(destPath).mkdirs();

                    File carchivo = new File(destPath, filename2);
                    carchivo.createNewFile();

                    FileOutputStream fos = new FileOutputStream(carchivo);

                    Log.e("DEBUG", "Unzipping: " + carchivo.getCanonicalPath());

                    while ((n = zis.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                    }
                    fos.close();
                } else {
                    // Directory entries get a single mkdir; file entries create their own folders
                    // with mkdirs above either way.
                    f = new File(dstFolder + ze.getName());
                    f.mkdir();
                }
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Notifies the handler immediately, before the worker has actually stopped; the worker stops
     * at its next cancellation check.
     */
    public void cancelDownload() {
        tControl.cancel();
        this.cancel = true;
        handler.onCancelDownloadTask(taskId);
    }

    public boolean isPause() {
        return pause;
    }

    /**
     * Sets the flag read by isPause and forwards to tControl; the worker takes the pause into
     * account only through its waitIfPaused calls.
     */
    public void pause() {
        pause = true;
        this.tControl.pause();
    }

    /**
     * Unlike cancelDownload, this neither sets the cancel flag nor notifies the handler; the
     * worker notices only through tControl.isCancelled.
     */
    public void stop() {
        tControl.cancel();
    }

    public void resume() {
        pause = false;
        this.tControl.resume();
    }
}
