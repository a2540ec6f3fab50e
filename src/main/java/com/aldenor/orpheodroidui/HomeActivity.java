/*
 * Builds the home screen as a grid of tappable blocks taken from the current TourML application's
 * home metadata. onCreate resolves the language, persistence and application before calling
 * buildHomeLayout. That method filters blocks through shouldDisplayBlock and lays the survivors
 * out in weighted rows. buildBlockLayout then inflates each block, styles it from its properties,
 * loads its image asynchronously through the download manager and persistence layer, and hands
 * clicks to a BlockPresenter. The language and application fields must be set before the layout is
 * built, because the visibility filter reads both.
 */
package com.aldenor.orpheodroidui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Block;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidui.presenters.BlockPresenter;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends NavigationViewActivity {

  /**
   * Total weight shared by all rows: each row gets this value divided by the row count, so the
   * rows split the home layout's height evenly.
   */
  protected static float PARENT_LAYOUT_WEIGHT = 6;

  protected LayoutInflater mLayoutInflater;
  protected TourPresenter tourPresenter;
  protected Application app;
  protected String currentLanguage;
  protected IDataPersistence dataPersistence;

  public HomeActivity() {
    super();

    tourPresenter = new TourPresenter();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.home);

    initNavigationView(R.id.navigation_view, R.id.drawer_layout);
    initActionBar();

    // Language code that shouldDisplayBlock appends to tour ids; getLanguage falls back to the
    // device locale's language when none was set.
    currentLanguage = ((OrpheoApplication) getApplication()).getLanguage().getLang();
    mLayoutInflater = LayoutInflater.from(this);
    dataPersistence = new DataFilesPersistence(this);
    // buildHomeLayout, buildBlockLayout and shouldDisplayBlock all read this field, so it must be
    // assigned before the layout is built.
    app = TourMLManager.getInstance().getCurrentApplication();

    // Any failure while building is printed and swallowed, including missing metadata or a bad
    // colour value. Views already added stay, so the home screen may be partly or fully empty
    // instead of the activity crashing.
    try {
      buildHomeLayout((LinearLayout)findViewById(R.id.home_layout), app.getApplicationMetadata().getHome().getBlocks());
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  @Override
  public void onResume() {
    super.onResume();

    // Obtain the FirebaseAnalytics instance.
    FirebaseAnalytics mFirebaseAnalytics;
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

    // Reports this screen to Firebase Analytics every time the activity returns to the foreground,
    // using the same string resource as both screen name and class override.
    mFirebaseAnalytics.setCurrentScreen(HomeActivity.this, getResources().getString(R.string.analytics_screen_home), getResources().getString(R.string.analytics_screen_home));

  }

  protected void buildHomeLayout(LinearLayout layout, List<Block> blockList) {

    // Filtering comes first so that the row count and the blocks per row depend only on visible
    // blocks.
    List<Block> blocks = new ArrayList<>();
    for (Block block : blockList) {
      if (!shouldDisplayBlock(block)) {
        continue;
      }

      blocks.add(block);
    }

    // Four or more visible blocks use two columns, and fewer are stacked one per row. Example: 5
    // blocks give 2 per row and ceil(5 / 2) = 3 rows, with the last row holding one block.
    int nbDisplayedBlocksPerRow = 2;
    if (blocks.size() < 4) {
      nbDisplayedBlocksPerRow = 1;
    }


    int nbRows = (int)Math.ceil((float)blocks.size() / nbDisplayedBlocksPerRow);
    for (int i = 0; i < nbRows; i++) {
      // A height of 0 plus a weight lets the rows share the parent's height. With 3 rows, each row
      // gets a weight of 6 / 3 = 2.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          0,
          PARENT_LAYOUT_WEIGHT / nbRows
      );

      LinearLayout rowLayout = new LinearLayout(this);
      rowLayout.setLayoutParams(params);
      rowLayout.setOrientation(LinearLayout.HORIZONTAL);

      layout.addView(rowLayout);

      for (int j = 0; j < nbDisplayedBlocksPerRow; j++) {
        // Row-major index. In the last row of an odd count, the second slot's index reaches
        // blocks.size(), so no view is added for it.
        int index = nbDisplayedBlocksPerRow * i + j;
        if (index < blocks.size()) {
          Block block = blocks.get(index);
          buildBlockLayout(rowLayout, block);
        }
      }
    }
  }

  protected void buildBlockLayout(LinearLayout layout, final Block block) {
    // Inflated against the row so it gets the row's layout params, but not attached; it is added
    // explicitly at the end once configured.
    LinearLayout blockLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.home_block, layout, false);

    // Define layout elements
    final ImageView image = (ImageView) blockLayout.findViewById(R.id.block_image);
    TextView title = (TextView) blockLayout.findViewById(R.id.block_title);

    if (block != null) {
      // Colour properties are parsed as decimal integers and used directly as colour ints. A
      // non-numeric value throws NumberFormatException, which propagates up to the catch in
      // onCreate.
      String colorBg = TourMLManager.getInstance().getProperty(block, "color_bg");
      if (colorBg != null) {
        blockLayout.setBackgroundColor(Integer.parseInt(colorBg));
      }

      // Without a translation key the title is hidden rather than left blank.
      String key = TourMLManager.getInstance().getProperty(block, "translation_key");
      if (key != null) {
        title.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(this, key));
      } else {
        title.setVisibility(View.GONE);
      }

      String colorText = TourMLManager.getInstance().getProperty(block, "color_text");
      if (colorText != null) {
        title.setTextColor(Integer.parseInt(colorText));
      }

      // The image is only handled when the block references assets
      if (block.getAssetRefList() != null) {
        // Gets the image asset
        Asset asset = TourMLManager.getInstance().getAsset(app, block, "image");
        if (asset != null) {
          // The download completes asynchronously. The callback then looks up the stored file for
          // the asset's first source and decodes it into the already-inflated ImageView, which is
          // why image is final.
          DownloadManager.getInstance().downloadAsset(this, asset, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onDownloadedAsset(DownloadAsset downloadAsset) {
              List<Source> sourceList = downloadAsset.getAsset().getSourceList();

              // Loads the first image source found
              Source source = sourceList.get(0);
              if (source != null && source.getUri() != null) {

                dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                  @Override
                  public void onSuccessLoadSource(SourceDB sourceDB) {
                    Log.d("DEBUG", "On Succeed Load Source ");
                    // A missing record or an undecodable file leaves the image view with its
                    // layout default.
                    if (sourceDB != null) {
                      Bitmap bitmap = ImageFactory.createBitmapFromFilePath(HomeActivity.this, sourceDB.getFilePath());
                      if (bitmap != null) {
                        image.setImageBitmap(bitmap);
                      }
                    }
                  }
                });

              }

            }
          });
        } else {
          // INVISIBLE keeps the image's space in the block, unlike the GONE used for a null block.
          image.setVisibility(View.INVISIBLE);
        }
      }

      // One presenter per block; the click listener delegates the action to it with this activity
      // and the block.
      final BlockPresenter blockPresenter = new BlockPresenter();

      blockLayout.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          blockPresenter.clickBlock(HomeActivity.this, block);
        }

      });
    } else {
      // A null block still produces an empty placeholder view, so it occupies its slot in the row.
      title.setVisibility(View.GONE);
      image.setVisibility(View.GONE);
    }

    // Adds the layout to the parent view
    layout.addView(blockLayout);
  }

  /**
   * A block with a TOURS action is displayed only if at least one of its referenced tours
   * exists in the current language. Any other block is always displayed.
   * @param block
   * @return
   */
  private boolean shouldDisplayBlock(Block block) {
    String action = TourMLManager.getInstance().getProperty(block, "action");
    if (action != null) {
      if (action.equalsIgnoreCase("TOURS")) {
        List<String> tourRefIds = TourMLManager.getInstance().getProperties(block, "tour_ref");
        for (String tourRefId : tourRefIds) {
          // Tour references are language-specific: ref id "x" with language "fr" is looked up as
          // "x-fr". A block whose tour_ref list yields no match, or is empty, is hidden.
          if (TourMLManager.getInstance().getTourRef(app, tourRefId + "-" + currentLanguage) != null) {
            return true;
          }
        }

        return false;
      }
    }

    return true;
  }

  /**
   * Init the action bar.
   */
  private void initActionBar() {

    // Hide the home button anyway
    mActionBar.displayHome(false);

    String applicationId = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "application_id");
    String[] hostTab = getResources().getStringArray(R.array.default_server_uris);
    // The scan button is shown when no application id is translated or no default server URI is
    // configured.
    if (applicationId == null || applicationId.length() == 0 || hostTab.length == 0 ) {
      // DISPLAY Scan Button
      mActionBar.displayScan(true);
    }

    // Set the title of the screen
    mActionBar.setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "home_title"));
  }
}
