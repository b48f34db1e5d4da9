/*
 * Custom View that holds a list of button rectangles and, only when Utils.FLAG_PROD is false,
 * outlines each in translucent red on screen. In production the paint alpha is zero and onDraw
 * returns at once, so the view stays invisible. init supplies the rectangles and a private bitmap
 * with its own canvas. The public string constants are not read anywhere in this class; they exist
 * for other code to use.
 */
package com.pelsalio.oriontv.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.pelsalio.oriontv.common.Utils;

import java.util.ArrayList;

public class RemoteLayoutView extends View {
    public static final int DEFAULT_COLOR = Color.TRANSPARENT;
    public static final int DEFAULT_BG_COLOR = Color.WHITE;
    public static final String JSON_HAS_IMAGE_TITLE = "hasImage";
    public static final String JSON_MODEL_TITLE = "model";
    public static final String JSON_IS_SMART_DEVICE = "isSmartDevice";
    public static final String JSON_SMART_DEVICE_TYPE = "smartDeviceType";
    public static final String JSON_IMAGE_NAME_TITLE = "imageName";
    public static final String JSON_RAW_NAME_TITLE = "rawFileName";
    public static final String JSON_META_DATA_TITLE = "metaData";
    public static final String JSON_BUTTONS_TITLE = "rButtons";
    public static final String JSON_SCREEN_SIZE_TITLE = "screenSizeDP";
    public static final String JSON_TRANSFORM_CODE_TITLE = "transformIrCode";
    public static final String JSON_CHANGE_TO_DP = "changeToDP";
    public static final String JSON_PATTERN_TYPE_INTERVAL_FLAG = "isPatternTypeIntervals";
    public static final String JSON_CONNECTION_INSTRUCTIONS = "connectionInstructions";
    public static final String JSON_CONNECTION_INSTRUCTIONS_TITLE = "title";
    public static final String JSON_CONNECTION_INSTRUCTIONS_INFO = "info";
    public static final String JSON_SHOW_MODEL_TITLE = "showModel";
    public static final String JSON_FREQ_TITLE = "freq";
    public static final String FIELD_NAME_NAME = "name";
    public static final String FIELD_NAME_WIDTH_DP = "w";
    public static final String FIELD_NAME_HEIGHT_DP = "h";
    public static final String FIELD_NAME_KEY_CODE = "keyCode";
    public static final String FIELD_NAME_HEX_CODE = "hexCode";
    public static final String FIELD_NAME_RECT_START_X = "rectStartX";
    public static final String FIELD_NAME_RECT_START_Y = "rectStartY";
    public static final String FIELD_NAME_RECT_END_X = "rectEndX";
    public static final String FIELD_NAME_RECT_END_Y = "rectEndY";
    public static final String RAW = "raw";

    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Paint mPaint;
    private int backgroundColor = DEFAULT_BG_COLOR;
    private ArrayList<Rect> remoteRectButtons;

    public RemoteLayoutView(Context context) {
        this(context, null);
    }

    /**
     * Production keeps a fully transparent paint. Other builds draw 3-pixel red outlines at alpha
     * 90 of 255, which leaves the content underneath visible.
     */
    public RemoteLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mPaint.setColor(DEFAULT_COLOR);
        if (Utils.FLAG_PROD) {
            mPaint.setAlpha(0);
        } else {
            mPaint.setColor(Color.RED);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(3.0f);
            mPaint.setAlpha(90);
        }
    }

    /**
     * Must be called before the first non-production draw, because onDraw uses the rect list and
     * mCanvas. invalidate only schedules a redraw, so it is harmless that the bitmap is created
     * after it. Bitmap.createBitmap throws if either size is zero or negative.
     */
    public void init(int bitmapWidth, int bitmapHeight, ArrayList<Rect> rects) {
        // Copies the list, so later changes to the caller's list do not change what is drawn.
        remoteRectButtons = new ArrayList<>(rects);
        invalidate();
        mBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (Utils.FLAG_PROD) return;

        canvas.save();
        // Fills the private bitmap, not the screen; only the rectangles below reach the view's
        // canvas.
        mCanvas.drawColor(backgroundColor);
        drawButtons(canvas);
        canvas.restore();
        canvas.getClipBounds();
    }

    /**
     * Rectangles are drawn as given, in the view's own coordinates, with no scaling.
     */
    private void drawButtons(Canvas canvas) {
        for (Rect r : remoteRectButtons) {
            canvas.drawRect(r, mPaint);
        }
    }

}
