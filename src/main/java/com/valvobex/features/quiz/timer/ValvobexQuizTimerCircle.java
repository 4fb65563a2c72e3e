/*
 * Draws elapsed time as a filled pie wedge starting at 12 o'clock and growing clockwise, so ratio
 * 0 draws nothing and ratio 0.25 fills the quarter from the top to the right side. The timer sets
 * the ratio every tick. setBlink and reset only change the paint colour, which appears at the next
 * redraw that setRatio's invalidate triggers.
 */
package com.valvobex.features.quiz.timer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.valvobex.general.ValvobexResources;

public class ValvobexQuizTimerCircle extends View {
	
	private Paint paint;
	private Path path;
	private float ratio;
	private RectF circle;
	private int width;
	private int height;
	private int baseColor;
	private int blink1Color;
	private int blink2Color;

	public ValvobexQuizTimerCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		baseColor = context.getResources().getColor(ValvobexResources.getResourceId("color/valvobexQuizTimerBase"));
		blink1Color = context.getResources().getColor(ValvobexResources.getResourceId("color/scringoQuizTimerBlink1"));
		blink2Color = context.getResources().getColor(ValvobexResources.getResourceId("color/scringoQuizTimerBlink2"));
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		path = new Path();	
	}
	
	public void setRatio(float aRatio) {
		ratio = aRatio;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The bounding oval is rebuilt only when the view size changes.
		if ((getWidth() != width) || (getHeight() != height)) {
			width = getWidth();
			height = getHeight();
			
			circle = new RectF(0, 0, width, height);
		}
		
		if (ratio == 0) {
			return;
		}
		
		if (ratio >= 1) {
			// if ratio is >= to 1 the circle does nothing and while path.arcTo is not supposed to do nothing on 360 degree it seems to behave like that
			ratio = 0.999999f;
		}
		
		// In Android angles 0 is three o'clock and angles grow clockwise, so 270 is the top.
		float startAngle = 270;
		float sweepAngle = ratio * 360;
		
		path.reset();
		path.moveTo(width/2, height/2);
		path.lineTo(width/2, 0);
		path.arcTo(circle, startAngle, sweepAngle);
		path.lineTo(width/2, height/2);
		path.close();
		
		canvas.drawPath(path, paint);
	}

	public void setBlink(boolean dark) {
		if (dark) {
			paint.setColor(blink1Color);
		} else {
			paint.setColor(blink2Color);
		}
	}

	public void reset() {
		paint.setColor(baseColor);
	}
	
}
