/*
 * A RelativeLayout that decodes an animated GIF from a file path into a Movie and draws its
 * current frame in onDraw. setGifImage must succeed before anything extra is drawn, because onDraw
 * skips drawing while mMovie is null. While not paused, each onDraw advances the frame time from
 * the uptime clock and requests another draw, so the animation keeps looping on its own. setPaused
 * freezes or resumes that loop, and setMovieTime moves the frame shown.
 */
package com.lanvozo.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

@SuppressLint("Instantiatable")
public class BackgroundLayout extends RelativeLayout {
	private static final int DEFAULT_MOVIEW_DURATION = 1000;

	Movie mMovie;
	long mMoviestart;
	private boolean mIsGif;
	InputStream mIs = null;

	private volatile boolean mPaused = false;

	private int mCurrentAnimationTime = 0;

	public BackgroundLayout(Context context) {
		super(context);
	}

	public BackgroundLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets the current time in the gif */
	public void setMovieTime(int time) {
		mCurrentAnimationTime = time;
		invalidate();
	}

	private void updateAnimationTime() {
		long now = SystemClock.uptimeMillis();
		if (mMoviestart == 0) {
			mMoviestart = now;
		}
		int dur = mMovie.duration();
		if (dur == 0) {
			dur = DEFAULT_MOVIEW_DURATION;				
		}
		// Number of whole durations elapsed. For example, with dur 1000 and 1500 ms elapsed, mod
		// is 1, so the start resets to now and this draw keeps the previous frame time. With 400
		// ms elapsed, mod is 0 and the time becomes 400.
		int mod = ((int) ((now - mMoviestart) / dur));
		if (mod == 1) {
			mMoviestart = now;
		} else {
			mCurrentAnimationTime = (int) ((now - mMoviestart) % dur);
		}
	}

	/**
	 * Pauses the animation.
	 * 
	 * @param paused
	 *            boolean to set the pause state of the gif. true = paused
	 */
	public void setPaused(boolean paused) {
		this.mPaused = paused;
		if (!paused) {
			// Shifts the start back by the frozen frame time so playback resumes at the paused
			// frame. For example, if paused at 400 ms, the start becomes now - 400.
			mMoviestart = SystemClock.uptimeMillis() - mCurrentAnimationTime;
		}
		invalidate();
	}

	/**
	 * @return true if the gif animation is paused
	 */
	public boolean isPaused() {
		return this.mPaused;
	}

	/**
	 * Set the gif image
	 * 
	 * @param gifResource
	 *            File path of the animated gif
	 */
	public void setGifImage(String gifResource) {
		mIsGif = true;
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(new File(gifResource)), 32768);
			// The mark lets the decoder reset the buffered stream up to 32768 bytes back while
			// reading the GIF header.
			is.mark(32768);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		mMovie = Movie.decodeStream(is);
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// On a missing file or undecodable data, mMovie stays null, the layout is left unchanged,
		// and onDraw draws nothing even though mIsGif is now true.
		if (mMovie == null) {
			return;
		}
		// Sizes the view to the GIF's own pixel width and height.
		this.setLayoutParams(new LinearLayout.LayoutParams(mMovie.width(), mMovie.height()));		
		invalidate();
	}

	private void drawMovieFrame(Canvas canvas) {
		mMovie.setTime(mCurrentAnimationTime);
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		mMovie.draw(canvas, 0, 0);
		canvas.restore();
	}	
	
	@SuppressLint("NewApi")
	private void invalidateView() {
		// On API 16 and later, the next redraw is scheduled for the next display frame instead of
		// immediately.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			postInvalidateOnAnimation();
		} else {
			invalidate();
		}		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas); 
		if (mIsGif) {			
			if (mMovie != null) {
				if (!mPaused) {
					updateAnimationTime();
					drawMovieFrame(canvas);
					invalidateView();	
				} else {
					// While paused, only the fixed frame is drawn and no further draw is
					// requested, so the loop stops until setPaused(false).
					drawMovieFrame(canvas);
				}
			}
		}

	}
}
