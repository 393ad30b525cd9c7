/*
 * Draws the working bitmap on a SurfaceView, fitted and centered above a 30 dp band at the bottom.
 * The image is then enlarged and shifted by the zoom and pan held in the editor activity's
 * CLiquifyC. setBitmap stores the bitmap in a static field shared by all instances, works out the
 * destination rectangle and draws. Draw serializes canvas access through mLock and can play a
 * Movie frame instead when m_showMovie is set. surfaceCreated restores the stored bitmap and
 * starts a 50 ms timer task, which surfaceDestroyed cancels.
 */
package hu.zaldetra.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.analytics.Tracker;

import java.util.Timer;

public class CaricatureSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Static, so it is shared across view instances; the constructor clears it and
	 * CLiquifyC.Recycle sets it to null.
	 */
	public static Bitmap m_bitmap;
	
	SurfaceHolder m_surfaceHolder; 
	EditorActivity m_activity;
	Rect bitmapSrc;
	Rect bitmapDest;
	Rect zoomedBitmapDest;
	Movie mMovie;
	boolean m_showMovie = false;
	long mMoviestart = 0 , m_lastTime = 0;
	Timer m_timer;
	/**
	 * Filtering smooths the bitmap when drawBitmap scales it to the destination rectangle.
	 */
	public Paint m_paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	
	/**
	 * Guards Draw so only one caller locks and posts the canvas at a time.
	 */
	public final Object mLock = new Object();
	
	public Tracker tracker;
	

    public CaricatureSurfaceView(EditorActivity myContext) 
    {
        super(myContext);
        m_activity = myContext;
        
		PhotoWarp2Application application = (PhotoWarp2Application)m_activity.getApplication();
	    tracker = application.getDefaultTracker();
       

        m_surfaceHolder = getHolder();
        m_surfaceHolder.addCallback(this);

		m_bitmap = null;

    }   
    

	@Override
	public void surfaceChanged(SurfaceHolder holder, 
			int format, int width, int height) 
	{
        // Redraws with the current rectangles, which are not recomputed for the new surface size
        // here.
        Draw();
	}
	 
    public void ResetUI()
    {
        // The marks of a new CLiquifyC's values: radius 40, strength 1.0, ET_PIXELMOVE.
        m_activity.m_menuLayout.changeSize(2);
        m_activity.m_menuLayout.changeHardness(2);
        m_activity.m_menuLayout.changeSmudge(1);
    }

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		setBitmap(m_bitmap);
        
        m_timer = new Timer();
        // A new timer is started on every surfaceCreated and cancelled in surfaceDestroyed. It
        // first runs after 50 ms, then every 50 ms.
        m_timer.schedule(new UpdateTimeTask(this), 50, 50);

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		// A cancelled Timer cannot be scheduled again, so surfaceCreated makes a new one each
		// time.
		m_timer.cancel();
	}
	
	public void setBitmap(Bitmap bitmap)
	{
		// A null bitmap leaves the stored bitmap and the rectangles unchanged.
		if(bitmap == null)
			return;
		m_bitmap = bitmap;
		int bitmapwidth = m_bitmap.getWidth();
		int bitmapheight = m_bitmap.getHeight();
		
		// Fits the bitmap inside the area above the band while keeping its aspect. A 320x160
		// bitmap in an area 1080 wide and 1200 high is wider than the area, so its height becomes
		// 540, and centering places it at left 0, top 330.
		float aspect = (float)bitmapwidth/bitmapheight;
		int newwidth = getWidth();
		int newheight = getHeight()
						- EditorActivity.dpToPx(30);
		//figure out if the new dimensions are off
		if( (float)bitmapwidth/bitmapheight < (float)newwidth/newheight)
		{
			newwidth = (int)(aspect * newheight);
		}
		else
		{
			newheight = (int)(newwidth/aspect);
		}
		
		CalcSrcRect();
		
		//the bitmap will be displayed at the center
		int left = (int)((getWidth() - newwidth) / 2.0f);
		int top = (int)((getHeight() - EditorActivity.dpToPx(30) - newheight) / 2.0f);
		bitmapDest = new Rect(left, top, left + newwidth,top + newheight);
		// zoomedBitmapDest starts as a copy of bitmapDest and is rebuilt from it on every Draw.
		zoomedBitmapDest = new Rect(bitmapDest);
				
		Draw();
	}
	
	public void CalcSrcRect()
	{
		int bitmapwidth = m_bitmap.getWidth();
		int bitmapheight = m_bitmap.getHeight();
		if(bitmapSrc == null)
			bitmapSrc = new Rect(0,0,
					(int)(bitmapwidth / m_activity.m_liquifyC.m_zoom),
					(int)(bitmapheight / m_activity.m_liquifyC.m_zoom));
		else
			bitmapSrc.set(0,0,bitmapwidth,bitmapheight);
	}
	
	public void Draw()
	{
		synchronized (mLock) {
			// Returns without drawing while the surface is not valid, for example before
			// surfaceCreated or after surfaceDestroyed.
			if(m_surfaceHolder.getSurface().isValid() == false)
				return;
			
			Canvas cs = m_surfaceHolder.lockCanvas();
			if(cs != null)
			{
		        if(m_bitmap != null)
		        {
        			CalcSrcRect();
        			
		        	if(m_showMovie == true)
		        	{
				        long now = SystemClock.uptimeMillis();
				        
				        if (mMoviestart == 0) { // first time
				            mMoviestart = now;
				        }

				        // A zero duration turns movie mode off, which also avoids taking a
				        // remainder by zero; otherwise the frame time loops, so 2350 ms played of
				        // a 1000 ms movie gives 350.
				        if(mMovie.duration() > 0)
				        {
					        // Calculate the time that the movie has been playing for,
					        // and set it as time index for the movie. 
					        int relTime = (int)((now - mMoviestart) % mMovie.duration());
					        mMovie.setTime(relTime);
	
					        // Draw the movie frame to the canvas.
					        mMovie.draw(cs, bitmapSrc.left,bitmapSrc.top);
				        }
				        else
				        	m_showMovie = false;
		        	}
		        	else
		        	{
		        		zoomedBitmapDest.set(bitmapDest);
		        		if(m_activity.m_liquifyC.m_zoom > 1.0f)
		        		{
		        			// Grows the destination by the zoom around its center, then shifts it
		        			// by the pan. A 1080-wide destination at zoom 2 becomes 2160 wide,
		        			// with left moving out by 540 and right by 540, and a panX of 100 then
		        			// moves both edges 100 pixels to the left.
		        			int new_width = (int)(zoomedBitmapDest.width() * m_activity.m_liquifyC.m_zoom);
		        			int new_height = (int)(zoomedBitmapDest.height() * m_activity.m_liquifyC.m_zoom);
		        			int new_panX = m_activity.m_liquifyC.m_panX;
		        			int new_panY = m_activity.m_liquifyC.m_panY;
		        			
		        			//grow the destination around its center
		        		    zoomedBitmapDest.left -= (new_width - zoomedBitmapDest.width())/2;
		        		    zoomedBitmapDest.right += (new_width - bitmapDest.width())/2;
		        		    zoomedBitmapDest.top -= (new_height - zoomedBitmapDest.height())/2;
		        		    zoomedBitmapDest.bottom += (new_height - bitmapDest.height())/2;

		        			//Panning
		        			zoomedBitmapDest.left -= new_panX;
		        			zoomedBitmapDest.top -= new_panY;
		        			zoomedBitmapDest.right -= new_panX;
		        			zoomedBitmapDest.bottom -= new_panY;
		        			
		        		}	 
		        		
		        		// Clears the whole canvas first, so areas the bitmap no longer covers
		        		// after zooming or panning show no old pixels.
		        		cs.drawColor(0,PorterDuff.Mode.CLEAR);
		        		cs.drawBitmap(m_bitmap, bitmapSrc, zoomedBitmapDest, m_paint);
		        	}
        		}
		        
		        // Posted inside the null check, so the canvas is unlocked only when it was
		        // actually locked.
		        m_surfaceHolder.unlockCanvasAndPost(cs);
					
			}
		}
	}
    
    public boolean onTouch()
    {
    	// last motion will be laid back in the past
    	long now = System.currentTimeMillis() - 3000;

    	// Only moves m_lastTime back, never forward, and the method always returns false.
    	if(now < m_lastTime )
    		m_lastTime = now;
    	
		return false;
    	
    }
    
}
