package com.zentetix.miacore.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a code (a voucher's vcode...) as a black-on-white bitmap in the barcode format of that
 * ZXing name (QR_CODE, CODE_128...; QR_CODE for an unknown or missing name), with zxing core.
 */
public final class QRCodeEncoder {

	private QRCodeEncoder() {
	}

	/**
	 * The code drawn dimension pixels wide (and high, for square formats); null when there is no
	 * text to encode.
	 */
	public static Bitmap encodeVCodeAsBitmap(String text, int dimension, String type) throws WriterException {
		if (text == null || text.length() == 0 || dimension <= 0) {
			return null;
		}
		BarcodeFormat format = BarcodeFormat.QR_CODE;
		try {
			if (type != null) {
				format = BarcodeFormat.valueOf(type);
			}
		} catch (IllegalArgumentException e) {
			format = BarcodeFormat.QR_CODE;
		}
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix;
		try {
			matrix = new MultiFormatWriter().encode(text, format, dimension, dimension, hints);
		} catch (IllegalArgumentException e) {
			// the text cannot be written in that format (letters in an ITF code...)
			throw new WriterException(e.getMessage());
		}
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
