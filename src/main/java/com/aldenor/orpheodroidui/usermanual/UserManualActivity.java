/*
 * Shows the user manual as an image slideshow with a caption for each slide. It loads the stored
 * application and collects the first source URI of each asset referenced with "image" usage by any
 * config. It also reads config properties that set background colors. Each URI is then resolved to
 * a file and decoded into a bitmap for the pager adapter, and a circle indicator is bound to the
 * pager. mImages is read right after getApplicationById returns, so the code needs that handler to
 * have run during the call.
 */
package com.aldenor.orpheodroidui.usermanual;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Config;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.slideshow.Image;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter;
import com.aldenor.orpheodroidutils.slideshow.ImageViewPager;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

/**
 * User manual
 */
public class UserManualActivity extends NavigationViewActivity {

    /**
     * Kept in a field so that the Runnable posted at the end can call it directly for page 0.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener;
    private ImageViewPager mViewPager;
    private CircleIndicator mIndicator;

    /**
     * URIs of the manual images in config order; only the load callback fills this list.
     */
    private List<Image> mImages;

    DataFilesPersistence dataPersistence;

    private TextView mTextView;
    private RelativeLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_manual);
        // The manual offers back navigation only, with no home button.
        mActionBar.displayHome(false);
        mActionBar.displayBack(true);
        mActionBar.setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "user_manual_title"));

        rootLayout = findViewById(R.id.user_manual_root_layout);
        mViewPager = findViewById(R.id.user_manual_viewpager);
        mIndicator = findViewById(R.id.user_manual_indicator);
        mTextView = findViewById(R.id.user_manual_textview);

        onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                try {
                    // The "" prefix makes str non-null, so equals below cannot throw; for example,
                    // position 2 looks up the key "user_manual_slide_2".
                    String str = "" + TranslationManager.getInstance().getTranslationForDefaultLocale(UserManualActivity.this, "user_manual_slide_" + position);
                    // An empty translation hides the caption with GONE, freeing its space; any
                    // other text is rendered as HTML.
                    if(!str.equals("")) {
                        if(mTextView.getVisibility() != View.VISIBLE) mTextView.setVisibility(View.VISIBLE);
                        mTextView.setText(Html.fromHtml(str));
                    }
                    else {
                        mTextView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        };

        mViewPager.addOnPageChangeListener(onPageChangeListener);

        dataPersistence = new DataFilesPersistence(this);
        dataPersistence.getApplicationById(dataPersistence.getApplicationId(), new PersistenceHandler() {
            @Override
            public void onSuccessLoadApplication(Application application) {
                // The list is created before the null checks, so a missing application or metadata
                // leaves it empty rather than null for the loops below.
                mImages = new ArrayList<>();
                if (application != null &&
                        application.getApplicationMetadata() != null &&
                        application.getApplicationMetadata().getConfigList() != null) {
                    List<Config> configList = application.getApplicationMetadata().getConfigList();
                    for (Config config : configList) {
                        if(config.getAssetRefList() != null) {
                            for (AssetRef configAssetRef : config.getAssetRefList()) {
                                // Each "image" ref is compared against the whole asset list, so
                                // every asset carrying that id adds one image.
                                if (configAssetRef.getUsage().equals("image")) {
                                    for (Asset asset : application.getAssetList()) {
                                        if (configAssetRef.getId().equals(asset.getId()) &&
                                                asset.getSourceList() != null &&
                                                asset.getSourceList().get(0) != null) {
                                            System.out.println("image tuto : " + asset.getSourceList().get(0).getUri());
                                            Image image = new Image();
                                            image.uri = asset.getSourceList().get(0).getUri();
                                            mImages.add(image);
                                        }
                                    }
                                }
                            }
                        }

                        // Colors are parsed as decimal ARGB ints: for example, "-1" is 0xFFFFFFFF,
                        // which is opaque white. When several configs set the same property, the
                        // last one processed wins.
                        if(config.getPropertySet() != null &&
                                config.getPropertySet().getList() != null) {
                            for(Property property : config.getPropertySet().getList()) {
                                if(property.getName().equalsIgnoreCase("tuto_bg_color")) {
                                    rootLayout.setBackgroundColor(Integer.parseInt(property.getProperty()));
                                }

                                if(property.getName().equalsIgnoreCase("tuto_legend_bg_color")) {
                                    mTextView.setBackgroundColor(Integer.parseInt(property.getProperty()));
                                }
                            }
                        }
                    }
                }
            }
        });

        // Final so that the anonymous handler can add to it.
        final List<Bitmap> bitmaps = new ArrayList<>();

        // A bitmap is added only when the source is found and its file decodes, so bitmaps can be
        // shorter than mImages, in the order the callbacks ran.
        for (Image image : mImages) {
            Log.e("DEBUG", "image.uri " + image.uri);
            dataPersistence.getSourceByUri(image.uri, new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB sourceDB) {
                    if(sourceDB != null) {
                        Bitmap image = ImageFactory.createBitmapFromFilePath(UserManualActivity.this, sourceDB.getFilePath());
                        if(image != null) {
                            bitmaps.add(image);
                        }
                    }
                }
            });
        }

        // The adapter receives the list as filled at this point.
        mViewPager.setAdapter(new ImagePagerAdapter(this, bitmaps));

        Log.e("DEBUG", "images.size() " + mImages.size());

        // With zero or one image the indicator is hidden. INVISIBLE still reserves its space, and
        // it stays bound to the pager.
        if(mImages.size() <= 1) {
            mIndicator.setVisibility(View.INVISIBLE);
        }
        mIndicator.setViewPager(mViewPager);

        // ViewPager does not report the initially shown page through onPageSelected, so the first
        // caption is set by hand once the pager has been laid out.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                onPageChangeListener.onPageSelected(0);
            }
        });

    }
}
