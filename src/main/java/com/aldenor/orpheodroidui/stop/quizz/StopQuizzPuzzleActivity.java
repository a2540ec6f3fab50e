/*
 * Runs a drag-and-drop puzzle quiz: the stop's images are shuffled into a horizontal strip, and
 * the player drags each one onto the grid cell whose key matches the number in that image's
 * description. onCreate loads the strip bitmaps into bitmapsByPosition and dragViewsByPosition. It
 * then builds the grid in buildDropLayout once a size is known, either the drawn area of the
 * question image or the drop layout itself. A long press lifts a strip image into the overlay
 * draggedView, the touch listener moves the overlay and on release reveals the matching cell, and
 * startAnswerActivity runs once every cell is visible.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.StringFormat;
import com.aldenor.orpheodroidutils.slideshow.Image;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StopQuizzPuzzleActivity extends StopQuizzActivity {

	private AssetPresenter	assetPresenter;

	private RelativeLayout						rootLayout;
	private LinearLayout						dropLayout;
	private ImageView							dropImage;
	private LockableHorizontallScrollView		scrollView;
	private LinearLayout						dragLayout;
	/**
	 * Overlay image that follows the finger. Its tag holds the strip view being dragged and is
	 * null when no drag is active; the touch listener checks this before moving or dropping.
	 */
	private ImageView							draggedView		= null;

	private List<Image>									images;
	/**
	 * All three maps share one key, the puzzle position that getPosition parses from an image's
	 * description. bitmapsByPosition and dragViewsByPosition are filled as strip bitmaps load, and
	 * dropViewsByPosition is filled by buildDropLayout.
	 */
	private HashMap<Integer, Bitmap>					bitmapsByPosition	= new HashMap<Integer, Bitmap>();
	private HashMap<Integer, ImageView>					dragViewsByPosition	= new HashMap<Integer, ImageView>();
	private HashMap<Integer, ImageView>					dropViewsByPosition	= new HashMap<Integer, ImageView>();
	/**
	 * Grid column count, 2 unless the stop property quizz_nb_columns overrides it in
	 * buildDropLayout.
	 */
	private int								nbColumn			= 2;
	private int								widthDropItem		= 0;
	private int								heightDropItem		= 0;

	@Override
	public void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);

		assetPresenter = new AssetPresenter();

		// Layout
		setContentView(R.layout.stop_quizz_puzzle);

		// Layout UI
		rootLayout = (RelativeLayout) findViewById(R.id.stop_quizz_puzzle_root_layout);
		questionTextView = (TextView) findViewById(R.id.stop_quizz_puzzle_question);
		dropLayout = (LinearLayout) findViewById(R.id.stop_quizz_puzzle_drop_layout);
		dropImage = (ImageView) findViewById(R.id.stop_quizz_puzzle_drop_image);
		scrollView = (LockableHorizontallScrollView) findViewById(R.id.stop_quizz_puzzle_drag_scrollview);
		dragLayout = (LinearLayout) findViewById(R.id.stop_quizz_puzzle_drag_layout);
		draggedView = (ImageView) findViewById(R.id.stop_quizz_puzzle_dragged_image);

		questionTextView.setMovementMethod(new ScrollingMovementMethod());
		questionTextView.setText(question + "");

		if (ThemeManager.getInstance().getProperty("theme_quizz_color_tabs_propositions") != null) {
			scrollView.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_quizz_color_tabs_propositions"));
		}

		images = TourMLManager.getInstance().getImages(mTour, mStop);

		if (images != null) {			
			// Shuffling changes only the strip order; each image's target cell still comes from
			// its description, so the correct answer does not depend on this order.
			Collections.shuffle(images);	
			dragLayout.setWeightSum(images.size());
			
			for (final Image image : images) {
				assetPresenter.getBitmapFromUri(this, image.uri, new AssetPresenter.IBitmapHandler() {
					
					@Override
					public void onBitmapLoaded(Bitmap aBitmap) {	
						// The description's number decides which grid cell accepts this image.
						int position = getPosition(image);
						bitmapsByPosition.put(position, aBitmap);
						
						ImageView iv = new ImageView(StopQuizzPuzzleActivity.this);
						iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
						iv.setPadding((int) ImageFactory.convertDpToPixel(StopQuizzPuzzleActivity.this, 10), 0, 0, 0);
						iv.setScaleType(ImageView.ScaleType.FIT_XY);
						iv.setAdjustViewBounds(true);
						iv.setImageBitmap(aBitmap);
						// The tag carries the position to the touch listener, which compares it
						// with the drop cell's key on release.
						iv.setTag(position);
						
						dragLayout.addView(iv);
						dragViewsByPosition.put(position, iv);
					}
				});
			}
		}

		Asset questionImageAsset = TourMLManager.getInstance().getAsset(mTour, mStop, "quizz_question_image");
		if (questionImageAsset != null) {

			dropLayout.setBackground(null);

			DownloadManager.getInstance().downloadAsset(this, questionImageAsset, dataPersistence, new DownloadAssetHandler() {
				@Override
				public void onDownloadedAsset(final DownloadAsset downloadAsset) {
					assetPresenter.getBitmapFromAsset(StopQuizzPuzzleActivity.this, downloadAsset.getAsset(), new AssetPresenter.IBitmapHandler() {
						@Override
						public void onBitmapLoaded(final Bitmap aBitmap) {
							if (aBitmap != null) {								
								StopQuizzPuzzleActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {										
										dropImage.setImageBitmap(aBitmap);
										// post waits until dropImage has been laid out with the
										// new bitmap, so the bitmap's drawn rectangle inside the
										// view has real dimensions; the grid is then sized to
										// cover exactly that rectangle.
										dropImage.post(new Runnable() {
											@Override
											public void run() {
												Rect rect = ImageFactory.getBitmapRectInsideImageView(dropImage);
												buildDropLayout(rect.width(), rect.height());
											}
										});
									}
								});
							}
						}
					});
				}
			});

		} else {
			// Without a question image the grid fills the drop layout. Its size is read through
			// post because width and height are 0 before the first layout pass.
			dropLayout.post(new Runnable() {
				@Override
				public void run() {
					buildDropLayout(dropLayout.getWidth(), dropLayout.getHeight());
				}
			});

		}

		View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Hides the pressed strip image and copies its drawable into the overlay, whose
				// tag now points to the pressed view and so marks a drag as active. The overlay
				// takes the size of the cell at key 0: columns share weight equally and each
				// column splits its height into nbRows equal weights, so every cell has the same
				// size.
				ImageView draggableView = (ImageView) v;
				draggableView.setVisibility(View.INVISIBLE);
				draggedView.setImageDrawable(draggableView.getDrawable());
				draggedView.setTag(v);
				
				int width = dropViewsByPosition.get(0).getWidth();
				int height = dropViewsByPosition.get(0).getHeight();
				draggedView.getLayoutParams().width = width;
				draggedView.getLayoutParams().height = height;
				draggedView.requestLayout();
				
				// Scrolling is off during the drag so finger movement positions the overlay
				// instead of scrolling the strip; it is turned back on after the drop.
				scrollView.setScrollingEnabled(false);
				
				return false;
			}
		};
		
		View.OnTouchListener touchListener = new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView draggableView = (ImageView) v;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:

						if (draggedView.getTag() != null) {
							RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) draggedView.getLayoutParams();
							// Centres the overlay on the finger. Raw coordinates are measured from
							// the screen's top-left, so half the overlay's size is subtracted, and
							// on the vertical axis the action bar height as well; e.g. rawX 400
							// with an overlay 120 wide gives leftMargin 340.
							layoutParams.leftMargin = (int) event.getRawX() - draggedView.getWidth() / 2;
							
							layoutParams.topMargin = (int) event.getRawY() - (draggedView.getHeight() / 2) - mActionBar.getActionBar().getHeight();
							
							draggedView.setVisibility(View.VISIBLE);
							draggedView.requestLayout();
						}

						break;
					case MotionEvent.ACTION_UP:

						if (draggedView.getTag() != null) {

							// The strip view is shown again first. It is set to GONE, and the cell
							// made visible, only if the finger lies inside a drop cell whose key
							// equals this view's position, so a drop anywhere else returns the
							// image to the strip.
							Integer position = (Integer) draggableView.getTag();

							draggableView.setVisibility(View.VISIBLE);
							draggableView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

							for (Map.Entry<Integer, ImageView> entry : dropViewsByPosition.entrySet()) {
								ImageView view = entry.getValue();
								Integer pos = entry.getKey();
								if (isPointInView(view, (int) event.getRawX(), (int) event.getRawY()) && pos.equals(position)) {
									view.setVisibility(View.VISIBLE);
									draggableView.setVisibility(View.GONE);
								}
							}

							// A cell becomes visible only when its own image is dropped on it, so
							// all cells visible means the puzzle is complete.
							boolean allImagesPlaced = true;

							for (ImageView view : dropViewsByPosition.values()) {
								if (view.getVisibility() != View.VISIBLE) {
									allImagesPlaced = false;
								}
							}

							if (allImagesPlaced) {
								startAnswerActivity();
							}

							// Clearing the overlay's tag ends the drag, so later touches do
							// nothing until the next long press.
							draggedView.setImageDrawable(null);
							draggedView.setVisibility(View.GONE);
							draggedView.setTag(null);
							
							scrollView.setScrollingEnabled(true);
						}

						break;
				}
				
				return false;
			}
		};
		
		// Both listeners go on each strip view that is in dragViewsByPosition when this loop runs.
		for (ImageView iv : dragViewsByPosition.values()) {
			iv.setOnTouchListener(touchListener);
			iv.setOnLongClickListener(longClickListener);
		}

	}
	
	
	/**
	 * Builds the drop grid column by column inside dropLayout, which is sized aWidth by aHeight
	 * and centred in its parent. Rows come from integer division: 6 images over 2 columns give 3
	 * rows, with column 0 holding positions 0, 1, 2 and column 1 holding 3, 4, 5; 5 images over 2
	 * columns give 2 rows, so only 4 cells exist. Each cell already holds its bitmap but starts
	 * INVISIBLE, and a correct drop makes it visible.
	 */
	private void buildDropLayout(int aWidth, int aHeight) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(aWidth, aHeight);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		dropLayout.setLayoutParams(params);
		dropLayout.requestLayout();
		
		String nbColumnsString = TourMLManager.getInstance().getProperty(mStop, "quizz_nb_columns");
		if (nbColumnsString != null) {
			// Integer.parseInt throws NumberFormatException if the property is not a whole number.
			nbColumn = Integer.parseInt(nbColumnsString);
		}
		
		dropLayout.setWeightSum(nbColumn);
		
		int nbRows = 0;
		if (images != null) {
			nbRows = images.size() / nbColumn;
		}
		
		int nextPosition = 0;
		
		for (int i = 0; i < nbColumn; i++) {
					LinearLayout column = new LinearLayout(StopQuizzPuzzleActivity.this);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
					layoutParams.weight = 1;
					column.setLayoutParams(layoutParams);
					column.setWeightSum(nbRows);
					column.setOrientation(LinearLayout.VERTICAL);
					
					for (int j = 0; j < nbRows; j++) {
						// A missing bitmap for nextPosition leaves the index unchanged, so no cell
						// is built for that key or any later key.
						if (bitmapsByPosition.containsKey(nextPosition)) {
							ImageView iv = new ImageView(StopQuizzPuzzleActivity.this);
							iv.setScaleType(ImageView.ScaleType.FIT_XY);
							iv.setAdjustViewBounds(false);
							LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
							params1.weight = 1;
							iv.setLayoutParams(params1);
							iv.setImageBitmap(bitmapsByPosition.get(nextPosition));
							iv.setVisibility(View.INVISIBLE);
							iv.setBackgroundColor(Color.GREEN);
							
							column.addView(iv);
							
							dropViewsByPosition.put(nextPosition, iv);
							nextPosition++;
						}		
					}

					dropLayout.addView(column);
		}
		
	}
	
	/**
	 * Returns the number StringFormat extracts from the image description; that number is the key
	 * in all three position maps.
	 */
	private int getPosition(Image image) {
		return StringFormat.getNumberFromString(image.description);
	}

	/**
	 * Tests a raw screen point against the view's on-screen bounds; Rect.contains counts the left
	 * and top edges as inside but not the right and bottom.
	 */
	private boolean isPointInView(View view, int x, int y) {
		int[] viewCoordinates = new int[2];
		view.getLocationOnScreen(viewCoordinates);

		Rect viewRect = new Rect(viewCoordinates[0], viewCoordinates[1], viewCoordinates[0] + view.getWidth(), viewCoordinates[1] + view.getHeight());

		if (viewRect.contains(x, y)) {
			return true;
		}

		return false;
	}
}
