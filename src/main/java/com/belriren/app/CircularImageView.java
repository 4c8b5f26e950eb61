package com.belriren.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that paints its background color over everything outside a circle sized from the
 * view's width, leaving a round image.
 */
public class CircularImageView extends ImageView {

    protected Bitmap mBitmap = null;

    public CircularImageView(Context context) {
        super(context);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first; the corners are painted over it below.
        super.onDraw(canvas);
        BitmapDrawable drawable = (BitmapDrawable) getDrawable();

        if (drawable == null) {
            return;
        }

        if (drawable.getBitmap() == null) {
            return;
        }

        int w = getWidth();

        // Integer division: a width of 101 gives a radius of 50. The height is not used.
        float radius = w/2;

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // let's try to give it some background color since
        // it's good for ripple effect
        try {
            // A background that is not a ColorDrawable makes the cast throw. The catch then leaves
            // the paint at its default opaque black.
            ColorDrawable colorDrawable = (ColorDrawable) getBackground();
            if (colorDrawable != null) {
                paint.setColor(colorDrawable.getColor());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Path path = new Path();

        // this will make it a circle
        path.addCircle(radius, radius, radius, Path.Direction.CCW);

        // this will invert the circle
        // that's where we crop the corners
        path.toggleInverseFillType();

        // and this will clip the canvas
        // to said circle so anything else
        // is not drawn
        canvas.clipPath(path);

        // SRC_OVER lays the corner color over the image already drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        // this will draw the paint color where there's no image,
        // so it's in the cropped corners
        canvas.drawPath(path, paint);
    }

}
