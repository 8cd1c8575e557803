/*
 * Draws a horizontal rounded bar filling the given fraction of the view's width, labelled with
 * that fraction as a percentage; set only stores the value.
 */
package kgm.check;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class ViewGraph extends View
{
    float fraction;
    static int dpi = DisplayMetrics.DENSITY_MEDIUM;

    public ViewGraph(Context context)
    {
        super(context);
    }

    public ViewGraph(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ViewGraph(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void set(float fraction)
    {
        this.fraction = fraction;
    }

    private static int get_pixel(int dpa)
    {
        // Scales a medium-density size by dpi; with dpi 240, 12 becomes 12*240/160 = 18 pixels.
        return dpa * dpi / DisplayMetrics.DENSITY_MEDIUM;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        int width = getWidth();
        int height = getHeight();
        int right = (int) (width * fraction);
        String text = Common.percent(fraction);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int textsize = get_pixel(12);
        paint.setTextSize(textsize);
        int tw = (int) Math.ceil(paint.measureText(text));
        int pad = get_pixel(2);
        paint.setColor(0xFFBBBBBB);
        canvas.drawRoundRect(new RectF(0, 0, right, height), get_pixel(2), get_pixel(2), paint);
        right += pad;
        // With width 200, text 30 wide and pad 2: fraction 0.5 puts the label at 102, while 0.95
        // gives 192, past left 168, so it is drawn at 168.
        int left = width - tw - pad;
        // keep the label inside the view when the bar is nearly full
        int x = right <= left ? right : left;
        paint.setColor(0x90444444);
        // The baseline sits half the spare height below the top plus the text size, roughly
        // centring the text vertically.
        canvas.drawText(text, x, (height - textsize) / 2 + textsize, paint);
    }
}
