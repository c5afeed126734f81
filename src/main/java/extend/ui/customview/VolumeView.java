/*
 * Draws 2*maxVolume-1 bars across the width, tallest in the middle and shorter toward both ends.
 * Bars whose distance from the middle is less than currentVolume take the volume color. Each
 * setter clamps its value and calls invalidate to redraw.
 */
package extend.ui.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 音量条：从中间向两侧排开 maxVolume 根竖条，当前音量内的竖条用音量颜色画出，其余为浅色。
 */
public class VolumeView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int maxVolume = 7;
	private int currentVolume = 1;
	private int volumeColor = 0xff1e90ff;

	public VolumeView(Context context) {
		super(context);
	}

	public VolumeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxVolume(int maxVolume) {
		this.maxVolume = Math.max(1, maxVolume);
		invalidate();
	}

	public void setVolumeColor(int color) {
		this.volumeColor = color;
		invalidate();
	}

	/**
	 * @param level 1 到 maxVolume
	 */
	public void setCurrentVolume(int level) {
		// Clamped to the range 0..maxVolume; 0 leaves every bar grey.
		this.currentVolume = Math.max(0, Math.min(level, maxVolume));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int bars = maxVolume * 2 - 1;
		float slot = getWidth() / (float) bars;
		int middle = maxVolume - 1;
		for (int i = 0; i < bars; i++) {
			int distance = Math.abs(i - middle);
			paint.setColor(distance < currentVolume ? volumeColor : 0xffdddddd);
			// Example with maxVolume 7 and currentVolume 2: there are 13 bars and the middle index
			// is 6. Indexes 5 to 7 are colored, the middle bar is full height, and the end bars
			// (distance 6) are 1/7 of it.
			float barHeight = getHeight() * (maxVolume - distance) / (float) maxVolume;
			float top = (getHeight() - barHeight) / 2;
			// Each bar fills the middle half of its slot, leaving a quarter-slot gap on each side.
			canvas.drawRect(i * slot + slot / 4, top, i * slot + slot * 3 / 4, top + barHeight, paint);
		}
	}
}
