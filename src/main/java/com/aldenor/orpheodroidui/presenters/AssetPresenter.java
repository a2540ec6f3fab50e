/*
 * Turns a tour asset into a stored source record or a decoded bitmap, and hands each result to a
 * callback interface instead of returning it. Each asset path first asks the shared
 * DownloadManager to fetch the asset with a new file-backed persistence. It then looks up the
 * first source's URI in that persistence, and bitmap requests decode the stored file path with
 * ImageFactory at the requested sub-sampling. Overloads without a subSampling argument pass 1.
 * Handlers are called only when the looked-up record is non-null, so a missing source produces no
 * callback at all.
 */
package com.aldenor.orpheodroidui.presenters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.util.List;

public class AssetPresenter {

    /**
     * Receives the stored record once the downloaded asset's first source has been found in
     * persistence.
     */
    public interface ISourceHandler {
        void onSourceLoaded(SourceDB sourceDB);
    }

    public interface IBitmapHandler {
        void onBitmapLoaded(Bitmap bitmap);
    }

    public interface IBitmapsHandler {
        void onBitmapsLoaded(List<Bitmap> listBitmap);
    }

    public void getSourceFromAsset(final Context context, Asset asset, final ISourceHandler handler) {
        final IDataPersistence dataPersistence = new DataFilesPersistence(context);
        DownloadManager.getInstance().downloadAsset(context, asset, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onDownloadedAsset(DownloadAsset downloadedAsset) {

                // Only the first source is used; get(0) throws if the downloaded asset's source
                // list is empty.
                Source source = downloadedAsset.getAsset().getSourceList().get(0);
                // A null source or URI ends the chain here, and the handler is never called.
                if (source != null && source.getUri() != null) {
                    dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB sourceDB) {
                            if (sourceDB != null) handler.onSourceLoaded(sourceDB);
                        }
                    });
                }
            }
        });
    }

    public void getBitmapFromAsset(final Context context, Asset asset, IBitmapHandler handler) {
        getBitmapFromAsset(context, asset, 1, handler);
    }

    /**
     * Same download step as getSourceFromAsset, but the URI goes to getBitmapFromUri, which
     * repeats the lookup with its own persistence instance.
     */
    public void getBitmapFromAsset(final Context context, Asset asset, final int subSampling, final IBitmapHandler handler) {
        final IDataPersistence dataPersistence = new DataFilesPersistence(context);
        DownloadManager.getInstance().downloadAsset(context, asset, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onDownloadedAsset(DownloadAsset downloadedAsset) {
                Source source = downloadedAsset.getAsset().getSourceList().get(0);
                if (source != null && source.getUri() != null) {
                    getBitmapFromUri(context, source.getUri(), subSampling, handler);

                }
            }


        });

    }

    public void getBitmapFromUri(final Context context, final String uri, IBitmapHandler handler) {
        getBitmapFromUri(context, uri, 1, handler);
    }

    /**
     * Looks up the stored source by URI and decodes its file, passing subSampling straight to
     * ImageFactory.
     */
    public void getBitmapFromUri(final Context context, final String uri, final int subSampling, final IBitmapHandler handler) {

        IDataPersistence dataPersistence = new DataFilesPersistence(context);
        dataPersistence.getSourceByUri(uri, new PersistenceHandler() {

            @Override
            public void onSuccessLoadSource(SourceDB srcdb) {

                if (srcdb != null) {
                    Log.d("DEBUG", "On Succeed Load Source : " + srcdb.getFilePath());
                    // The handler gets whatever ImageFactory returns for that path.
                    handler.onBitmapLoaded( ImageFactory.createBitmapFromFilePath(context, srcdb.getFilePath(), subSampling) );
                }

            }
        });
    }

}
