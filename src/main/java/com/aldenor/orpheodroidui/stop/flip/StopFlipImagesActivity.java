/*
 * Shows a stop's images one at a time. onCreate takes the image list and the restored index, draws
 * the current entry, then starts the stop's asset downloads. Each downloaded image asset is
 * decoded from its first source and stored on the matching Images on the UI thread, which then
 * redraws. A tap advances cyclically, and onDestroy recycles the bitmaps.
 */
package com.aldenor.orpheodroidui.stop.flip;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidutils.slideshow.Image;

import java.util.ArrayList;
import java.util.List;

/**
 * Flip images stop ("poi flip images" / "poi flip image"): shows the stop's images (assets with
 * usage "image") one at a time with their caption; a tap on the image turns to the next one, and
 * after the last one back to the first.
 */
public class StopFlipImagesActivity extends StopActivity {

    /**
     * Passed to the download manager to find saved files, so it is created before downloadImages
     * runs.
     */
    private IDataPersistence dataPersistence;
    /**
     * Each Image's bitmap stays null until its file is decoded.
     */
    private List<Image> images = new ArrayList<>();
    private int currentImage = 0;

    private ImageView mImageView;
    private TextView mCaption;
    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stop_flip_images);

        mImageView = (ImageView) findViewById(R.id.stop_flip_images_image);
        mCaption = (TextView) findViewById(R.id.stop_flip_images_caption);
        mProgressBar = (ProgressBar) findViewById(R.id.stop_flip_images_progressbar);

        images = TourMLManager.getInstance().getImages(mTour, mStop);

        if (savedInstanceState != null && savedInstanceState.containsKey("CurrentImage")) {
            currentImage = savedInstanceState.getInt("CurrentImage");
        }
        // A restored index may exceed a changed list, for example 5 with 3 images, so it falls
        // back to 0; with no images it stays 0 and showCurrentImage handles the empty list.
        if (currentImage >= images.size()) {
            currentImage = 0;
        }

        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipToNextImage();
            }
        });

        // Drawn before the downloads start, so the caption and spinner appear at once.
        showCurrentImage();

        dataPersistence = new DataFilesPersistence(this);
        downloadImages();
    }

    /**
     * Turns to the next image, from the last back to the first.
     */
    private void flipToNextImage() {
        if (images.size() > 1) {
            // With 3 images, index 2 becomes (2 + 1) % 3 = 0; a single image is never redrawn.
            currentImage = (currentImage + 1) % images.size();
            showCurrentImage();
        }
    }

    /**
     * Shows the current image, or the spinner while its file is not loaded yet, and its caption
     * (description, or else title, legend and copyright).
     */
    private void showCurrentImage() {
        // Nothing can load here, so the spinner and caption are hidden.
        if (images.isEmpty()) {
            mProgressBar.setVisibility(View.GONE);
            mCaption.setVisibility(View.GONE);
            return;
        }

        Image image = images.get(currentImage);
        mImageView.setImageBitmap(image.bitmap);
        // The spinner stands in until downloadImages stores this image's bitmap.
        mProgressBar.setVisibility(image.bitmap == null ? View.VISIBLE : View.GONE);

        String text = "";
        if (image.description != null) {
            text = image.description;
        } else {
            if (image.title != null) {
                text = "<b>" + image.title + "</b>";
            }
            if (image.legend != null) {
                text = text + (text.length() > 0 ? "<br />" : "") + "<i>" + image.legend + "</i>";
            }
            if (image.copyright != null) {
                text = text + (text.length() > 0 ? "<br />" : "") + image.copyright;
            }
        }

        // With no field set, the caption view is hidden rather than shown empty.
        if (text.length() > 0) {
            mCaption.setVisibility(View.VISIBLE);
            mCaption.setText(Html.fromHtml(text));
        } else {
            mCaption.setVisibility(View.GONE);
        }
    }

    private void downloadImages() {
        DownloadManager.getInstance().downloadStopAssets(this, mTour, mStop, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onDownloadedAsset(final DownloadAsset downloadAsset) {
                // Assets without a reference, of another usage or without any source leave the
                // images unchanged.
                if (downloadAsset.getAssetRef() == null
                        || !downloadAsset.getAssetRef().getUsage().equals("image")
                        || downloadAsset.getAsset().getSourceList() == null
                        || downloadAsset.getAsset().getSourceList().isEmpty()) {
                    return;
                }

                // Only the first source is read.
                new AssetPresenter().getBitmapFromUri(StopFlipImagesActivity.this,
                        downloadAsset.getAsset().getSourceList().get(0).getUri(), new AssetPresenter.IBitmapHandler() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bmp) {
                        // A failed decode leaves the image on its spinner.
                        if (bmp == null) {
                            return;
                        }

                        // The images list and the views are changed only on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (Image image : images) {
                                    // Matched by asset id, so every Image with that id gets the
                                    // same bitmap.
                                    if (image.id.equals(downloadAsset.getAsset().getId())) {
                                        image.bitmap = bmp;
                                    }
                                }
                                showCurrentImage();
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putInt("CurrentImage", currentImage);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The view lets go of the bitmap before it is recycled, so it never draws freed pixels.
        mImageView.setImageBitmap(null);
        for (Image image : images) {
            if (image.bitmap != null) {
                image.bitmap.recycle();
                image.bitmap = null;
            }
        }
    }

    @Override
    public void finishActivity() {
        this.finish();
    }

    /**
     * This screen plays no media, so pause and resume have nothing to do.
     */
    @Override
    public void pause() { }

    @Override
    public void resume() { }
}
