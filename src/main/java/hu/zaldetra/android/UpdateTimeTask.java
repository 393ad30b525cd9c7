/*
 * A timer task that calls Draw only while m_lastTime is no more than 4000 milliseconds old.
 */
package hu.zaldetra.android;

import java.util.TimerTask;

class UpdateTimeTask extends TimerTask
{
	UpdateTimeTask(CaricatureSurfaceView aSurfaceView)
	{
		m_surfaceView = aSurfaceView;
	}
	
	public void run()
	{
		boolean isAnimating = (System.currentTimeMillis() - m_surfaceView.m_lastTime <= 4000);
		if(isAnimating)
		{
			m_surfaceView.Draw();
		}	
	}

	private CaricatureSurfaceView m_surfaceView;	
}
