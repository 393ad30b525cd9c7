/*
 * Keeps a working copy of a picture, scaled so its longer side is 320 pixels, and hands it with
 * the full-size picture to native routines loaded from a library. The constructor builds the copy
 * and calls Init, so every later native call on an instance follows it. UpdateEffect, Morph and
 * Restart then pass the working bitmap back to native code, and Recycle frees both bitmaps before
 * Terminate. Zoom and Pan keep the zoom between 1 and 5 and the pan within the zoomed overhang,
 * and CaricatureSurfaceView reads these values when drawing.
 */
package hu.zaldetra.android;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class CLiquifyC
{
	/**
	 * Width and height of the scaled working bitmap, not of the original; UpdateEffect and Pan use
	 * them.
	 */
	public int				m_width;
	public int				m_height;
	/**
	 * Last morph factor, kept between 0 and 1 by Morph.
	 */
	float			m_morph;
	
  static 
  {
      // Loaded in the static initializer so the native methods are bound before any instance can
      // call them.
      System.loadLibrary("liqufy");
  }
    
    CaricatureSurfaceView m_surfaceView;
    private Bitmap					m_originalBitmap;
    private Bitmap					m_bitmap;
    EffectType m_selectedEffect = EffectType.ET_PIXELMOVE;
    float    m_strength = 1.0f;
    int      m_radius = 40;
    /**
     * Zoom factor, kept between 1 and 5 by Zoom; m_panX and m_panY are pixel offsets bounded by
     * it.
     */
    float	 m_zoom = 1.0f;
    int		 m_panX = 0;
    int		 m_panY = 0;
    
    private Rect m_rect;
    


    
    /**
     * The constant order matters: UpdateEffect sends ordinal(), so reordering the constants
     * changes the integer the native side receives.
     */
    enum EffectType
    {
    	ET_MAGNIFY,
    	ET_MINIFY,
    	ET_SWIRL_CW,
    	ET_SWIRL_CCW,
    	ET_PIXELMOVE,
    	ET_UNDO,
    };
	
    
    CLiquifyC(Bitmap bitmap,
    		CaricatureSurfaceView surfaceView)
    {
		{
		    	m_originalBitmap = bitmap;
		    	float aspect_ratio = (float)bitmap.getHeight() / bitmap.getWidth();
		    	int bmwidth;
		    	int bmheight;
		    	// Scales the longer side to 320 and the other side by the aspect ratio: a 640x480
		    	// picture gives 320x240, a 480x640 one gives 240x320, and a square one goes to the
		    	// else branch and gives 320x320.
		    	if(bitmap.getWidth() > bitmap.getHeight())
		    	{
		    		bmwidth = 320;
		    		bmheight = (int)(bmwidth * aspect_ratio);
		    	}
		    	else
		    	{
		    		bmheight = 320;
		    		bmwidth = (int)(bmheight / aspect_ratio);
		    	}
		    	
		    	//the original bitmap resized for caricaturing
		    	Bitmap input_bitmap= Bitmap.createScaledBitmap(m_originalBitmap, bmwidth, bmheight, true);
		    	
		    	// Copies to a mutable ARGB_8888 bitmap so its pixels can be written, then recycles
		    	// the intermediate scaled one.
		    	m_bitmap = input_bitmap.copy(Bitmap.Config.ARGB_8888, true);
		    	input_bitmap.recycle();
		    	System.gc();
		    	
		        m_surfaceView = surfaceView;
		        m_width = m_bitmap.getWidth();
		        m_height = m_bitmap.getHeight();
		        
		        Init(m_bitmap,m_width,m_height,m_originalBitmap,m_originalBitmap.getWidth(),m_originalBitmap.getHeight());
		        
		        m_radius = 40;
		        
		        if(m_surfaceView != null)
		        	m_surfaceView.ResetUI();
		        
		        m_panX = 0;
		        m_panY = 0;
		        m_zoom = 1.0f;
		        m_morph = 0.0F;
		}

    }
    
    public native void Init(Bitmap outputBitmap, int outWidth, int outHeight,
    		Bitmap orig_bitmap, int width, int height);
    public native void Terminate();
    public native void Restart(Bitmap bmp);
    
    public Bitmap GetBitmap()
    {
    	return m_bitmap;
    }
    
    public Bitmap GetOriginalBitmap()
    {
    	return m_originalBitmap;
    }
    

    public void UpdateOrigBitmap()
    {
    	UpdateEffectOrig(m_originalBitmap,
    			m_originalBitmap.getWidth(), m_originalBitmap.getHeight());
    }


    public native void UpdateEffectOrig(Bitmap bitmap, int width, int height);
    public native void UpdateEffectC(Bitmap bitmap,
    								  int left, int top,
    								  float eyeCenterX, float eyeCenterY,
    								  float moveX, float moveY,
    								  int effectToExecute,
    								  float strength,
    								  float radius,
    								  int panX,
    								  int panY,
    								  float zoom);
    public void UpdateEffect(Vector2D eyeCenter,Vector2D eyeVel)
	{
	    //Scoping effect area
	    float relativeX =   eyeCenter.m_posX / m_width;
	    float relativeY = eyeCenter.m_posY / m_height;
	    
	   
	    // Rounds the eye position to the nearest pixel, so 10.6 becomes 11, and writes the rounded
	    // values back into the caller's eyeCenter.
	    int col = (int) (relativeX * m_width + 0.5f);
	    int row = (int) (relativeY * m_height + 0.5f);
	    
	    eyeCenter.m_posX = col;
	    eyeCenter.m_posY = row;
	    
	    //effect radius shrinks as the zoom grows
	    int rc = (int)(m_radius / Math.sqrt(m_zoom));
	    
	    // The affected box's top-left corner is clamped to 0.
	    int left = (col - rc) < 0 ? 0 : col - rc;
	    int top = (row - rc) < 0 ? 0 : row - rc;
	    // Strength stays as set except for the two swirl effects, where it is halved, so 1.0
	    // becomes 0.5.
	    float str = m_strength;
	    if( (m_selectedEffect == EffectType.ET_SWIRL_CW) || (m_selectedEffect == EffectType.ET_SWIRL_CCW))
	    	str *= 0.5f;
	    
	    // The radius passed is the zoom-scaled rc, so 40 at zoom 4 gives 20, and the two pan
	    // arguments are sent as 0.
	    UpdateEffectC(m_bitmap,left,top, eyeCenter.m_posX, eyeCenter.m_posY, eyeVel.m_posX, eyeVel.m_posY, m_selectedEffect.ordinal(), str,rc,0,0,m_zoom);
    }
    
    
    public void Restart()
    {
    	Restart(m_bitmap);
    }
    
    
    public void Recycle()
    {
    	// Clears the view's shared bitmap first, so that Draw's null check stops it drawing a
    	// recycled bitmap; both bitmaps are then freed before Terminate.
    	m_surfaceView.m_bitmap = null;
    	
    	if(m_bitmap != null)
    		m_bitmap.recycle();
    	if(m_originalBitmap != null)
    		m_originalBitmap.recycle();
    	m_bitmap =null;
    	m_originalBitmap = null;
        
    	Terminate();
    	
    	System.gc();
    }
    
   
    public void Morph(float factor,boolean bRepaint)
    {
    	m_morph = factor;
    	
    	// Clamps to the range 0 to 1, so 1.3 becomes 1.0 and -0.2 becomes 0.0; the view is redrawn
    	// only when bRepaint is set.
    	if(m_morph < 0.0f)
    		m_morph = 0.0f;
    	else if(m_morph > 1.0f)
    		m_morph = 1.0f;
    		
    	UpdateMorph(m_bitmap,m_morph);
    	
    	if(bRepaint)
    		m_surfaceView.Draw();
    }
    
    public native void UpdateMorph(Bitmap outbitmap, float percent);
    
    public void Pan(int dx,int dy)
    {
    	// Each unit of drag moves the pan by five pixels.
    	dx *= 5;
    	dy *= 5;
    	
    	m_panX += dx;
    	m_panY += dy;
    	
    	// The pan limit is the extra size the zoom adds: width 320 at zoom 2 allows -320 to 320,
    	// and at zoom 1 the limit is 0, so the pan is forced back to 0.
    	int max_x = (int)(m_width*m_zoom - m_width);
    	int max_y = (int)(m_height*m_zoom - m_height);
    	if(m_panX < -max_x)
    		m_panX = -max_x;
    	else if(m_panX > max_x)
    		m_panX = max_x;
    	if(m_panY < -max_y)
    		m_panY = -max_y;
    	else if(m_panY > max_y)
    		m_panY = max_y;
    	
    }
    
    public void Zoom(float factor)
    {
    	m_zoom += factor;
    	
    	if(m_zoom < 1.0F)
    		m_zoom = 1.0f;
    	else if(m_zoom > 5.0f)
    		m_zoom = 5.0f;
    	
    	
    	// The pan is clamped again because a smaller zoom narrows the limit: with width 320, a
    	// zoom dropping to 1.5 while panX is 300 gives a limit of 160, so panX becomes 160.
    	int max_x = (int)(m_width*m_zoom - m_width);
    	int max_y = (int)(m_height*m_zoom - m_height);
    	if(m_panX < -max_x)
    		m_panX = -max_x;
    	else if(m_panX > max_x)
    		m_panX = max_x;
    	if(m_panY < -max_y)
    		m_panY = -max_y;
    	else if(m_panY > max_y)
    		m_panY = max_y;
    }
}
