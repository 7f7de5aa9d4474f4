/*
 * Loops a GIF resource decoded as a Movie and stretches each frame to the view's size. Each draw
 * picks the frame from the time elapsed since the first draw, and requests the next frame while
 * the view is visible.
 */
package com.taptap.sdk.moment.legacy.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/** 用 Movie 循环播放 GIF 资源，缩放到视图大小。 */
public class TTMGifView extends View {
  private Movie movie;
  private long start;

  public TTMGifView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setLayerType(LAYER_TYPE_SOFTWARE, null);
  }

  public void setMovieResource(int resId) {
    movie = Movie.decodeStream(getResources().openRawResource(resId));
    start = 0;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
      return;
    }
    long now = SystemClock.uptimeMillis();
    // A start of 0 marks a new movie, so the clock restarts on the first draw after
    // setMovieResource.
    if (start == 0) {
      start = now;
    }
    // A zero duration falls back to 1000 ms, so the modulo never divides by zero; 2500 ms elapsed
    // on a 1000 ms GIF gives frame time 500.
    int duration = movie.duration() > 0 ? movie.duration() : 1000;
    movie.setTime((int) ((now - start) % duration));
    canvas.save();
    canvas.scale(getWidth() / (float) movie.width(), getHeight() / (float) movie.height());
    movie.draw(canvas, 0, 0);
    canvas.restore();
    if (getVisibility() == VISIBLE) {
      postInvalidateOnAnimation();
    }
  }
}
