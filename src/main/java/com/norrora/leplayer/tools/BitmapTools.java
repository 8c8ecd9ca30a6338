package com.norrora.leplayer.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * This Class provides useful methods for Bitmap modifying.
 */
public class BitmapTools {

    /**
     * Created once on the first blur and reused for all later calls, bound to the context passed
     * that first time.
     */
    private static RenderScript rs;
    private final static int BLUR_MAX_SIZE = 128;

    /**
     * Decodes an image, subsampling it towards {@code optimize} pixels if {@code optimize} is positive.
     *
     * @param path     Path of image to optimization.
     * @param optimize Optimize Bitmap to this size.
     */
    public static Bitmap optimizedDecode(String path, int optimize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (optimize > 0) {
            // First pass reads only the dimensions, so no pixels are allocated before the sample
            // size is chosen.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = calculateSampleSize(options, optimize, optimize);
            options.inJustDecodeBounds = false;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Decodes a resource image, subsampling it towards {@code optimize} pixels if {@code optimize} is positive.
     *
     * @param res      Resource of image to optimization.
     * @param resId    Id of resource to optimization.
     * @param optimize Optimize Bitmap to this size.
     */
    public static Bitmap optimizedDecode(Resources res, int resId, int optimize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (optimize > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);
            options.inSampleSize = calculateSampleSize(options, optimize, optimize);
            options.inJustDecodeBounds = false;
        }
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Applying a blur effect to a bitmap.
     *
     * @param context Context of an Application.
     * @param source  Bitmap, which should be bluered.
     * @param radius  Represents a radius of blur effect radius. Value must be in range 1-25.
     */
    public static Bitmap blurBitmap(Context context, Bitmap source, int radius) {
        if (rs == null) rs = RenderScript.create(context);
        Bitmap outBitmap;
        // Only the width is tested, but the image is scaled to a 128x128 square, so tall images
        // are stretched before blurring. Smaller ones are copied as mutable so the result can be
        // written back without touching the source.
        if (source.getWidth() > BLUR_MAX_SIZE)
            outBitmap = Bitmap.createScaledBitmap(source, BLUR_MAX_SIZE, BLUR_MAX_SIZE, false);
        else
            outBitmap = source.copy(source.getConfig(), true);

        final Allocation input = Allocation.createFromBitmap(rs, outBitmap);
        final Allocation output = Allocation.createTyped(rs, input.getType());
        final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // ScriptIntrinsicBlur accepts radii from just above 0 to 25; values outside that range
        // throw.
        script.setRadius(radius);
        script.setInput(input);
        script.forEach(output);
        output.copyTo(outBitmap);
        input.destroy();
        output.destroy();
        script.destroy();
        return outBitmap;
    }

    /**
     * Cropping bitmap to square form and masking it with a circle. Uses the smallest side as the side of the square.
     *
     * @param source Bitmap, which should be cropped.
     */
    public static Bitmap cropBitmap(Bitmap source) {
        // The square is taken from the top-left corner, not the center, so a wide image loses its
        // right side.
        int maxSize = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(maxSize, maxSize,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Rect rect = new Rect(0, 0, maxSize, maxSize);
        float radius = maxSize / 2f;

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, rect, rect, paint);

        return output;
    }

    /**
     * Selecting sampleSize for optimized methods.
     *
     * @param options   Options that gets the real size of the bitmap file.
     * @param reqWidth  Optimization width.
     * @param reqHeight Optimization height.
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        int bmHeight = options.outHeight;
        int bmWidth = options.outWidth;

        if (bmHeight > reqHeight || bmWidth > reqWidth) {
            final int heightRatio = bmHeight / 2;
            final int widthRatio = bmWidth / 2;

            // keep doubling while both sampled half sides still reach the requested size
            while (heightRatio / sampleSize >= reqHeight && widthRatio / sampleSize >= reqWidth) {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }
}
