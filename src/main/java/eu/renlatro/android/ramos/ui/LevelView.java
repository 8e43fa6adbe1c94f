/*
 * Draws a cylindrical tank whose liquid fill height follows the ratio of a current level to a
 * maximum level, and prints the current level as text. Each setter stores its value, recomputes
 * mPercentFull and calls invalidate, so the next onDraw paints with the new ratio. mOvalHeight,
 * the 20dp height of the lid and surface ellipses, is fixed at construction. Every draw helper
 * turns the ratio into a y coordinate as height - height * mPercentFull, with y growing downward.
 * Layers are painted as background, liquid, outlines, then text, so each later layer sits on top.
 */
package eu.renlatro.android.ramos.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import eu.renlatro.android.ramos.R;

public class LevelView extends View {

    private float mCurrentLevel;
    private int mOvalHeight;
    private float mMaxLevel;
    /**
     * Fill ratio current/max. It is not clamped, so values above 1 place the surface above the top
     * of the view.
     */
    private float mPercentFull;

    public LevelView(final Context ctx, final AttributeSet attrs, final int defStyle) {
        super(ctx, attrs, defStyle);
        init();
    }

    public LevelView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LevelView(final Context context) {
        super(context);
        init();
    }

    private void init() {
        mOvalHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        // Both levels are still 0 here, so the float division gives NaN instead of throwing. Until
        // both setters have run, the ratio is NaN or infinite.
        mPercentFull = mCurrentLevel / mMaxLevel;
    }

    public void setMaxLevel(final float level) {
        mMaxLevel = level;
        mPercentFull = mCurrentLevel / mMaxLevel;
        invalidate();
    }

    public void setCurrentLevel(final float level) {
        mCurrentLevel = level;
        mPercentFull = mCurrentLevel / mMaxLevel;
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        drawFullBar(canvas);
        drawCurrentBar(canvas);
        drawStroke(canvas);
        drawText(canvas);
    }

    private void drawText(final Canvas canvas) {
        final String text = getContext().getString(R.string.format_currentlevel, mCurrentLevel);
        final TextPaint textPaint = new TextPaint();
        textPaint.setColor(getResources().getColor(R.color.text_tank_current));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, getResources().getDisplayMetrics()));
        textPaint.setAntiAlias(true);
        // The baseline sits one 24sp text height plus 5dp plus half an oval below the liquid
        // surface, capped at 5dp above the bottom. Example: a 400px view at density 2 has 40px
        // ovals. At 25% fill the surface is at 300, and the candidate 300+48+10+20=378 is under
        // the cap of 390. At 5% fill the candidate is 458, which is capped to 390.
        canvas.drawText(text, getWidth() / 2, Math.min(getHeight() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), getHeight() - getHeight() * mPercentFull + TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 24, getResources().getDisplayMetrics())
                + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()) + mOvalHeight / 2), textPaint);
    }

    private void drawFullBar(final Canvas canvas) {
        final Paint fullBarPaint = new Paint();

        // The gradient runs from the top down to where the bottom curve starts. CLAMP keeps the
        // end colours outside that span.
        final LinearGradient gradient = new LinearGradient(getWidth() / 2, 0, getWidth() / 2, getHeight() - mOvalHeight / 2, getResources().getColor(R.color.tank_full_top), getResources().getColor(R.color.tank_full_bottom),
                Shader.TileMode.CLAMP);

        fullBarPaint.setDither(true);
        fullBarPaint.setShader(gradient);
        fullBarPaint.setAntiAlias(true);

        final Path path = new Path();
        // A rectangle from the middle of the lid oval down to the middle of the bottom curve; the
        // lid oval drawn next covers its flat top edge.
        path.moveTo(0, mOvalHeight / 2);
        path.lineTo(getWidth(), mOvalHeight / 2);
        path.lineTo(getWidth(), getHeight() - mOvalHeight / 2);
        path.lineTo(0, getHeight() - mOvalHeight / 2);
        path.lineTo(0, mOvalHeight / 2);

        canvas.drawPath(path, fullBarPaint);

        final Paint topOvalPaint = new Paint();
        topOvalPaint.setColor(getResources().getColor(R.color.tank_full_top));

        topOvalPaint.setAntiAlias(true);
        topOvalPaint.setStyle(Paint.Style.FILL);

        canvas.drawOval(new RectF(0, 0, getWidth(), mOvalHeight), topOvalPaint);

    }

    private void drawCurrentBar(final Canvas canvas) {
        final Paint currentBarPaint = new Paint();
        currentBarPaint.setAntiAlias(true);
        final LinearGradient gradient = new LinearGradient(getWidth() / 2, getHeight() - getHeight() * mPercentFull, getWidth() / 2, getHeight(), getResources().getColor(R.color.tank_current_top),
                getResources().getColor(R.color.tank_current_bottom), Shader.TileMode.CLAMP);

        currentBarPaint.setShader(gradient);

        final Path path = new Path();
        path.moveTo(0, getHeight() - getHeight() * mPercentFull);
        path.lineTo(getWidth(), getHeight() - getHeight() * mPercentFull);
        path.lineTo(getWidth(), getHeight() - mOvalHeight / 2);

        // The first control point equals the current point, and the second lies half an oval below
        // the view bottom. This makes the bottom edge bulge downward into a rounded tank floor
        // that ends back at the left side.
        path.cubicTo(getWidth(), getHeight() - mOvalHeight / 2, getWidth() / 2, getHeight() + mOvalHeight / 2, 0, getHeight() - mOvalHeight / 2);
        path.lineTo(0, getHeight() - getHeight() * mPercentFull);

        canvas.drawPath(path, currentBarPaint);

        final Paint currentOvalPaint = new Paint();
        currentOvalPaint.setColor(getResources().getColor(R.color.tank_current_top));

        currentOvalPaint.setAntiAlias(true);
        currentOvalPaint.setStyle(Paint.Style.FILL);

        // Both edges are clamped so the surface oval never extends past the view bottom. At 0%
        // fill on a 400px view with 40px ovals, the rectangle spans 360 to 400 instead of 380 to
        // 420.
        canvas.drawOval(new RectF(0, Math.min(getHeight() - getHeight() * mPercentFull - mOvalHeight / 2, getHeight() - mOvalHeight), getWidth(),
                Math.min(getHeight() - getHeight() * mPercentFull + mOvalHeight / 2, getHeight())), currentOvalPaint);
    }

    private void drawStroke(final Canvas canvas) {
        final Paint strokePaint = new Paint();

        strokePaint.setAntiAlias(true);
        strokePaint.setColor(getResources().getColor(R.color.tank_stroke));

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));

        canvas.drawOval(new RectF(0, 0, getWidth(), mOvalHeight), strokePaint);
        canvas.drawOval(new RectF(0, Math.min(getHeight() - getHeight() * mPercentFull - mOvalHeight / 2, getHeight() - mOvalHeight), getWidth(),
                Math.min(getHeight() - getHeight() * mPercentFull + mOvalHeight / 2, getHeight())), strokePaint);

        // The side lines run between the centres of the lid and the bottom curve, matching the
        // edges of the full-bar rectangle.
        canvas.drawLine(0, mOvalHeight / 2, 0, getHeight() - mOvalHeight / 2, strokePaint);
        canvas.drawLine(getWidth(), mOvalHeight / 2, getWidth(), getHeight() - mOvalHeight / 2, strokePaint);

        // The bottom curve is outlined only while the surface oval is unclamped. At 400px height
        // with 40px ovals that means fill above 5%; below that, the clamped surface oval's outline
        // already forms the bottom edge.
        if(getHeight() - getHeight() * mPercentFull - mOvalHeight / 2 < getHeight() - mOvalHeight) {
	        final Path strokePath = new Path();
	
	        strokePath.moveTo(0, getHeight() - mOvalHeight / 2);
	        strokePath.cubicTo(0, getHeight() - mOvalHeight / 2, getWidth() / 2, getHeight() + mOvalHeight / 2, getWidth(), getHeight() - mOvalHeight / 2);
	
	        canvas.drawPath(strokePath, strokePaint);
    	}
    }

}
