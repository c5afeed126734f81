// Stand-in for the maker's barcode feature (io.dcloud.feature.barcode.b.b, obfuscated name): decodes a picture with zxing core's MultiFormatReader.
package io.dcloud.feature.barcode.b;

import android.graphics.Bitmap;

import com.dcloud.zxing.Result;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public class b {
	/** The code in the picture, or null when there is no picture or no code in it. */
	public static Result a(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			return new Result(new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints));
		} catch (ReaderException e) {
			return null;
		}
	}
}
