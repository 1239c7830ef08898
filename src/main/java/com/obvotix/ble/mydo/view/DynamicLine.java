/*
 * Draws a scrolling polyline: inti fixes the x positions and vertical scale, and each setLinePoint
 * appends a y value, dropping the oldest once there are as many y values as x positions.
 */
package com.obvotix.ble.mydo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obvotix.ble.mydo.R;

import java.util.ArrayList;
import java.util.List;

public class DynamicLine extends View {
	private List<Integer> xListPoint =new ArrayList<Integer>();
	private List<Integer> yListPoint =new ArrayList<Integer>();
	Paint mPaint=new Paint();
	
	static int xNum=80;// number of horizontal segments
	static int yNum=20;// number of vertical levels
	
	int dem;
	int height;
	int top;

	public DynamicLine(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public DynamicLine(Context context, AttributeSet attrs){
	    super(context, attrs);
	}
	public DynamicLine(Context context) {
		super(context);	
	}
	public void inti(int top,int height,int width){
		// Width 810 gives steps of 10, so x positions run 0 to 800 plus 810, 82 in all.
		int length=width/xNum;
		xListPoint.clear();
		yListPoint.clear();
		xListPoint.add(0);
		for(int i=0;i<xNum;i++){
			xListPoint.add(length*(i+1));
		}
		if(length*xNum<width){
			xListPoint.add(width);
		}
		this.height=height;
		this.top=top;
		// Each level n is dem pixels tall; with height 400, dem is 20 and n of 5 lands at top +
		// 300.
		dem=height/yNum;
		mPaint.setColor(Color.WHITE);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(8);
		this.setBackgroundResource(R.drawable.line_pattern);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int sizeP=yListPoint.size();
		// Points pair by index, so the line grows rightward until full and then shifts left with
		// each new value.
		for(int i=0;i<sizeP-1;i++){
			canvas.drawLine(xListPoint.get(i), yListPoint.get(i),
					xListPoint.get(i+1), yListPoint.get(i+1), mPaint);
			}
	}
	//清空屏幕
	public void clear(){
		// The x positions are cleared too, so later points are dropped at once until inti runs
		// again.
		xListPoint.clear();
		yListPoint.clear();
	}
	
	// append a new level, dropping the oldest once the line is full
	public void setLinePoint(int n){
		yListPoint.add(top+(height-dem*n));
		int sizePx=xListPoint.size();
		if(yListPoint.size()>sizePx){
			yListPoint.remove(0);
		}
		//更新屏幕
		invalidate();
	}
}
