/*
 * Draws one row's part of a vertical trip line, with colored circles for start, transfer and end
 * points. onLayout sets the line's height and horizontal center from the view bounds. setType
 * chooses which circles onDraw adds by testing bit flags taken from PathStyle.flags, and setColor
 * tints the line. The screen density and the three circle paints are static, so the first view
 * created sets them up for all rows.
 */
package com.brimenex.mctstracker.directions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import pathstyle.PathStyle;

public class ListPathView extends View 
{
	private static final int startFlag = PathStyle.flags[0];
	private static final int transferFlag = PathStyle.flags[2];
	private static final int endFlag = PathStyle.flags[3];
	
	/**
	 * Taken from the first view's display metrics and then shared. Sizes are scaled by it, so a
	 * 14-unit radius at density 2.0 is 28 pixels.
	 */
	public static float density = 0F;
	
	private static Paint transferPaint = null;
	private static Paint startPaint = null;
	private static Paint endPaint = null;

    private Paint linePaint;

    private float centerX =	0;

	private int type;
    
    private float height = 0;

	public ListPathView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		if (density < .001) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            density = metrics.density;
		}
		
		initPaints();		
	}

	/**
	 * The line paint belongs to each view, so setColor tints only this row. The circle paints are
	 * static and are created only once.
	 */
	private void initPaints() 
	{

		linePaint = new Paint();
		linePaint.setStrokeWidth(6F * density);
		linePaint.setARGB(128, 128, 128, 128);
		
		if (transferPaint == null) {
			transferPaint = new Paint();
			transferPaint.setColor(0xffB872F9);
		}
		
		if (startPaint == null) {
			startPaint = new Paint();
			startPaint.setColor(0xff36A534);
		}
		
		if (endPaint == null) {
			endPaint = new Paint();
			endPaint.setColor(0xffE75A57);
		}
		
	}

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawLine(centerX, 0, centerX, height, linePaint);
        
        boolean circleDrawn = false;
        
        // A start flag puts a circle at the top, in the transfer color when the transfer flag is
        // also set.
        if ((type & startFlag) > 0) {
        	Paint p = (type & transferFlag) > 0 ? transferPaint : startPaint;
        	canvas.drawCircle(centerX, 0, 14F * density, p);
        	circleDrawn = true;
        }
        
        if (!circleDrawn) {
	        if ((type & transferFlag) > 0) {
	        	// When the end flag is also set, the transfer circle moves to the top and leaves
	        	// the bottom for the end circle. For example, transfer plus end draws circles at
	        	// y=0 and at y=height.
	        	float cy = (type & endFlag) > 0 ? 0F : height / 2;
	        	canvas.drawCircle(centerX, cy, 14F * density, transferPaint);
	        	circleDrawn = true;
	        }
        }
        
        if ((type & endFlag) > 0) {
        	Paint p = (type & transferFlag) > 0 && !circleDrawn ? transferPaint : endPaint;
        	canvas.drawCircle(centerX, height, 14F * density, p);
        }
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
    {
        if (changed) { // Only recompute the line geometry when the layout changed.
            height = bottom - top;
            
            // Floating-point division keeps half pixels, so a width of 41 gives a center of 20.5.
            centerX = (float) ((right - left) / 2.0);
        }
        

        super.onLayout(changed, left, top, right, bottom);
    }

    public void setColor(int color) {
        linePaint.setColor(color);
    }
    
	public void setType(int type) {
		this.type = type;
	}

}
