/*
 * Draws a bar chart of up to 40 values over a baseline, with a dashed goal line labelled in
 * millilitres and optional text under each bar. setup() stores labels and goal and update() stores
 * values; each then recomputes bar width, gap and the largest value in setupViews() and redraws.
 * If no width has been laid out yet, a layout listener does that recomputation once instead.
 * onDraw() draws the baseline, the goal line and then the bars, and the goal step may raise
 * mValueMax, which the bar step then uses as its scale.
 */
package com.pridator.drinkwaterreminder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.utils.SScreen;

public class StatBarChart extends View {
    private static final String TAG = StatBarChart.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Capacity of the value and label arrays; setup() and update() drop input beyond this count.
     */
    private static final int ITEM_MAX = 40;

    private static final int DEFAULT_GOAL = 1000;

    private static final float MARGIN_TOP_DP = 3;

    private static final float GOAL_LINE_SIZE_DP = 1;
    /**
     * Highest position, measured from the top, the goal line may take; drawGoalInfo() enlarges the
     * value scale rather than draw the line above it.
     */
    private static final float GOAL_LINE_Y_MIN_DP = 26.5f;
    private static final float GOAL_LINE_DASH_DP = 2;
    private static final float GOAL_TEXT_AREA_W_DP = 30;
    private static final float GOAL_TEXT_AREA_H_DP = 12;
    private static final float GOAL_TEXT_SIZE_DP = 8;
    private static final float BASE_LINE_Y_DP = 95;
    private static final float BASE_LINE_MARGIN_DP = 25;
    private static final float BASE_LINE_SIZE_DP = 0.5f;
    private static final float LABEL_TEXT_H_DP = 21;
    private static final float LABEL_TEXT_SIZE_DP = 10;

    private static final float BAR_MARGIN_DP = 5;
    private static final float BAR_H_MIN_DP = 1;
    private static final float BAR_W_MAX_DP = 10;

    private final float[] mArrItem = new float[ITEM_MAX];
    private int mArrItemSize = 0;

    private final String[] mArrLabel = new String[ITEM_MAX];
    private int mArrLabelSize = 0;

    private int mCanvasWidth, mCanvasHeight;
    /**
     * True while setupViews() still waits for a laid-out width; until then setup() and update()
     * only store data.
     */
    private boolean mLayoutPending;

    private float mBarWidth, mBarGap, mMarginW;
    /**
     * Value mapped to full bar height: the largest item after setupViews(), possibly raised by
     * drawGoalInfo() to keep the goal line low enough.
     */
    private float mValueMax;
    private int mGoal = DEFAULT_GOAL;

    private Paint mPaint, mPaintCap, mPaintBaseLine;
    private Paint mPaintGoalLine, mPaintGoalText, mPaintLabelText;

    private final RectF mRectF = new RectF();

    public StatBarChart(final Context context) {
        this(context, null);
    }

    public StatBarChart(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatBarChart(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public StatBarChart(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // Bars are drawn as thick stroked lines, with the stroke width set to the bar width in
        // setupViews().
        mPaint.setStyle(Paint.Style.STROKE);

        mPaintCap = new Paint();
        mPaintCap.setAntiAlias(true);
        mPaintCap.setStyle(Paint.Style.FILL);
        int color = ContextCompat.getColor(getContext(), R.color.colorSbcGradientStart);
        mPaintCap.setColor(color);

        mPaintBaseLine = new Paint();
        mPaintBaseLine.setAntiAlias(true);
        mPaintBaseLine.setStyle(Paint.Style.STROKE);
        color = ContextCompat.getColor(getContext(), R.color.colorSbcBaseLine);
        mPaintBaseLine.setColor(color);
        mPaintBaseLine.setStrokeWidth(SScreen.dp2Px(BASE_LINE_SIZE_DP));

        mPaintGoalLine = new Paint();
        mPaintGoalLine.setAntiAlias(true);
        mPaintGoalLine.setStyle(Paint.Style.STROKE);
        color = ContextCompat.getColor(getContext(), R.color.colorSbcGoalLine);
        mPaintGoalLine.setColor(color);
        mPaintGoalLine.setStrokeWidth(SScreen.dp2Px(GOAL_LINE_SIZE_DP));
        float dash = SScreen.dpToPx(GOAL_LINE_DASH_DP);
        mPaintGoalLine.setPathEffect(new DashPathEffect(new float[] {dash, dash}, 0));

        mPaintGoalText = new Paint();
        mPaintGoalText.setAntiAlias(true);
        mPaintGoalText.setStyle(Paint.Style.FILL);
        mPaintGoalText.setTextAlign(Paint.Align.RIGHT);
        mPaintGoalText.setTextSize(SScreen.dpToPx(GOAL_TEXT_SIZE_DP));
        color = ContextCompat.getColor(getContext(), R.color.colorSbcText);
        mPaintGoalText.setColor(color);
        mPaintGoalText.setTypeface(Typeface.SANS_SERIF);

        mPaintLabelText = new Paint();
        mPaintLabelText.setAntiAlias(true);
        mPaintLabelText.setStyle(Paint.Style.FILL);
        mPaintLabelText.setTextAlign(Paint.Align.RIGHT);
        mPaintLabelText.setTextSize(SScreen.dpToPx(LABEL_TEXT_SIZE_DP));
        // This second setTextAlign call replaces RIGHT, so labels end up centred under their bars.
        mPaintLabelText.setTextAlign(Paint.Align.CENTER);
        color = ContextCompat.getColor(getContext(), R.color.colorSbcText);
        mPaintLabelText.setColor(color);
        mPaintLabelText.setTypeface(Typeface.SANS_SERIF);

        // With a width already present, geometry is computed now; otherwise the listener computes
        // it at the first layout with a positive width and ignores every later layout.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && getWidth() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    /**
     * With no items, bar width stays zero, which makes drawBarsLabels() skip drawing; mValueMax is
     * then left unchanged.
     */
    private void setupViews() {
        mCanvasWidth = getWidth();
        mCanvasHeight = getHeight();

        mBarWidth = 0;
        if (mArrItemSize > 0) {
            mMarginW = SScreen.dpToPx(GOAL_TEXT_AREA_W_DP);

            // Splits the inner width into 2n-1 equal slots, one per bar and one per gap. Assuming
            // one pixel per dp, a 360 px view with 30 px margins and 7 items gives slots of 300/13
            // ≈ 23 px, over the 10 px cap, so bars get 10 px and gaps (300-70)/6 ≈ 38 px. With 31
            // items a slot is about 4.9 px, and bar and gap both take it.
            float slot = (mCanvasWidth - mMarginW * 2)  / (mArrItemSize * 2 - 1);
            float max = SScreen.dpToPx(BAR_W_MAX_DP);
            if (slot > max) {
                mBarWidth = max;
                // With a single item there is no gap, and Math.max keeps the divisor at one.
                mBarGap = (mCanvasWidth - mMarginW * 2 - mBarWidth * mArrItemSize) / Math.max(mArrItemSize - 1, 1);
            } else {
                mBarWidth = slot;
                mBarGap = slot;
            }

            mPaint.setStrokeWidth(mBarWidth);

            // Seeding from the first item means all-zero data gives a maximum of zero, which
            // drawGoalInfo() then replaces.
            mValueMax = mArrItem[0];
            for (int i = 0; i < mArrItemSize; i++) {
                if (mArrItem[i] > mValueMax) {
                    mValueMax = mArrItem[i];
                }
            }
        }
    }

    @Override
    public void onDraw(final Canvas canvas) {
        drawBaseLine(canvas);
        drawGoalInfo(canvas);
        drawBarsLabels(canvas);
    }

    private void drawBaseLine(final Canvas canvas) {
        if (mCanvasWidth <= 0 || mCanvasHeight <= 0) {
            return;
        }

        float mg = SScreen.dpToPx(BASE_LINE_MARGIN_DP);
        float y = SScreen.dpToPx(BASE_LINE_Y_DP);
        canvas.drawLine(mg, y, mCanvasWidth - mg, y, mPaintBaseLine);
    }

    /**
     * Puts the line where a goal-sized bar would end. In dp, with a top margin of 3 and a baseline
     * at 95, a maximum of 2000 and a goal of 1000 give 3 + 92 × 1000/2000 = 49. If the maximum is
     * at most the goal, or the line would land above 26.5, it is pinned at 26.5 and mValueMax
     * becomes 92 × goal / 68.5, about 1343 for a goal of 1000. Redrawing with that raised value
     * maps the goal back to 26.5, so the line stays put.
     */
    private void drawGoalInfo(final Canvas canvas) {
        float margin = SScreen.dpToPx(MARGIN_TOP_DP);
        float baseY = SScreen.dpToPx(BASE_LINE_Y_DP);

        if (mCanvasWidth <= 0 || mCanvasHeight <= baseY) {
            return;
        }

        float mg = SScreen.dpToPx(BASE_LINE_MARGIN_DP);
        float y = 0;
        if (mValueMax > mGoal) {
            y = margin + (baseY - margin) * (mValueMax - mGoal) / mValueMax;
        }

        float yMin = SScreen.dpToPx(GOAL_LINE_Y_MIN_DP);
        if (y < yMin) {
            y = yMin;
            mValueMax = (baseY - margin) * mGoal / (baseY - yMin);
        }

        canvas.drawLine(mg, y, mCanvasWidth - mg, y, mPaintGoalLine);

        // Right-aligned to the 30 dp side margin and placed 12 dp below the line.
        canvas.drawText(mGoal + getContext().getString(R.string.unit_ml),
                SScreen.dpToPx(GOAL_TEXT_AREA_W_DP),
                y + SScreen.dpToPx(GOAL_TEXT_AREA_H_DP),
                mPaintGoalText);
    }

    /**
     * Each bar is a gradient stroke from its scaled top down to the baseline, topped with a
     * half-circle cap, with its label drawn below.
     */
    private void drawBarsLabels(final Canvas canvas) {
        float margin = SScreen.dpToPx(MARGIN_TOP_DP);
        float baseY = SScreen.dpToPx(BASE_LINE_Y_DP);

        if (mCanvasWidth <= 0 || mCanvasHeight <= baseY || mBarWidth <= 0) {
            return;
        }

        float zeroBar = SScreen.dpToPx(BAR_H_MIN_DP);

        int colorStart = ContextCompat.getColor(getContext(), R.color.colorSbcGradientStart);
        int colorEnd = ContextCompat.getColor(getContext(), R.color.colorSbcGradientEnd);

        for (int i = 0; i < mArrItemSize; i++) {
            float x = mMarginW + i * (mBarWidth + mBarGap) + mBarWidth / 2;
            // Half a bar width is reserved for the cap: a value equal to mValueMax puts the stroke
            // end at margin + w/2, so the cap's top touches margin, while a zero value lands
            // exactly on the baseline.
            float y = margin +
                    (baseY - margin - mBarWidth / 2) * (mValueMax - mArrItem[i]) / mValueMax +
                    mBarWidth / 2;
            Shader shader = new LinearGradient(x, y, x, baseY, new int[] { colorStart, colorEnd }, null, Shader.TileMode.REPEAT);
            mPaint.setShader(shader);

            boolean isZero = false;
            // Bars shorter than 1 dp, zero values included, are stretched to a 1 dp stub and drawn
            // without a cap.
            if (baseY - y < zeroBar) {
                isZero = true;
                y = baseY - zeroBar;
            }
            canvas.drawLine(x, y, x, baseY, mPaint);

            if (!isZero) {
                mRectF.left = x - mBarWidth / 2;
                mRectF.top = y - mBarWidth / 2;
                mRectF.right = x + mBarWidth / 2;
                mRectF.bottom = y + mBarWidth / 2;
                // A start angle of -180 with a 180 sweep fills the upper half circle centred on
                // the stroke end, rounding the bar top.
                canvas.drawArc(mRectF, -180, 180, false, mPaintCap);
            }

            String label = "";
            // Indexes past the label count, as well as empty strings, draw no text.
            if (i < mArrLabelSize) {
                label = mArrLabel[i];
            }
            if (!label.isEmpty()) {
                canvas.drawText(label, x, baseY + SScreen.dpToPx(LABEL_TEXT_H_DP), mPaintLabelText);
            }
        }
    }

    /**
     * Copies up to 40 labels; a null array keeps the previous labels, and a goal of zero or less
     * falls back to DEFAULT_GOAL.
     */
    public void setup(final String[] labels, final int goal) {
        if (labels != null) {
            for (mArrLabelSize = 0; mArrLabelSize < labels.length && mArrLabelSize < ITEM_MAX; mArrLabelSize++) {
                mArrLabel[mArrLabelSize] = labels[mArrLabelSize];
            }
        }
        mGoal = goal;
        if (mGoal <= 0) {
            mGoal = DEFAULT_GOAL;
        }

        if (!mLayoutPending) {
            setupViews();
            invalidate();
        }
    }

    /**
     * Copies up to 40 values as floats; a null array keeps the previous values. Before the first
     * layout this only stores data, and the layout listener draws it later.
     */
    public void update(final int[] items) {
        if (items != null) {
            for (mArrItemSize = 0; mArrItemSize < items.length && mArrItemSize < ITEM_MAX; mArrItemSize++) {
                mArrItem[mArrItemSize] = items[mArrItemSize];
            }
        }
        if (!mLayoutPending) {
            setupViews();
            invalidate();
        }
    }

    private static void log(final String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
