/*
 * Decodes one of four bundled WebP assets and draws a fixed crop of it, scaled uniformly to fit
 * the view and centered. Indexes 0, 1 and 2 select reference-01, -02 and -03 with their own crops,
 * and any other index, including negatives, selects reference-04.
 */
package app.shell;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.obbevel.mobile.MainActivity;

import java.io.IOException;
import java.io.InputStream;

/** Draws a crop of a bundled reference illustration, scaled to fit and centered. */
public final class ReferenceImageView extends View {
    public final Bitmap bitmap;
    public final Rect sourceRect;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public ReferenceImageView(MainActivity activity, int index) {
        super(activity);
        Bitmap decodedBitmap = null;
        try (InputStream input = activity.getAssets().open(
                "reference-" + (index == 0 ? "01" : index == 1 ? "02"
                        : index == 2 ? "03" : "04") + ".webp")) {
            // If the asset is missing or cannot be decoded, bitmap stays null and onDraw draws
            // nothing.
            decodedBitmap = BitmapFactory.decodeStream(input);
        } catch (IOException ignored) { }
        bitmap = decodedBitmap;
        // These crops are in source-bitmap pixels and choose the part of each illustration to
        // show; index 1, for example, is 780 by 500.
        sourceRect = index == 0 ? new Rect(35, 980, 820, 1810)
                : index == 1 ? new Rect(110, 600, 890, 1100)
                : index == 2 ? new Rect(100, 495, 880, 1110)
                : new Rect(502, 411, 912, 921);
        setContentDescription("Illustration de présentation Artisano");
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        // Taking the smaller ratio keeps the whole crop visible. For example, a 1000 by 500 view
        // with index 1 gives scale min(1.28, 1.0) = 1.0, and the destination is (110, 0, 890,
        // 500).
        float scale = Math.min((float) getWidth() / sourceRect.width(),
                (float) getHeight() / sourceRect.height());
        float displayWidth = sourceRect.width() * scale;
        float displayHeight = sourceRect.height() * scale;
        RectF destinationRect = new RectF((getWidth() - displayWidth) / 2f,
                (getHeight() - displayHeight) / 2f, (getWidth() + displayWidth) / 2f,
                (getHeight() + displayHeight) / 2f);
        canvas.drawBitmap(bitmap, sourceRect, destinationRect, paint);
    }
}
