/*
 * A text view that, while scrolling is on, draws its text itself and moves it a few pixels each
 * frame, wrapping at the edges. onLayout captures the text, view size and starting position for
 * the current direction. onDraw then calls the matching scroll method and invalidates to ask for
 * the next frame, so the animation runs as long as scrolling stays true. A new direction only gets
 * its starting position at the next layout.
 */
package com.garveren.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class MarqueeTextView extends AppCompatTextView {
    /**
     * Taken from the superclass paint in both constructors, so font size and typeface match the
     * normal rendering.
     */
    private Paint paint = null;              //the paint of the text
    private float textWidth = 0;            //the length of the text
    private float textSize = 0;             //the size of the text
    private int speed = 2;                 //the scrolling speed of the text
    private float offsetX = 0;              //the offset by x when it is left or right
    private float offsetY = 0;              //the offset by y when it is up or down
    private int viewWidth = 0;              //the witdh of the text display area
    private int viewHeight = 0;             //the height of the text display area
    private int textColor = 0;              //the color of the text
    private String text = "";               //the text shown
    private boolean scrolling = false;       //flag of the scrooling
    /**
     * Any string other than the four handled values draws nothing while scrolling is on.
     */
    private String direction = "left";       //marquee: left, right, up, down. default value: left

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = super.getPaint();
    }

    public MarqueeTextView(Context context) {
        super(context);
        paint = super.getPaint();
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    /**
     * stores the color of the text without applying it to the view
     *
     * @param color
     */
    @Override
    public void setTextColor(int color) {
        textColor = color;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Text and size are cached here; the scroll methods draw these cached values on every
        // frame.
        text = super.getText().toString();

        viewWidth = getWidth();
        viewHeight = getHeight();

        if (direction.equals("left")) {
            textWidth = paint.measureText(text);
            // Left scrolling starts just past the right edge. Its baseline is the text size plus
            // the top padding, which places the line below the padding.
            offsetX = viewWidth;
            offsetY = getTextSize() + getPaddingTop();
        } else if (direction.equals("right")) {
            textWidth = paint.measureText(text);
            // Right scrolling starts fully off the left edge, one text width left of zero.
            offsetX = -textWidth;

            offsetY = getTextSize() + getPaddingTop();
        } else if (direction.equals("up")) {
            textSize = getTextSize();
            // Up scrolling starts one text size below the bottom. offsetX keeps its last value,
            // which is 0 unless a horizontal direction was laid out before.
            offsetY = viewHeight + textSize;
        } else if (direction.equals("down")) {
            textSize = getTextSize();
            offsetY = 0;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (scrolling == true) {
            if (direction.equals("left")) {
                scrollLeft(canvas);
            } else if (direction.equals("right")) {
                scrollRight(canvas);
            } else if (direction.equals("up")) {
                scrollUp(canvas);
            } else if (direction.equals("down")) {
                scrollDown(canvas);
            }

            // Redraws every frame, so speed is in pixels per frame.
            invalidate();
        } else {
            super.onDraw(canvas);
        }
    }

    /**
     * left scrolling
     *
     * @param canvas
     */
    private void scrollLeft(Canvas canvas) {
        canvas.drawText(text, 0, text.length(), offsetX, offsetY, paint);
        offsetX -= speed;
        // Wraps once the text's right end has passed the left edge: with textWidth 120 and speed
        // 2, it restarts at viewWidth after offsetX reaches -120.
        if (offsetX <= -textWidth) {
            offsetX = viewWidth;
        }
    }

    /**
     * right scrolling
     *
     * @param canvas
     */
    private void scrollRight(Canvas canvas) {
        canvas.drawText(text, 0, text.length(), offsetX, offsetY, paint);
        offsetX += speed;
        // Wraps once the left end has passed the right edge, restarting fully hidden on the left.
        if (offsetX >= viewWidth) {
            offsetX = -textWidth;
        }
    }

    /**
     * up scrolling
     *
     * @param canvas
     */
    private void scrollUp(Canvas canvas) {

        canvas.drawText(text, 0, text.length(), offsetX, offsetY, paint);
        offsetY -= speed;
        // Resets once the baseline reaches the top, where the text sits just above the view.
        if (offsetY <= 0) {
            offsetY = viewHeight + textSize;
        }
    }

    /**
     * down scrolling
     *
     * @param canvas
     */
    private void scrollDown(Canvas canvas) {
        canvas.drawText(text, 0, text.length(), offsetX, offsetY, paint);
        offsetY += speed;
        // Starts at baseline 0, with the text hidden above the view, and wraps once the baseline
        // is one text size below the bottom.
        if (offsetY >= viewHeight + textSize) {
            offsetY = 0;
        }
    }
}
