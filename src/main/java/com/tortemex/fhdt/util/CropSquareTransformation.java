/*
 * Picasso transformation that cuts the centered square of the shorter side and scales it by a
 * fixed factor. key() includes the scale, so results for different scales are cached separately.
 */
package com.tortemex.fhdt.util;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso 变换：从图片中间裁出正方形，再按 scale 缩放（如 screenWidth / 640f，使 640 的图铺满屏宽）。
 */
public class CropSquareTransformation implements Transformation {

	private final float mScale;

	public CropSquareTransformation(float scale) {
		mScale = scale;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		// Example: an 800x600 source gives size 600, x 100 and y 0; scale 0.5 then gives a 300x300
		// result. max(1, ...) keeps a tiny scale from giving a zero size.
		int size = Math.min(source.getWidth(), source.getHeight());
		int x = (source.getWidth() - size) / 2;
		int y = (source.getHeight() - size) / 2;
		Bitmap square = Bitmap.createBitmap(source, x, y, size, size);
		int target = Math.max(1, Math.round(size * mScale));
		Bitmap result = target == size ? square : Bitmap.createScaledBitmap(square, target, target, true);
		// The intermediate and source bitmaps are recycled unless one of them is the returned
		// bitmap, since Picasso expects the source to be recycled when a new bitmap is returned.
		if (square != source && square != result) {
			square.recycle();
		}
		if (result != source) {
			source.recycle();
		}
		return result;
	}

	@Override
	public String key() {
		return "CropSquareTransformation(scale=" + mScale + ")";
	}
}
