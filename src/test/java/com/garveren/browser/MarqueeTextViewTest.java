/*
 * Renders a MarqueeTextView repeatedly onto a recording canvas and checks where each draw puts the
 * text for each scroll direction. It also checks that nothing scrolls when scrolling is off.
 * draws() builds a fresh view of fixed size for each case and returns the recorded positions, and
 * assertScrolls replays the expected motion against them.
 */
package com.garveren.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarqueeTextViewTest {
    /**
     * A 100 by 40 view moving 30 pixels per draw, drawn 12 times so that every direction wraps at
     * least once.
     */
    private static final int W = 100, H = 40, SPEED = 30, DRAWS = 12;
    private MarqueeTextView view;
    /**
     * Counts draws that reach the CharSequence overload, which the test takes as ordinary TextView
     * drawing rather than the marquee's own.
     */
    private int textViewDraws;

    /** Where each draw puts the marquee's text, as {x, y}. */
    private float[][] draws(String direction, boolean scrolling) {
        view = new MarqueeTextView(RuntimeEnvironment.getApplication());
        view.setText("marquee");
        view.setDirection(direction);
        view.setSpeed(SPEED);
        view.setScrolling(scrolling);
        view.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, W, H);
        List<float[]> at = new ArrayList<>();
        textViewDraws = 0;
        // The String overload records the marquee's positions and checks the drawn text; the
        // CharSequence overload only counts. This keeps the two kinds of drawing apart.
        Canvas canvas = new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, int start, int end, float x, float y, Paint paint) {
                assertEquals("marquee", text.substring(start, end));
                at.add(new float[]{x, y});
            }

            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                textViewDraws++;
            }
        };
        // Each draw is expected to advance the marquee by one step, so the draw count fixes how
        // far it moves.
        for (int i = 0; i < DRAWS; i++) {
            view.draw(canvas);
        }
        return at.toArray(new float[0][]);
    }

    /** Each draw moves by step along axis from start, and starts again once the next place passes bound. */
    private static void assertScrolls(float[][] at, int axis, float start, float step, float bound, float fixed) {
        assertEquals(DRAWS, at.length);
        boolean wrapped = false;
        for (int i = 0; i < at.length; i++) {
            float expected = i == 0 ? start : at[i - 1][axis] + step;
            if (i > 0 && (step < 0 ? expected <= bound : expected >= bound)) {
                expected = start;
                wrapped = true;
            }
            // A delta of 0 demands exact float positions.
            assertEquals(expected, at[i][axis], 0f);
            assertEquals(fixed, at[i][1 - axis], 0f);
        }
        assertTrue(wrapped);
    }

    @Test
    public void scrollsInItsDirectionOnlyWhenTurnedOn() {
        float[][] left = draws("left", true);
        float textWidth = view.getPaint().measureText("marquee");
        float textSize = view.getTextSize();
        // Horizontal text sits on a baseline one text size below the top padding.
        float baseline = textSize + view.getPaddingTop();
        assertTrue(textWidth > 0);
        assertScrolls(left, 0, W, -SPEED, -textWidth, baseline);
        assertScrolls(draws("right", true), 0, -textWidth, SPEED, W, baseline);
        // Vertical scrolling keeps x at 0 and moves the baseline from H plus the text size up to 0
        // for up, and the other way for down.
        assertScrolls(draws("up", true), 1, H + textSize, -SPEED, 0, 0);
        assertScrolls(draws("down", true), 1, 0, SPEED, H + textSize, 0);
        assertEquals(0, textViewDraws);

        // Turned off, the marquee records no draws, and each of the 12 draws goes through the
        // ordinary text drawing.
        assertEquals(0, draws("left", false).length);
        assertEquals(DRAWS, textViewDraws);
    }
}
