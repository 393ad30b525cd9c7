/*
 * Unit-tests the CLiquifyC warp engine under Robolectric on a synthetic 640x480 photo. It covers
 * each effect's local direction, undo, restart, the morph end points, the full-size warp, and the
 * zoom and pan limits. Every test builds its own engine from pattern() and drives it directly
 * through UpdateEffect, with no view involved.
 */
package hu.zaldetra.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CLiquifyCTest {

	/** A 640x480 photo of stripes and a gradient, so that any warp shows. */
	static Bitmap pattern() {
		int w = 640, h = 480;
		int[] pixels = new int[w * h];
		// Red is on in alternating 8-px-wide stripes, green rises with y and blue with x from 0 to
		// 254; for example, pixel (8, 240) has no red, green 127 and blue 3.
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				pixels[y * w + x] = 0xff000000 | ((x / 8) % 2 == 0 ? 0xff0000 : 0) | (y * 255 / h) << 8 | (x * 255 / w);
		// createBitmap from an array gives an immutable bitmap, so a mutable copy is returned for
		// the engine to write into.
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
	}

	static int[] pixels(Bitmap bitmap) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	/** Drags the selected effect once from (100,100) by (6,0), radius 40. */
	static void drag(CLiquifyC liquify) {
		// The point and the step are in working-bitmap pixels, not the photo's.
		liquify.UpdateEffect(new Vector2D(100, 100), new Vector2D(6, 0));
	}

	@Test
	public void eachEffectMovesThePhotoItsWayNearThePointAndNothingFarFromIt() {
		// Blue grows to the right and green downwards: where each effect's probe must now show
		// less (-1) or more (+1) of that channel than before.
		CLiquifyC.EffectType[] effects = { CLiquifyC.EffectType.ET_MAGNIFY, CLiquifyC.EffectType.ET_MINIFY,
				CLiquifyC.EffectType.ET_SWIRL_CW, CLiquifyC.EffectType.ET_SWIRL_CCW, CLiquifyC.EffectType.ET_PIXELMOVE };
		// The probes sit right of the point. Blue grows with x, so at (110,100) the test expects
		// magnify to show less blue and minify more. The swirls are read on green (shift 8) at
		// (120,100), and the drag is read at the point itself.
		int[] probeX = { 110, 110, 120, 120, 100 };
		int[] channelShift = { 0, 0, 8, 8, 0 };
		int[] sign = { -1, 1, -1, 1, -1 };
		for (int e = 0; e < effects.length; e++) {
			CLiquifyC liquify = new CLiquifyC(pattern(), null);
			// The working bitmap is half the 640x480 photo in each direction.
			assertEquals(320, liquify.m_width);
			assertEquals(240, liquify.m_height);
			int[] before = pixels(liquify.GetBitmap());
			liquify.m_selectedEffect = effects[e];
			for (int i = 0; i < 3; i++)
				drag(liquify);
			int[] after = pixels(liquify.GetBitmap());
			for (int y = 0; y < 240; y++)
				for (int x = 0; x < 320; x++)
					if (before[y * 320 + x] != after[y * 320 + x])
						assertFalse(effects[e] + " changed " + x + "," + y, Math.hypot(x - 100, y - 100) > 40);
			int probe = 100 * 320 + probeX[e];
			// Shifts out one 8-bit channel of the probe pixel before and after; only the sign of
			// the change is checked.
			int change = ((after[probe] >> channelShift[e]) & 255) - ((before[probe] >> channelShift[e]) & 255);
			assertEquals(effects[e] + " moved the wrong way", sign[e], Integer.signum(change));
			liquify.Recycle();
		}
	}

	@Test
	public void undoRestartAndMorphBringTheUntouchedPhotoBack() {
		CLiquifyC liquify = new CLiquifyC(pattern(), null);
		int[] untouched = pixels(liquify.GetBitmap());
		for (int i = 0; i < 5; i++)
			drag(liquify);
		int[] warped = pixels(liquify.GetBitmap());

		// Morph(0) and Morph(1) must reproduce the untouched and the fully warped bitmaps exactly,
		// and Morph(0) must not lose the warp, since Morph(1) brings it back afterwards.
		liquify.Morph(0, false);
		assertArrayEquals(untouched, pixels(liquify.GetBitmap()));
		liquify.Morph(1, false);
		assertArrayEquals(warped, pixels(liquify.GetBitmap()));

		liquify.m_selectedEffect = CLiquifyC.EffectType.ET_UNDO;
		int centre = 100 * 320 + 100;
		assertNotEquals(untouched[centre], warped[centre]);
		// One undo drag over the warped centre must bring back its untouched pixel.
		drag(liquify);
		assertEquals(untouched[centre], pixels(liquify.GetBitmap())[centre]);

		drag(liquify);
		// Restart must return every pixel, whatever was dragged before it.
		liquify.Restart();
		assertArrayEquals(untouched, pixels(liquify.GetBitmap()));
	}

	@Test
	public void theFullSizePhotoIsWarpedTheSameEachTime() {
		Bitmap photo = pattern();
		int[] untouched = pixels(photo);
		CLiquifyC liquify = new CLiquifyC(photo, null);
		liquify.m_selectedEffect = CLiquifyC.EffectType.ET_SWIRL_CW;
		drag(liquify);

		liquify.UpdateOrigBitmap();
		int[] warped = pixels(liquify.GetOriginalBitmap());
		assertEquals(640, liquify.GetOriginalBitmap().getWidth());
		// Full-size pixel (200,220) is working pixel (100,110), inside the warp; (600,400) is
		// (300,200), far outside it.
		assertNotEquals(untouched[220 * 640 + 200], warped[220 * 640 + 200]);
		assertEquals(untouched[400 * 640 + 600], warped[400 * 640 + 600]);

		// A second call must not warp the full-size photo again.
		liquify.UpdateOrigBitmap();
		assertArrayEquals(warped, pixels(liquify.GetOriginalBitmap()));
	}

	@Test
	public void zoomAndPanStayWithinTheirBounds() {
		CLiquifyC liquify = new CLiquifyC(pattern(), null);
		// At zoom 1 there is no room to pan. The test expects zoom to be clamped to 1..5 and the
		// pan to the working size times (zoom - 1): at zoom 2 that is 320 by 240, and dropping to
		// 1.5 halves both to 160 and -120.
		liquify.Pan(3, 3);
		assertEquals(0, liquify.m_panX);
		liquify.Zoom(10);
		assertEquals(5.0f, liquify.m_zoom, 0);
		liquify.Zoom(-3);
		assertEquals(2.0f, liquify.m_zoom, 0);
		liquify.Pan(1000, -1000);
		assertEquals(320, liquify.m_panX);
		assertEquals(-240, liquify.m_panY);
		liquify.Zoom(-0.5f);
		assertEquals(160, liquify.m_panX);
		assertEquals(-120, liquify.m_panY);
		liquify.Zoom(-10);
		assertEquals(1.0f, liquify.m_zoom, 0);
		assertEquals(0, liquify.m_panX);
	}
}
