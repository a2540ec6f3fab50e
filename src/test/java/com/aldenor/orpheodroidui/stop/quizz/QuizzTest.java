/*
 * Exercises the quiz stops (text choice, image choice and puzzle) and the answer screen they lead
 * to. tap sends a bare touch-down. overlayColour reads the colour of the layout the quiz adds last
 * to an answer's parent. The main looper is advanced 1300 ms so the feedback delay passes before
 * the next step. launchAnswer takes the started intent, checks that it targets the answer screen
 * for the same stop and that the quiz is finishing, then launches that screen. The last test holds
 * the answer audio's download so it can pause and resume the screen around it.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.StopProps;
import com.aldenor.orpheodroidui.stop.TourMenuStops;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

/** E11: the quizzes (texts, images, puzzle): answers scored right or wrong, then the answer screen. */
@RunWith(RobolectricTestRunner.class)
public class QuizzTest {

    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    /** theme_quizz_color_right_answer, theme_quizz_color_wrong_answer, theme_quizz_color_banner_right_answer. */
    private static final Integer RIGHT = -12345273;
    private static final Integer WRONG = -1754827;

    @Test
    public void textQuizScoresAnswersThenShowsTheAnswerScreen() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        StopQuizzTextsActivity quiz = TourMenuStops.open(menu, "poi-quizz-texts");
        assertEquals("Which colour is the lake?", ((TextView) quiz.findViewById(R.id.stop_quizz_texts_question)).getText().toString());
        assertTrue(((ImageView) quiz.findViewById(R.id.stop_quizz_texts_question_image)).getDrawable() instanceof BitmapDrawable);
        TextView red = quiz.findViewById(R.id.stop_quizz_texts_text1);
        TextView blue = quiz.findViewById(R.id.stop_quizz_texts_text2);
        assertEquals("Red", red.getText().toString());

        // A wrong answer gets the wrong-colour overlay, loses it after 1300 ms, and no screen is
        // started.
        tap(red);
        assertEquals(WRONG, overlayColour(red));
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        assertNull("the wrong colour goes away", overlayColour(red));
        assertNull(AppFixture.nextStartedActivity());

        // A right answer keeps its overlay past the delay, and the quiz then starts the answer
        // screen.
        tap(blue);
        assertEquals(RIGHT, overlayColour(blue));
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        assertEquals(RIGHT, overlayColour(blue));
        StopQuizzAnswerActivity answer = launchAnswer(quiz, "poi-quizz-texts");
        assertEquals("Blue", ((TextView) answer.findViewById(R.id.stop_quizz_answer_text)).getText().toString());
        TextView message = answer.findViewById(R.id.stop_quizz_answer_message);
        assertEquals("Well done!", message.getText().toString());
        // The answer banner takes the right-answer colour.
        assertEquals(RIGHT.intValue(), ((ColorDrawable) message.getBackground()).getColor());
        assertTrue(((ImageView) answer.findViewById(R.id.stop_quizz_answer_image)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void imageQuizNeedsEveryRightImage() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        StopQuizzImagesActivity quiz = TourMenuStops.open(menu, "poi-quizz-images");
        ImageView first = quiz.findViewById(R.id.stop_quizz_images_image1);
        ImageView third = quiz.findViewById(R.id.stop_quizz_images_image3);
        assertTrue(third.getDrawable() instanceof BitmapDrawable);

        // The first and third images are both right. A second tap while the first answer's
        // feedback shows is dropped and leaves no overlay.
        tap(first);
        tap(third); // ignored while the first answer is being shown
        assertNull(overlayColour(third));
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        assertNull("one of the two right answers is not enough", AppFixture.nextStartedActivity());

        // After the delay a tap counts again; with both right images chosen, the answer screen
        // starts.
        tap(third);
        assertEquals(RIGHT, overlayColour(third));
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        assertEquals("The first and the third.",
                ((TextView) launchAnswer(quiz, "poi-quizz-images").findViewById(R.id.stop_quizz_answer_text)).getText().toString());
    }

    @Test
    public void puzzleIsSolvedWhenEachPieceIsDroppedOnItsPlace() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        StopQuizzPuzzleActivity quiz = TourMenuStops.open(menu, "poi-quizz-puzzle");
        LinearLayout pieces = quiz.findViewById(R.id.stop_quizz_puzzle_drag_layout);
        LinearLayout grid = quiz.findViewById(R.id.stop_quizz_puzzle_drop_layout);
        // The drop grid is filled only after the screen is laid out, so the test waits for its two
        // columns.
        Loopers.waitFor("puzzle grid", () -> grid.getChildCount() == 2);
        assertEquals(4, pieces.getChildCount());

        // pieces 0 and 1 make the first column, 2 and 3 the second
        View piece = pieceAt(pieces, 2);
        // Piece 2 belongs at the top of the second column. Dropped on the first column's top it
        // goes back to the strip visible, and that place stays invisible.
        View firstColumnTop = ((ViewGroup) grid.getChildAt(0)).getChildAt(0);
        drop(piece, firstColumnTop);
        assertEquals("dropped on another place: back in the strip", View.VISIBLE, piece.getVisibility());
        assertEquals(View.INVISIBLE, firstColumnTop.getVisibility());

        // Piece p goes to column p / 2, row p % 2: piece 3 → column 1, row 1. A right drop makes
        // its place visible.
        for (int position = 0; position < 4; position++) {
            drop(pieceAt(pieces, position), ((ViewGroup) grid.getChildAt(position / 2)).getChildAt(position % 2));
            assertEquals(View.VISIBLE, ((ViewGroup) grid.getChildAt(position / 2)).getChildAt(position % 2).getVisibility());
        }
        assertEquals("The picture is whole again.",
                ((TextView) launchAnswer(quiz, "poi-quizz-puzzle").findViewById(R.id.stop_quizz_answer_text)).getText().toString());
    }

    @Test
    public void answerAudioThatComesWhileTheVisitorIsAwayPlaysOnReturnAndTheImageFollows() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        // The texts quiz's quizz_answer_audio is set to refer to audio-media, and the cached audio
        // file is dropped, so the answer screen has to download it.
        StopProps.ref("poi-quizz-texts", "audio-media", "quizz_answer_audio");
        AppFixture.forget("audio-1.wav");
        Runnable download = AppFixture.holdBackgroundTasks();
        // The answer screen is built directly from an intent carrying the stop id, not started by
        // a quiz.
        ActivityController<StopQuizzAnswerActivity> answer = Robolectric.buildActivity(StopQuizzAnswerActivity.class,
                new Intent(menu, StopQuizzAnswerActivity.class).putExtra("stop", "poi-quizz-texts")).setup();
        answer.pause(); // the visitor leaves while the audio downloads
        download.run();
        answer.resume();
        ImageView image = answer.get().findViewById(R.id.stop_quizz_answer_image);
        Loopers.waitFor("the answer image", () -> image.getDrawable() instanceof BitmapDrawable);
        // The player is read from the activity's mp field by reflection.
        assertTrue(((MediaPlayer) getField(answer.get(), "mp")).isPlaying());
    }

    private static void tap(View answer) {
        // Only ACTION_DOWN at (5, 5) is dispatched, with no ACTION_UP, so the quiz must react on
        // touch-down.
        answer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
    }

    /** The colour laid over an answer (added to its parent), or null. */
    private static Integer overlayColour(View answer) {
        ViewGroup parent = (ViewGroup) answer.getParent();
        // When present, the overlay is the last child of the answer's parent. The exact-class test
        // leaves out RelativeLayout subclasses, and any other last child yields null.
        View last = parent.getChildAt(parent.getChildCount() - 1);
        return last.getClass() == RelativeLayout.class ? ((ColorDrawable) last.getBackground()).getColor() : null;
    }

    private static View pieceAt(LinearLayout pieces, int position) {
        for (int i = 0; i < pieces.getChildCount(); i++) {
            // Pieces are matched by their Integer tag, so their order in the strip does not
            // matter.
            if (Integer.valueOf(position).equals(pieces.getChildAt(i).getTag())) {
                return pieces.getChildAt(i);
            }
        }
        throw new AssertionError("no piece " + position);
    }

    /** Long press on the piece, then the finger lifted over the place (screen coordinates). */
    private static void drop(View piece, View place) {
        // The long press starts the drag; the lift is aimed at the centre of the place on screen,
        // and 20 ms of looper time lets the drop be handled.
        piece.performLongClick();
        int[] at = new int[2];
        place.getLocationOnScreen(at);
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + place.getWidth() / 2f, at[1] + place.getHeight() / 2f, 0);
        piece.dispatchTouchEvent(up);
        Loopers.runFor(20);
    }

    private static StopQuizzAnswerActivity launchAnswer(StopQuizzActivity quiz, String stopId) {
        // Only valid after the quiz has started the answer screen; otherwise the intent is null
        // and getComponent fails.
        Intent next = AppFixture.nextStartedActivity();
        assertEquals(StopQuizzAnswerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(stopId, next.getStringExtra("stop"));
        assertTrue(quiz.isFinishing());
        // The launched answer screen must stay open, unlike the quiz that started it.
        StopQuizzAnswerActivity answer = AppFixture.launch(StopQuizzAnswerActivity.class, next);
        assertFalse(answer.isFinishing());
        return answer;
    }
}
