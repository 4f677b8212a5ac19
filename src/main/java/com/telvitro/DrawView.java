/*
 * Draws one anti-aliased stroked arc inside an oval whose bounds, stroke width and sweep angle are
 * held in fields set through the setters. None of the setters calls invalidate, so after changing
 * values the caller must get the view redrawn before onDraw shows them.
 */
package com.telvitro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class DrawView extends View {

	private float mleft, mtop, mright, mbottom;
	/**
	 * Sweep in degrees, measured clockwise from the fixed start angle of 132 degrees; for example
	 * 90 draws the arc from 132 to 222 degrees.
	 */
	private int mjiaodu;

	public int getMjiaodu() {
		return mjiaodu;
	}

	public void setMjiaodu(int mjiaodu) {
		this.mjiaodu = mjiaodu;
	}

	public float getMleft() {
		return mleft;
	}

	public void setMleft(float mleft) {
		this.mleft = mleft;
	}

	public float getMtop() {
		return mtop;
	}

	public void setMtop(float mtop) {
		this.mtop = mtop;
	}

	public float getMright() {
		return mright;
	}

	public void setMright(float mright) {
		this.mright = mright;
	}

	public float getMbottom() {
		return mbottom;
	}

	public void setMbottom(float mbottom) {
		this.mbottom = mbottom;
	}

	/**
	 * Stroke width in pixels, 4 unless changed.
	 */
	private int solidw = 4;

	public int getSolidw() {
		return solidw;
	}

	public void setSolidw(int solidw) {
		this.solidw = solidw;
	}

	private Context mcontext;

	public DrawView(Context context) {
		super(context);
		mcontext = context;
	}

	// 重写onDraw方法
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		Paint p = new Paint(); // 创建画笔
		// The color is looked up from resources on every draw.
		p.setColor(mcontext.getResources().getColor(R.color.rate_progress));
		p.setStrokeWidth(getSolidw());
		p.setStyle(Paint.Style.STROKE);
		p.setAntiAlias(true);
		// Bounds are in the view's own pixel coordinates; for example 0, 0, 200, 200 gives a
		// circle 200 pixels across.
		RectF oval2 = new RectF(getMleft(), getMtop(), getMright(), getMbottom());
		// 画弧，第一个参数是RectF：该类是第二个参数是角度的开始
		// 第三个参数是多少度
		// 第四个参数是真的时候画扇形，是假的时候画弧线
		canvas.drawArc(oval2, 132, getMjiaodu(), false, p);

	}

}
