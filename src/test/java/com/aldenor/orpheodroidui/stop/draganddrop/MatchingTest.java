/*
 * Robolectric tests of the matching game stop. They open the game from the tour menu through
 * TourMenuStops and drive each drag in two steps: a touch on the answer image, then drag events
 * built by hand and dispatched to the window. They then check each target's right or wrong state
 * and the answer screen that follows. Further tests cover the audio position saved for a rotation,
 * the stop-finish broadcast, a placed answer dragged again, and audio that is missing or fails. In
 * those tests Rx errors and created MediaPlayers are captured through RxJavaPlugins and
 * ShadowMediaPlayer hooks. The private helpers look answers up by optionIndex and targets by
 * answerIndex, then turn them into adapter positions with indexOf, so the tests do not rely on the
 * order the adapters show them in.
 */
package com.aldenor.orpheodroidui.stop.draganddrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.TourMenuStops;
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.AnswersAdapter;
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.OptionsAdapter;
import com.aldenor.orpheodroidui.stop.draganddrop.view.answer.MatchingAnswerActivity;
import com.aldenor.orpheodroidui.stop.draganddrop.view.game.MatchingActivity;
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.DragLocalState;
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;
import com.peldavik.fontainebleau.draganddrop.MediaHelper;
import com.peldavik.fontainebleau.draganddrop.view_model.ImageOption;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** E12: the matching game (drag each image onto its target, right/wrong feedback) and its answer screen. */
@RunWith(RobolectricTestRunner.class)
public class MatchingTest {

    /**
     * A single content server serves the sample tour to every test here, and each test starts from
     * it through TourMenuStops.tourMenu.
     */
    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    @Test
    public void matchingEveryImageOpensTheAnswerScreen() {
        // openGame returns only after both lists are bound, so the cells below can be looked up by
        // adapter position.
        MatchingActivity game = openGame();
        assertEquals("Match each colour", ((TextView) game.findViewById(R.id.questionTextView)).getText().toString());
        assertEquals(3, answers(game).getOptions().size()); // two images to drag and one without a match

        // Option 1 is dropped on target 1, a right match. The target is marked right and its
        // user-answer image stays hidden.
        drag(game, 1, 1);
        assertTrue(option(game, 1).isRight());
        assertEquals(View.GONE, optionCell(game, 1).findViewById(R.id.userAnswerImageView).getVisibility());
        // One match out of two starts no screen yet.
        assertNull(AppFixture.nextStartedActivity());

        // The second right match completes the game. The answer screen is started for this stop
        // and the game finishes.
        drag(game, 2, 2);
        Intent next = AppFixture.nextStartedActivity();
        assertEquals(MatchingAnswerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("poi-matching", next.getStringExtra("stop"));
        assertTrue(game.isFinishing());

        // Builds the answer screen from the intent the game started, as the system would.
        MatchingAnswerActivity answer = (MatchingAnswerActivity) AppFixture.launch(MatchingAnswerActivity.class, next);
        assertEquals("All matched.", ((TextView) answer.findViewById(R.id.answerTextView)).getText().toString());
        TextView message = answer.findViewById(R.id.answerMessageTextView);
        assertEquals("Well done!", message.getText().toString());
        // The message background is compared as a packed colour int.
        assertEquals(-12345273, ((android.graphics.drawable.ColorDrawable) message.getBackground()).getColor());
        // The answer image loads asynchronously, so the test polls until a drawable is set.
        Loopers.waitFor("answer image", () -> ((android.widget.ImageView) answer.findViewById(R.id.answerImageView)).getDrawable() != null);

        // The stop-finish broadcast also closes the answer screen.
        TourMenuStops.sendStopFinish();
        assertTrue(answer.isFinishing());
    }

    @Test
    public void aWrongImageIsShownThenGoesBack() {
        MatchingActivity game = openGame();

        // Option 1 is dropped on target 2, a wrong match. The target keeps option 1 as the user's
        // answer and shows its image.
        drag(game, 1, 2);
        ImageOption target = option(game, 2);
        assertFalse(target.isRight());
        assertEquals(1, target.getUserAnswer().getOptionIndex());
        assertEquals(View.VISIBLE, optionCell(game, 2).findViewById(R.id.userAnswerImageView).getVisibility());

        // after half a second the image goes back to the list and the target is free again
        Loopers.waitFor("wrong answer back", () -> option(game, 2).getUserAnswer() == null && !answer(game, 1).getDetached());
        // The wrong drop started no screen.
        assertNull(AppFixture.nextStartedActivity());
    }

    @Test
    public void theGameSavesItsAudioPositionAndClosesOnTheStopFinishBroadcast() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        // The game is built with a controller rather than launchNext so that saveInstanceState can
        // be called on it. The intent is still the one the menu started.
        ActivityController<MatchingActivity> controller = Robolectric.buildActivity(MatchingActivity.class,
                TourMenuStops.startedIntent(menu, "poi-matching")).setup();
        // the question audio plays
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);

        // saveInstanceState fills the bundle as the system does before a rotation.
        // PreviousPosition and IsPlaying are the keys the game writes.
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        int position = saved.getInt("PreviousPosition", -1);
        // The lower bound is the 700 ms just idled. The upper bound leaves room for time that
        // passed while the screen was set up.
        assertTrue("position " + position, position >= 700 && position < 1000);
        assertTrue(saved.getBoolean("IsPlaying"));

        TourMenuStops.sendStopFinish();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void anAnswerPlacedOnATargetCanBeDraggedAgain() {
        // the options list wires a placed answer with the simple start: a touch starts its drag
        ScaledView placed = new ScaledView(RuntimeEnvironment.getApplication());
        // A 10×10 bitmap serves as both images of the answer; its content plays no part in the
        // check.
        Bitmap image = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        placed.setImageBitmap(image);
        List<String> calls = new ArrayList<>();
        // The listener records each callback in the order it fires, so the assertion below can see
        // exactly which callbacks fired.
        new SourceDrag(placed, "placed", new ImageAnswer(image, image, 1, false), new AnswerDetachListener() {
            @Override public void dragCanceled() { calls.add("canceled"); }
            @Override public View getShadowView(View view) { return view; }
            @Override public void answerDetached() { calls.add("detached"); }
        }, new SimpleStartDragBehavior());

        // Only an ACTION_DOWN is sent. With the simple start behaviour the touch itself starts the
        // drag and is consumed.
        assertTrue(placed.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        // Only answerDetached fired. dragCanceled did not, because no drag end followed.
        assertEquals("[detached]", calls.toString());
    }

    @Test
    public void audioThatCannotBeFoundOrPlayedCrashesNeitherScreen() {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        // Errors that Rx cannot deliver to a subscriber go to this list instead of being thrown,
        // so any crash shows as a non-empty list.
        RxJavaPlugins.setErrorHandler(crashes::add);
        // Every MediaPlayer the shadows create is recorded, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        try {
            MenuActivity menu = TourMenuStops.tourMenu(SERVER);
            // no audio file can be read: each player's setup fails, and the player is released
            ShadowMediaPlayer.setMediaInfoProvider(source -> null);
            TourMenuStops.open(menu, "poi-matching");
            // The wait ends once the first recorded player has reached END, meaning it was
            // released after its setup failed.
            Loopers.waitFor("question audio failed", () -> released(players));
            // The list is cleared so that released() looks at the answer screen's first player and
            // not the game's.
            players.clear();
            // The answer screen is launched from its own calling intent, without going through the
            // game.
            AppFixture.launch(MatchingAnswerActivity.class, MatchingAnswerActivity.Companion.getCallingIntent(menu, "poi-matching"));
            Loopers.waitFor("answer audio failed", () -> released(players));
            assertEquals("[]", crashes.toString());

            // the audio assets have no source to look up
            Tour tour = TourMLManager.getInstance().getCurrentTour();
            Stop stop = TourMLManager.getInstance().getStopById(tour, "poi-matching");
            // Clearing the source lists keeps the audio assets but leaves them with no source to
            // look up. This path differs from a file that fails to open.
            TourMLManager.getInstance().getAsset(tour, stop, "matching_question_audio").getSourceList().clear();
            TourMLManager.getInstance().getAsset(tour, stop, "matching_answer_audio").getSourceList().clear();
            TourMenuStops.open(menu, "poi-matching");
            AppFixture.launch(MatchingAnswerActivity.class, MatchingAnswerActivity.Companion.getCallingIntent(menu, "poi-matching"));
            assertEquals("[]", crashes.toString());

            // a stop without audio: the game still opens
            stop.getAssetRefList().removeIf(ref -> ref.getUsage().endsWith("_audio"));
            MatchingActivity game = TourMenuStops.open(menu, "poi-matching");
            // Two cells in the options list show that the game bound its data without any audio.
            Loopers.waitFor("game", () -> ((RecyclerView) game.findViewById(R.id.optionsRecyclerView)).getChildCount() == 2);
        } finally {
            // The reset restores Rx's default error handling after the test, even when an
            // assertion fails.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void theMediaHelperPlayerIsReleasedWhenItsFileFailsOrItsPlaybackIsDisposed() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // An IOException is registered for that data source, so setting it on a shadow player
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/missing.mp3"), new IOException("missing"));
        List<Throwable> errors = new ArrayList<>();
        // The failure reaches the error callback exactly once, and the player created for it ends
        // in END, meaning it was released.
        MediaHelper.Companion.createMediaPlayer("/missing.mp3", -1).subscribe(player -> { }, errors::add);
        assertEquals(1, errors.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        // subscribe is followed at once by dispose, and disposing the playback releases the second
        // player.
        MediaHelper.Companion.createMediaPlayer("/question.mp3", -1).subscribe().dispose();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }

    private static boolean released(List<MediaPlayer> players) {
        // An empty list returns false, so a wait keeps polling until a player has been created and
        // then released.
        return !players.isEmpty() && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.END;
    }

    private static MatchingActivity openGame() {
        // Opens the game and waits for both lists to bind: 2 target cells and 3 answer images, the
        // counts of the sample stop.
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        MatchingActivity game = TourMenuStops.open(menu, "poi-matching");
        Loopers.waitFor("game", () -> ((RecyclerView) game.findViewById(R.id.optionsRecyclerView)).getChildCount() == 2
                && ((RecyclerView) game.findViewById(R.id.answersRecyclerView)).getChildCount() == 3);
        return game;
    }

    /** Long-presses the image to drag (the answer of optionIndex) and drops it on the target of answerIndex. */
    private static void drag(MatchingActivity game, int optionIndex, int answerIndex) {
        RecyclerView list = game.findViewById(R.id.answersRecyclerView);
        // The answer's adapter position is found by object, because optionIndex need not equal its
        // position.
        int position = answers(game).getOptions().indexOf(answer(game, optionIndex));
        View image = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image);
        // The touch starts the game's drag, which marks the answer detached. The wait confirms
        // this before the system events are sent.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Loopers.waitFor("drag started", () -> answer(game, optionIndex).getDetached());

        // the system's drag: started and ended for every view of the window, the drop at the target's centre
        View window = game.getWindow().getDecorView();
        // The local state carries the dragged image and the option index, so the drop handler can
        // tell which answer arrived.
        DragLocalState state = new DragLocalState(image, false, optionIndex);
        View target = optionCell(game, answerIndex);
        int[] at = new int[2];
        // getLocationInWindow fills x then y. The drop point is the target's centre: a cell at (0,
        // 300) sized 200×150 gets (100, 375).
        target.getLocationInWindow(at);
        // The events go to the decor view so that every view of the window receives them. Android
        // only delivers the later drag events to views that accepted ACTION_DRAG_STARTED.
        window.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, 0, 0, state));
        window.dispatchDragEvent(drag(DragEvent.ACTION_DROP, at[0] + target.getWidth() / 2, at[1] + target.getHeight() / 2, state));
        window.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, 0, 0, state));
        // The main looper runs for 50 ms so that work posted by the drop lands before the caller's
        // checks.
        Loopers.runFor(50);
    }

    private static DragEvent drag(int action, int x, int y, DragLocalState state) {
        // Sets only the action, the coordinates and the local state, the event fields these tests
        // set.
        return DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).setLocalState(state).build();
    }

    private static AnswersAdapter answers(MatchingActivity game) {
        return (AnswersAdapter) ((RecyclerView) game.findViewById(R.id.answersRecyclerView)).getAdapter();
    }

    private static ImageAnswer answer(MatchingActivity game, int optionIndex) {
        // Linear search by optionIndex. A missing index fails the test with an AssertionError
        // instead of returning null.
        for (ImageAnswer a : answers(game).getOptions()) {
            if (a.getOptionIndex() == optionIndex) {
                return a;
            }
        }
        throw new AssertionError("no answer " + optionIndex);
    }

    private static List<ImageOption> options(MatchingActivity game) {
        return ((OptionsAdapter) ((RecyclerView) game.findViewById(R.id.optionsRecyclerView)).getAdapter()).getOptions();
    }

    private static ImageOption option(MatchingActivity game, int answerIndex) {
        // Linear search by answerIndex, failing the same way when no target has it.
        for (ImageOption o : options(game)) {
            if (o.getAnswerIndex() == answerIndex) {
                return o;
            }
        }
        throw new AssertionError("no target " + answerIndex);
    }

    private static View optionCell(MatchingActivity game, int answerIndex) {
        RecyclerView list = game.findViewById(R.id.optionsRecyclerView);
        // findViewHolderForAdapterPosition returns null for a cell that is not laid out, and
        // reading itemView would then throw here.
        return list.findViewHolderForAdapterPosition(options(game).indexOf(option(game, answerIndex))).itemView;
    }
}
