/*
 * Builder collects the size, quiet zone and two colours. build hands that Builder itself to the
 * encoder, which reads it on each encode call, so later setter calls on the same Builder change
 * it. encode asks zxing for a module matrix at the requested size and paints each cell with one of
 * the two colours into an ARGB_8888 bitmap.
 */
package object.gwell.lib.zxing;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws text as a QR code into a bitmap of the size, padding and colours that its Builder sets.
 */
public class QRCodeEncode {
	private final Builder mBuilder;

	private QRCodeEncode(Builder builder) {
		mBuilder = builder;
	}

	// The QR code of content, or null where it can't be encoded.
	public Bitmap encode(String content) {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.MARGIN, mBuilder.padding);
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, mBuilder.width,
					mBuilder.height, hints);
		} catch (WriterException e) {
			return null;
		}
		// The size is read back from the matrix, because zxing widens the output when the
		// requested size is smaller than the code with its margin.
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Row-major order: with width 300, the cell at x=5, y=2 lands at 2*300+5 = 605.
				pixels[y * width + x] = matrix.get(x, y) ? mBuilder.codeColor : mBuilder.backgroundColor;
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	public static class Builder {
		int backgroundColor;
		int codeColor;
		int padding;
		int width;
		int height;

		public Builder setBackgroundColor(int color) {
			backgroundColor = color;
			return this;
		}

		public Builder setCodeColor(int color) {
			codeColor = color;
			return this;
		}

		// The quiet zone around the code, in modules.
		public Builder setOutputBitmapPadding(int padding) {
			this.padding = padding;
			return this;
		}

		public Builder setOutputBitmapWidth(int width) {
			this.width = width;
			return this;
		}

		public Builder setOutputBitmapHeight(int height) {
			this.height = height;
			return this;
		}

		public QRCodeEncode build() {
			return new QRCodeEncode(this);
		}
	}
}
