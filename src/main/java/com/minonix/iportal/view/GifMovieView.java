/*
 * Decodes a GIF resource into a Movie, sizes the view to it and redraws it in a loop, using
 * elapsed time to pick the frame. If Movie decoding fails, the resource is decoded as a still
 * bitmap instead and drawn once.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/** Plays a GIF resource; draws its first frame when the GIF cannot be decoded as a movie. */
public class GifMovieView extends View {

    private Movie movie;
    private Bitmap frame;
    private long start;

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie frames are drawn on a software layer, not a hardware-accelerated canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovieResource(int id) {
        movie = Movie.decodeStream(getResources().openRawResource(id));
        // The bitmap is decoded only when the Movie is null, so at most one of the two is set.
        frame = movie == null ? BitmapFactory.decodeResource(getResources(), id) : null;
        // Resetting start makes a new resource begin at its first frame on the next draw.
        start = 0;
        // The measured size depends on the resource, so a new layout pass is needed as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With neither decoded, the view asks for 0 by 0; resolveSize still applies the parent's
        // constraints.
        int w = movie != null ? movie.width() : frame != null ? frame.getWidth() : 0;
        int h = movie != null ? movie.height() : frame != null ? frame.getHeight() : 0;
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            long now = SystemClock.uptimeMillis();
            // The first draw after a resource is set fixes the time origin.
            if (start == 0) start = now;
            int duration = movie.duration();
            // A 1000 ms GIF drawn 2350 ms after start shows time 350. A duration of 0 always shows
            // time 0 and avoids a modulo by zero.
            movie.setTime(duration > 0 ? (int) ((now - start) % duration) : 0);
            movie.draw(canvas, 0, 0);
            // Invalidating on every draw keeps the animation running for as long as the view is
            // drawn.
            invalidate();
        } else if (frame != null) {
            canvas.drawBitmap(frame, 0, 0, null);
        }
    }
}
