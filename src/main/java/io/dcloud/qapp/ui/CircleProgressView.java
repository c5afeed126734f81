/*
 * Draws a round-clipped avatar (or a grey placeholder disc), a thin outer ring, and a clockwise
 * arc that grows by two degrees every frame. configure must run before the view is measured or
 * drawn. It fixes the view size and computes every rectangle, radius and clip path, which
 * onMeasure and onDraw only read. Each draw helper resets the one shared Paint first, and the arc
 * helper ends by calling invalidate, so the view animates without a timer for as long as it is
 * drawn.
 */
package io.dcloud.qapp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class CircleProgressView extends View {
    //显示的头像
    Bitmap bitmap = null;
    //视图宽度
    int width;
    //视图高度
    int height;
    //实际显示的头像的宽度
    int innerWidth;
    //实际显示的头像的高度
    int innerHeight;
    //描边的宽度
    int strokeWidth;
    //加载进度线条的宽度
    int arcStrokeWidth;
    //外框中心点X
    int centerX;
    //外框中心点Y
    int centerY;
    //圆周半径
    int radius;
    //头像显示的区域的左边距
    int boundsLeft;
    //头像显示的区域的上边距
    int boundsTop;
    //加载的进度条的边距（左上右下都有）
    int arcLeft;
    int arcTop;
    int arcRight;
    int arcBottom;
    //绘制进度条的区域的宽度
    int arcWidth;
    //绘制进度条的区域的高度
    int arcHeight;
    //表示当前进度条的绘制起始角度，默认为270，进度绘制顺序为顺时针
    int startAngle;
    //表示当前进度条的绘制偏移角度，默认也为270
    int startOffset;
    //进度条的弧度值
    int sweepAngle;
    //进度条的颜色
    int arcColor;
    //外框线条颜色
    int circleColor;
    /**
     * Area the avatar is drawn in, inset by four stroke widths on each side.
     */
    RectF bounds;
    /**
     * Square the progress arc follows, inset by one stroke width.
     */
    RectF arcBounds;

    private DisplayMetrics metrics;
    Paint paint = new Paint();
    Path clipPath = new Path();
    /**
     * Kept in sync by setBackgroundColor and used for the band that masks the avatar's edge.
     */
    int backgroundColor = Color.WHITE;
    PaintFlagsDrawFilter drawFilter = null;

    public CircleProgressView(Context context) {
        super(context);
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        backgroundColor = color;
    }

    /**
     * Converts dp to px with the display metrics, which are read once and cached on first use.
     */
    float toPx(float dp) {
        if(metrics == null) {
            metrics = getResources().getDisplayMetrics();
        }
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * Recycles the bitmap held before, then keeps the new one. Drawing checks isRecycled, so a
     * recycled bitmap shows the placeholder instead.
     */
    public void setBitmap(Bitmap bitmap) {
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
        }
        this.bitmap = bitmap;
    }

    /**
     * Sizes come from the given width and height, and positions are offset by getLeft and getTop
     * as they stand at this call; later layout moves do not update them. Example for a 130 px
     * square with a 2 px stroke and left/top 0: innerWidth 114, bounds from 8 to 122, ring radius
     * 63, arc rectangle from 2 to 128.
     */
    public void configure(Bitmap bitmap, int width, int height, int strokeWidth, int circleColor, int arcColor) {
        int x = getLeft();
        int y = getTop();
        //实际显示的图片
        this.bitmap = bitmap;
        //Bitmap画布的宽度和高度
        this.width = width;
        this.height = height;
        //描边线宽度
        this.strokeWidth = strokeWidth;
        //图片显示的内容大小
        this.innerWidth = width - this.strokeWidth * 8;
        this.innerHeight = this.height - this.strokeWidth * 8;
        //图片的显示的边界
        this.boundsLeft = ((width - this.innerWidth) / 2) + x;
        this.boundsTop = ((this.height - this.innerHeight) / 2) + y;
        this.bounds = new RectF(this.boundsLeft, this.boundsTop, this.boundsLeft + this.innerWidth, this.boundsTop + this.innerHeight);
        //图片整形裁剪的区域
        this.clipPath.reset();
        // The corner radii here are at least half the inner size (65 against 57 in the example
        // above), which makes the clip the circle inscribed in bounds.
        this.clipPath.addRoundRect(this.bounds, this.boundsLeft + (this.innerWidth / 2), this.boundsTop + (this.innerHeight / 2), Path.Direction.CCW);
        //外框半径
        this.radius = width / 2 - this.strokeWidth;
        this.arcColor = arcColor;
        this.circleColor = circleColor;
        //然后就是标示当前加载的环绕的弧线
        this.centerX = (width / 2) + x;
        this.centerY = (this.height / 2) + y;
        // drawArc measures angles clockwise from the 3 o'clock direction, so 270 starts the arc at
        // the top.
        this.startAngle = 270;
        this.startOffset = 270;
        this.arcStrokeWidth = this.strokeWidth;
        // arcStrokeWidth was just set equal to strokeWidth, so diffWidth is 0 here and the arc
        // rectangle is the view inset by one stroke width.
        int diffWidth = (this.arcStrokeWidth - this.strokeWidth) / 2;
        this.arcLeft = (x + this.strokeWidth) - diffWidth;
        this.arcTop = (y + this.strokeWidth) - diffWidth;
        this.arcWidth = ((width - this.strokeWidth * 2) + diffWidth * 2);
        this.arcHeight = ((this.height - this.strokeWidth * 2) + diffWidth * 2);
        this.arcRight = this.arcLeft + this.arcWidth;
        this.arcBottom = this.arcTop + this.arcHeight;
        this.arcBounds = new RectF(this.arcLeft, this.arcTop, this.arcRight, this.arcBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The size from configure overrides the parent's measure spec; before configure both
        // values are 0.
        setMeasuredDimension(this.width, this.height);
    }

    /**
     * Order matters: the masking band drawn with the avatar would hide the ring and arc if they
     * were drawn first.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        //绘制内容（背景）
        drawAvatarOrPlaceholder(canvas);
        //绘制内环
        drawInnerRing(canvas);
        //绘制进度条
        this.drawProgressArc(canvas);
    }

    /**
     * 绘制进度条
     */
    private void drawProgressArc(Canvas canvas) {
        // reset clears settings left by the other draw helpers, since all of them share one Paint.
        paint.reset();
        //设置去锯齿
        paint.setAntiAlias(true);
        //设置空心
        paint.setStyle(Paint.Style.STROKE);
        //设置线宽
        paint.setStrokeWidth(arcStrokeWidth);
        //设置颜色
        paint.setColor(this.arcColor);
        //绘制弧形
        canvas.drawArc(this.arcBounds, startAngle, sweepAngle, false, paint);
        //更新弧度
        sweepAngle += 2;
        // sweepAngle starts at 0 and wraps past 360. After 358 and 360, 362 becomes 2, so the arc
        // grows to a full circle and then starts over small, 180 frames per cycle.
        if (sweepAngle > 360) {
            sweepAngle -= 360;
        }
        //请求重绘
        invalidate();
    }

    /**
     * 绘制头像，没有头像时绘制占位圆
     */
    private void drawAvatarOrPlaceholder(Canvas canvas) {
        paint.reset();
        // A null or recycled bitmap falls through to the placeholder, so a recycled bitmap is
        // never drawn.
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            canvas.save();
            try {
                // If clipPath throws, the error is printed and the bitmap is drawn into bounds
                // without the round clip.
                canvas.clipPath(clipPath);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            paint.setAntiAlias(true);
            canvas.setDrawFilter(drawFilter);
            canvas.drawBitmap(this.bitmap, null, this.bounds, paint);
            canvas.restore();

            // Worked values for a 2 px stroke and 114 px bounds above KitKat: clipOffset 3,
            // clipWidth 11, radius 57 + 5 - 0 = 62 (int divisions), giving a background-coloured
            // band from 56.5 to 67.5 over the avatar's edge. On KitKat and older, clipOffset 40
            // gives clipWidth 48 and radius 76, a band from 52 to 100.
            int clipOffset = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? 3 : 40;
            int clipWidth = (this.strokeWidth * 4) + clipOffset;
            //绘制背景覆盖，在头像外围遮盖一部分
            paint.setStrokeWidth(clipWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            paint.setColor(backgroundColor);
            float centerX = bounds.left + (bounds.width() / 2);
            float centerY = bounds.top + (bounds.height() / 2);
            float radius = (bounds.width() / 2) + (clipWidth / 2) - (clipOffset / 8);
            canvas.drawCircle(centerX, centerY, radius, paint);
        } else {
            paint.setColor(0xffeeeeee);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            // The placeholder is a light grey disc with the inner radius, 57 px in the example
            // above.
            canvas.drawCircle(bounds.left + (bounds.width() / 2), bounds.top + (bounds.height() / 2), (bounds.width() / 2), paint);
        }
    }

    /**
     * 绘制内环
     */
    private void drawInnerRing(Canvas canvas) {
        // Draws the ring in circleColor with strokeWidth, centred on the view at radius width/2 -
        // strokeWidth.
        paint.reset();
        //设置描边宽度
        paint.setStrokeWidth(strokeWidth);
        //设置空心
        paint.setStyle(Paint.Style.STROKE);
        //设置为抗锯齿
        paint.setAntiAlias(true);
        //设置颜色
        paint.setColor(circleColor);
        //画圆
        canvas.drawCircle(this.centerX, this.centerY, this.radius, paint);
    }
}
