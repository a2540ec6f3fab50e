/*
 * Tests the asset download of a parsed tour. setUp downloads the demo-en tour through
 * TourMLDownload, so the tests work on a real tour and its asset list. Most tests go through the
 * DownloadManager singleton, whose download process ("Complete" or "Progressive") is shared state
 * set before use. Others build a DownloadAssetsTask directly to download one source, or a
 * ProgressiveDownloadProcess to size a tour. A Recorder collects the asset, progress, completion
 * and failure callbacks, and waits go through Loopers.waitFor, with 30 s where the whole tour must
 * download.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.tourml.TourMLDownload;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** F2: assets of a parsed tour downloaded from the stand-in server by the DownloadManager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadManagerTest {

    /**
     * Serves the tour, its media and the map's zip to every test of the class.
     */
    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    private Context context;
    private DataFilesPersistence persistence;
    /**
     * The demo-en tour, downloaded afresh in setUp before each test.
     */
    private Tour tour;

    /** Records what the DownloadManager reports. */
    private static class Recorder extends DownloadAssetHandler {
        /**
         * A copy-on-write list and atomics let callbacks made on another thread be read by the
         * test without locks.
         */
        final List<DownloadAsset> downloaded = new CopyOnWriteArrayList<>();
        final AtomicInteger progressCalls = new AtomicInteger();
        /**
         * Starts at 0.0, so the later check that bytes were reported fails if no progress call
         * came.
         */
        final AtomicReference<Double> lastBytes = new AtomicReference<>(0.0);
        final AtomicBoolean all = new AtomicBoolean();
        final AtomicReference<Throwable> failure = new AtomicReference<>();

        @Override
        public void onDownloadedAsset(DownloadAsset downloadAsset) {
            downloaded.add(downloadAsset);
        }

        @Override
        public void onDownloadingAllAssets(int progress, double downloadedBytes, double totalBytes) {
            progressCalls.incrementAndGet();
            lastBytes.set(downloadedBytes);
        }

        @Override
        public void onDownloadedAllAssets() {
            all.set(true);
        }

        @Override
        public void onFailureDownloadTask(String taskId, Throwable error) {
            failure.set(error);
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        persistence = new DataFilesPersistence(context);
        persistence.saveServerURIs(new String[]{SERVER.base()});
        final AtomicReference<Tour> downloaded = new AtomicReference<>();
        new TourMLDownload().downloadTour(context, SERVER.base() + "tours/demo-en", persistence, new DownloadHandler() {
            @Override
            public void onDownloadedTour(Tour t) {
                downloaded.set(t);
            }
        });
        Loopers.waitFor("tour", () -> downloaded.get() != null);
        tour = downloaded.get();
    }

    @Test
    public void tourAssetsAreDownloadedSavedAndUnzipped() {
        // The process is DownloadManager state shared by the tests; with Complete, every asset of
        // the tour is expected to arrive.
        DownloadManager.getInstance().setDownloadProcess("Complete");
        Recorder recorder = new Recorder();
        DownloadManager.getInstance().downloadTourAssets(context, tour, persistence, recorder);
        Loopers.waitFor("all assets", 30000, recorder.all::get);

        // One onDownloadedAsset call per asset of the tour, and every asset's sources saved.
        assertEquals(tour.getAssetList().size(), recorder.downloaded.size());
        for (Asset asset : tour.getAssetList()) {
            assertTrue(asset.getId(), persistence.areSourcesSaved(asset));
        }
        // the map's zip (its URI has no .zip) is unpacked beside the downloaded file
        Asset map = TourMLManager.getInstance().getAsset(tour, "map-1");
        final AtomicReference<SourceDB> source = new AtomicReference<>();
        // The saved source is looked up by its URI and used on the next line, so this handler must
        // run before the call returns.
        persistence.getSourceByUri(map.getSourceList().get(0).getUri(), new PersistenceHandler() {
            @Override
            public void onSuccessLoadSource(SourceDB sourceDB) {
                source.set(sourceDB);
            }
        });
        File local = new File(source.get().getFilePath());
        // The file on disk must have the size the tour declares for the source.
        assertEquals(map.getSourceList().get(0).getFilesize(), local.length());
        // The unzip folder is the saved path with "assets" turned into "zips" and ".zip" removed:
        // for example .../assets/map1.zip gives .../zips/map1/.
        String unzipped = source.get().getFilePath().replace("assets", "zips").replace(".zip", "") + "/";
        assertTrue(new File(unzipped + "ImageProperties.xml").exists());
        assertTrue(new File(unzipped + "1-0-0.jpg").exists());

        // a second download finds everything saved and reports it at once
        Recorder again = new Recorder();
        // Checked with no wait: when every source is already saved, each asset and the completion
        // must be reported before downloadTourAssets returns.
        DownloadManager.getInstance().downloadTourAssets(context, tour, persistence, again);
        assertTrue(again.all.get());
        assertEquals(tour.getAssetList().size(), again.downloaded.size());
    }

    @Test
    public void highestPriorityIsDownloadedFirst() {
        // Progressive stop assets get their priority from their format: audio before images
        DownloadManager.getInstance().setDownloadProcess("Progressive");
        Recorder recorder = new Recorder();
        DownloadManager.getInstance().downloadStopAssets(context, tour,
                TourMLManager.getInstance().getStopById(tour, "poi-audio"), persistence, recorder);
        Loopers.waitFor("stop assets", recorder.all::get);

        // The poi-audio stop must give at least three assets, the first an audio one, and each
        // later asset's priority ordinal is no greater than the one before.
        assertTrue(recorder.downloaded.size() >= 3);
        assertEquals(AssetPriority.AUDIO, recorder.downloaded.get(0).getPriority());
        for (int i = 1; i < recorder.downloaded.size(); i++) {
            assertTrue(recorder.downloaded.get(i - 1).getPriority().ordinal()
                    >= recorder.downloaded.get(i).getPriority().ordinal());
        }
        // Reset to Complete because the process outlives this test in the singleton.
        DownloadManager.getInstance().setDownloadProcess("Complete");
    }

    @Test
    public void pausedDownloadWaitsUntilResumed() {
        DownloadManager.getInstance().setDownloadProcess("Complete");
        Recorder recorder = new Recorder();
        DownloadManager.getInstance().downloadTourAssets(context, tour, persistence, recorder);
        // The task is fetched from the manager and paused before any looper time runs.
        DownloadAssetsTask task = DownloadManager.getInstance().getDownloadAssetsTask();
        task.pause();
        Loopers.runFor(300);
        // Assets finishing around the pause may still report during the first 300 ms; the count
        // taken after that must then stay still for 700 ms more.
        int whilePaused = recorder.downloaded.size();
        Loopers.runFor(700);
        assertEquals(whilePaused, recorder.downloaded.size());
        assertFalse(recorder.all.get());
        assertTrue(task.isPause());

        // After resume, every asset must still arrive, none lost to the pause.
        task.resume();
        Loopers.waitFor("all assets after resume", 30000, recorder.all::get);
        assertEquals(tour.getAssetList().size(), recorder.downloaded.size());
        // progress is reported at most once a second: the pause let that second pass
        assertTrue(recorder.progressCalls.get() > 0);
        assertTrue(recorder.lastBytes.get() > 0);
    }

    @Test
    public void aZipIsUnpackedFromWhereItWasSavedWhateverTheFoldersEndWith() {
        Asset map = TourMLManager.getInstance().getAsset(tour, "map-1");
        File dir = new File(context.getCacheDir(), "dl");
        // Built directly with its own assets and zips folders under the cache dir, an empty stack
        // and task id "t"; onPreExecute is called by hand before downloadSource runs on the test
        // thread.
        DownloadAssetsTask task = new DownloadAssetsTask(context, dir + "/assets", dir + "/zips", new Stack<>(), persistence, new Recorder(), "t");
        task.onPreExecute();
        // Saved under the name map1, the zip must be unpacked into zips/map1 under the zips folder
        // given to the task.
        assertTrue(task.downloadSource(map.getSourceList().get(0), "map1", new DownloadAsset(map, null, "t")));
        assertTrue(new File(dir, "zips/map1/ImageProperties.xml").exists());
    }

    @Test
    public void theOldClientFailsAMissingFile() {
        final Resources res = context.getResources();
        // Its resources answer true for download_manager_use_old and leave every other boolean to
        // the app's own values, so the task takes the old download path.
        Context oldClient = new ContextWrapper(context) {
            @Override
            public Context getApplicationContext() {
                // Returning itself keeps code that asks for the application context on the
                // overridden resources.
                return this;
            }

            @Override
            public Resources getResources() {
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return id == com.aldenor.orpheodroidcontroller.R.bool.download_manager_use_old || super.getBoolean(id);
                    }
                };
            }
        };
        // An asset whose single source points at a file the server does not have.
        Asset missing = new Gson().fromJson("{'id':'missing','type':'image','sourceList':[{'uri':'"
                + SERVER.base() + "media/nothing-here.png','format':'image/png','filesize':10}]}", Asset.class);
        File dir = new File(context.getCacheDir(), "dl");
        DownloadAssetsTask task = new DownloadAssetsTask(oldClient, dir + "/assets", dir + "/zips", new Stack<>(), persistence, new Recorder(), "t");
        task.onPreExecute();
        // On the old path, the missing file must make downloadSource return false.
        assertFalse(task.downloadSource(missing.getSourceList().get(0), "nothing-here.png", new DownloadAsset(missing, null, "t")));
    }

    @Test
    public void progressiveCountsARequiredAssetOnce() {
        // c is reached from the root through a and through b
        Tour graph = new Gson().fromJson("{'tourMetaData':{'rootStopRef':{'id':'root'}},'stopList':[{'id':'root'},{'id':'a'},{'id':'b'},"
                + "{'id':'c','assetRefList':[{'id':'img'}]}],'connectionList':[{'srcId':'root','destId':'a'},{'srcId':'root','destId':'b'},"
                + "{'srcId':'a','destId':'c'},{'srcId':'b','destId':'c'}]}", Tour.class);
        Asset img = new Gson().fromJson("{'id':'img','type':'image','sourceList':[{'uri':'x/img.png','format':'image/png','filesize':10}]}", Asset.class);
        List<DownloadAsset> assets = new ArrayList<>();
        assets.add(new DownloadAsset(img, null, "t"));
        // The asset of c is met through both a and b, yet it must count once: one required asset
        // and 10 bytes, not two and 20.
        InfoDownload info = new ProgressiveDownloadProcess(new Stack<>()).sortTourAssets(assets, graph);
        assertEquals(1, info.getNbRequiredAssetsToDownload());
        assertEquals(10, info.getTotalSizeToDownload());
    }

    @Test
    public void missingFileFailsTheTask() {
        Asset missing = new Gson().fromJson("{'id':'missing','type':'image','sourceList':[{'uri':'"
                + SERVER.base() + "media/nothing-here.png','format':'image/png','filesize':10}]}", Asset.class);
        Recorder recorder = new Recorder();
        // For a single asset with a missing source, the task must report onFailureDownloadTask,
        // never report completion, and leave the source unsaved.
        DownloadManager.getInstance().downloadAsset(context, missing, persistence, recorder);
        Loopers.waitFor("failure", () -> recorder.failure.get() != null);
        assertFalse(recorder.all.get());
        assertFalse(persistence.isSourceSaved(missing.getSourceList().get(0).getUri()));
        assertNotNull(recorder.failure.get());
    }
}
