// Stand-in for com.kyanogen.signatureview.SignatureView, a signature pad view library that is not
// available here (its setReference/setTime/setCustomerName were the project's own additions). A
// small working View: black finger strokes on white, with the reference, time and customer name
// drawn in the top-left corner. Everything is drawn into a backing Bitmap of the view's size,
// which getSignatureBitmap() copies.
package com.kyanogen.signatureview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class SignatureView extends View {

    private final Path path = new Path();
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Bitmap bitmap;
    private Canvas bitmapCanvas;

    private boolean enableSignature = true;
    private String reference;
    private String time;
    private String customerName;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics()));
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
    }

    /** When false, touches are ignored and nothing is drawn. */
    public void setEnableSignature(boolean enableSignature) {
        this.enableSignature = enableSignature;
    }

    public void setReference(String reference) {
        this.reference = reference;
        refresh();
    }

    public void setTime(String time) {
        this.time = time;
        refresh();
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
        refresh();
    }

    /** Removes the strokes; the texts stay. */
    public void clearCanvas() {
        path.reset();
        refresh();
    }

    /** A copy of what the view shows: white background, texts and strokes, at the view's size. */
    public Bitmap getSignatureBitmap() {
        if (bitmap != null) {
            return bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        Bitmap b = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        render(new Canvas(b));
        return b;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
        } else {
            bitmap = null;
            bitmapCanvas = null;
        }
        refresh();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        } else {
            render(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableSignature) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                // A tap leaves a dot.
                path.lineTo(x + 0.1f, y);
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                break;
            default:
                return false;
        }
        refresh();
        return true;
    }

    private void refresh() {
        if (bitmapCanvas != null) {
            render(bitmapCanvas);
        }
        invalidate();
    }

    private void render(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        float lineHeight = textPaint.getFontSpacing();
        float margin = lineHeight / 2;
        float y = margin + lineHeight;
        for (String text : new String[] {reference, time, customerName}) {
            if (text != null && !text.isEmpty()) {
                canvas.drawText(text, margin, y, textPaint);
                y += lineHeight;
            }
        }
        canvas.drawPath(path, strokePaint);
    }
}
