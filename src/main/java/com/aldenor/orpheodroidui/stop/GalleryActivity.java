/*
 * Base for stop screens that show images with a sliding-up description panel. updateDescription
 * takes the index of an entry in images and builds HTML text from that entry's fields. It sets the
 * text on the panel's TextView and, once layout has run, sizes the panel from the measured line
 * count. Pause and resume broadcasts do nothing here; the finish broadcast closes the screen.
 */
package com.aldenor.orpheodroidui.stop;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aldenor.orpheodroidutils.slideshow.Image;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends StopActivity {

    /**
     * Lines shown while the panel is collapsed; a description of at most this many lines gets a
     * fixed panel that cannot be dragged.
     */
    private static final int NB_LINES_DESCRIPTION_COLLAPSED = 3;

    protected SlidingUpPanelLayout slidingUpPanelLayout;
    protected RelativeLayout slidingContent;
    protected ImageView slidingContentImage;
    protected ScrollView slidingContentScrollView;
    protected TextView slidingContentDescription;

    // Array of images references and their associated gallery descriptions
    protected List<Image> images = new ArrayList<>();


    public GalleryActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void updateDescription(final int position) {

        try {

            String description = "";
            if(images.get(position).description != null) {
                description += images.get(position).description;
            } else {
                if(images.get(position).title!=null){
                    description += "<b>"+images.get(position).title+"</b>";
                }

                if(images.get(position).legend!=null){
                    if(images.get(position).title!=null){
                        description += "<br />";
                    }
                    description += images.get(position).legend;
                }

                if(images.get(position).copyright!=null){
                    if(images.get(position).title!=null ||
                            images.get(position).legend!=null){
                        description += "<br />";
                    }
                    description += "<i>"+images.get(position).copyright+"</i>";
                }
            }

            if(!description.isEmpty()) {
                // The new text is set first, so this counts its own lines and not those of the
                // text shown before.
                slidingContentDescription.setText(Html.fromHtml(description));
                final int lineCount =
                        slidingContentDescription.getLineCount();

                // Short text loses its paragraph tags, so Html.fromHtml adds no paragraph breaks
                // to it; lineCount keeps the value measured with the tags.
                if(lineCount<=NB_LINES_DESCRIPTION_COLLAPSED){
                    // Strip paragraph tags from short descriptions
                    description = description.replace("<p>", "");
                    description = description.replace("</p>", "");
                }

                slidingContent.setVisibility(View.VISIBLE);
                slidingContentDescription
                        .setText(Html.fromHtml(description));

                // Adjust the panel once the description has been laid out
                slidingContentDescription.post(new Runnable() {
                    @Override
                    public void run() {
                        if(lineCount<=NB_LINES_DESCRIPTION_COLLAPSED){
                            slidingContentImage
                                    .setVisibility(View.GONE);
                            // The whole short text fits, so the panel is exactly the text's height
                            // and touch is turned off so the panel cannot be dragged open.
                            slidingUpPanelLayout
                                    .setPanelHeight(slidingContentDescription
                                            .getHeight());
                            slidingUpPanelLayout.setTouchEnabled(false);
                        } else {
                            slidingUpPanelLayout.setTouchEnabled(true);
                            slidingContentImage
                                    .setVisibility(View.VISIBLE);
                            // The collapsed height shows three text lines plus the image: with
                            // line height 40 and spacing extra 4, it is (40 + 4) * 3 + image
                            // height = 132 + image height.
                            slidingUpPanelLayout
                                    .setPanelHeight(
                                            (slidingContentDescription.getLineHeight() +
                                                    (int) slidingContentDescription
                                                            .getLineSpacingExtra()) *
                                            NB_LINES_DESCRIPTION_COLLAPSED +
                                            slidingContentImage.getHeight());
                        }

                        slidingUpPanelLayout.setPanelState(
                                SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                });
            } else {
                // With nothing to show, the panel height drops to zero; the visibility of
                // slidingContent is left unchanged.
                slidingUpPanelLayout.setPanelHeight(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The finish broadcast handled in StopActivity closes the gallery.
     */
    @Override
    public void finishActivity() {
        finish();
    }

    /**
     * Pause and resume broadcasts have no effect on a gallery.
     */
    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

}
