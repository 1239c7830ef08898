/*
 * Draws its drawable cropped to a centered circle through a BitmapShader, with an optional stroke
 * border read from XML attributes. The drawable is turned into a bitmap only when a different
 * drawable instance appears, and each onDraw scales that bitmap to cover the circle. ImageView's
 * own drawing is never called, so scale type and padding play no part.
 */
package com.obvotix.ble.mydo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obvotix.ble.mydo.R;

/**
 * 圆形图片，可带边框 (border_color, border_width)
 */
public class CircleImageView extends ImageView {
	private int mBorderColor = Color.BLACK;
	private int mBorderWidth = 0;
	private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix mMatrix = new Matrix();
	private Drawable mDrawable;
	private Bitmap mBitmap;

	/**
	 * Views built in code keep the defaults, which means no border.
	 */
	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CircleImageView, defStyle, 0);
		mBorderWidth = a.getDimensionPixelSize(
				R.styleable.CircleImageView_border_width, 0);
		mBorderColor = a.getColor(R.styleable.CircleImageView_border_color,
				Color.BLACK);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		// Compared by identity, so conversion reruns only when a new drawable instance is set.
		if (drawable != mDrawable) {
			mDrawable = drawable;
			mBitmap = toBitmap(drawable);
		}
		if (mBitmap == null) {
			return;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(getWidth(), getHeight()) / 2f;

		// 图片居中裁剪铺满圆
		BitmapShader shader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		// E.g. a 200x100 view gives radius 50; a 400x300 bitmap scales by 100/300 to about 133x100
		// and is shifted to x 33.3, y 0, which centres it.
		float scale = 2 * radius
				/ Math.min(mBitmap.getWidth(), mBitmap.getHeight());
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate(cx - mBitmap.getWidth() * scale / 2, cy
				- mBitmap.getHeight() * scale / 2);
		shader.setLocalMatrix(mMatrix);
		mBitmapPaint.setShader(shader);
		// The image radius shrinks by the full border width so the ring sits outside the picture.
		canvas.drawCircle(cx, cy, radius - mBorderWidth, mBitmapPaint);

		if (mBorderWidth > 0) {
			mBorderPaint.setStyle(Paint.Style.STROKE);
			mBorderPaint.setColor(mBorderColor);
			mBorderPaint.setStrokeWidth(mBorderWidth);
			// A stroke is centred on its path, so radius minus half the width makes the ring fill
			// the outer band exactly.
			canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
		}
	}

	private Bitmap toBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables without an intrinsic size, such as plain colors, are drawn at the view's size.
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
		if (w <= 0 || h <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
