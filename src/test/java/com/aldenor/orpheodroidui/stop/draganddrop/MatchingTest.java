package com.aldenor.orpheodroidui.stop.draganddrop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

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
import com.peldavik.fontainebleau.draganddrop.view_model.ImageOption;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.DragEventBuilder;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** E12: the matching game (drag each image onto its target, right/wrong feedback) and its answer screen. */
@RunWith(RobolectricTestRunner.class)
public class MatchingTest {

    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    @Test
    public void matchingEveryImageOpensTheAnswerScreen() {
        MatchingActivity game = openGame();
        assertEquals("Match each colour", ((TextView) game.findViewById(R.id.questionTextView)).getText().toString());
        assertEquals(3, answers(game).getOptions().size()); // two images to drag and one without a match

        drag(game, 1, 1);
        assertTrue(option(game, 1).isRight());
        assertEquals(View.GONE, optionCell(game, 1).findViewById(R.id.userAnswerImageView).getVisibility());
        assertNull(AppFixture.nextStartedActivity());

        drag(game, 2, 2);
        Intent next = AppFixture.nextStartedActivity();
        assertEquals(MatchingAnswerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("poi-matching", next.getStringExtra("stop"));
        assertTrue(game.isFinishing());

        MatchingAnswerActivity answer = (MatchingAnswerActivity) AppFixture.launch(MatchingAnswerActivity.class, next);
        assertEquals("All matched.", ((TextView) answer.findViewById(R.id.answerTextView)).getText().toString());
        TextView message = answer.findViewById(R.id.answerMessageTextView);
        assertEquals("Well done!", message.getText().toString());
        assertEquals(-12345273, ((android.graphics.drawable.ColorDrawable) message.getBackground()).getColor());
        Loopers.waitFor("answer image", () -> ((android.widget.ImageView) answer.findViewById(R.id.answerImageView)).getDrawable() != null);

        TourMenuStops.sendStopFinish();
        assertTrue(answer.isFinishing());
    }

    @Test
    public void aWrongImageIsShownThenGoesBack() {
        MatchingActivity game = openGame();

        drag(game, 1, 2);
        ImageOption target = option(game, 2);
        assertFalse(target.isRight());
        assertEquals(1, target.getUserAnswer().getOptionIndex());
        assertEquals(View.VISIBLE, optionCell(game, 2).findViewById(R.id.userAnswerImageView).getVisibility());

        // after half a second the image goes back to the list and the target is free again
        Loopers.waitFor("wrong answer back", () -> option(game, 2).getUserAnswer() == null && !answer(game, 1).getDetached());
        assertNull(AppFixture.nextStartedActivity());
    }

    @Test
    public void theGameSavesItsAudioPositionAndClosesOnTheStopFinishBroadcast() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        ActivityController<MatchingActivity> controller = Robolectric.buildActivity(MatchingActivity.class,
                TourMenuStops.startedIntent(menu, "poi-matching")).setup();
        // the question audio plays
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);

        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        int position = saved.getInt("PreviousPosition", -1);
        assertTrue("position " + position, position >= 700 && position < 1000);
        assertTrue(saved.getBoolean("IsPlaying"));

        TourMenuStops.sendStopFinish();
        assertTrue(controller.get().isFinishing());
    }

    private static MatchingActivity openGame() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        MatchingActivity game = TourMenuStops.open(menu, "poi-matching");
        Loopers.waitFor("game", () -> ((RecyclerView) game.findViewById(R.id.optionsRecyclerView)).getChildCount() == 2
                && ((RecyclerView) game.findViewById(R.id.answersRecyclerView)).getChildCount() == 3);
        return game;
    }

    /** Long-presses the image to drag (the answer of optionIndex) and drops it on the target of answerIndex. */
    private static void drag(MatchingActivity game, int optionIndex, int answerIndex) {
        RecyclerView list = game.findViewById(R.id.answersRecyclerView);
        int position = answers(game).getOptions().indexOf(answer(game, optionIndex));
        View image = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image);
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Loopers.waitFor("drag started", () -> answer(game, optionIndex).getDetached());

        // the system's drag: started and ended for every view of the window, the drop at the target's centre
        View window = game.getWindow().getDecorView();
        DragLocalState state = new DragLocalState(image, false, optionIndex);
        View target = optionCell(game, answerIndex);
        int[] at = new int[2];
        target.getLocationInWindow(at);
        window.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, 0, 0, state));
        window.dispatchDragEvent(drag(DragEvent.ACTION_DROP, at[0] + target.getWidth() / 2, at[1] + target.getHeight() / 2, state));
        window.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, 0, 0, state));
        Loopers.runFor(50);
    }

    private static DragEvent drag(int action, int x, int y, DragLocalState state) {
        return DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).setLocalState(state).build();
    }

    private static AnswersAdapter answers(MatchingActivity game) {
        return (AnswersAdapter) ((RecyclerView) game.findViewById(R.id.answersRecyclerView)).getAdapter();
    }

    private static ImageAnswer answer(MatchingActivity game, int optionIndex) {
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
        for (ImageOption o : options(game)) {
            if (o.getAnswerIndex() == answerIndex) {
                return o;
            }
        }
        throw new AssertionError("no target " + answerIndex);
    }

    private static View optionCell(MatchingActivity game, int answerIndex) {
        RecyclerView list = game.findViewById(R.id.optionsRecyclerView);
        return list.findViewHolderForAdapterPosition(options(game).indexOf(option(game, answerIndex))).itemView;
    }
}
