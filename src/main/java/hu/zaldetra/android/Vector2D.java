/*
 * Two mutable float coordinates passed to the warp engine.
 */
package hu.zaldetra.android;

/**
 * A point or a step in the working bitmap's pixels.
 */
public class Vector2D
{
	public float m_posX;
	public float m_posY;

	public Vector2D(float x, float y)
	{
		m_posX = x;
		m_posY = y;
	}
}
