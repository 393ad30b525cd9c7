/*
 * Swaps SurfaceView's holder for one whose surface always reports valid and whose lockCanvas draws
 * into a fresh bitmap the size of the view, kept in frame so that StartApp.drawSurfaces can paint
 * it into the screenshot.
 */
package hu.zaldetra.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric's surface holder has no surface; this one has a valid surface whose canvas draws
 * into frame, so the editor's drawing runs as on a device and can be looked at.
 */
@Implements(SurfaceView.class)
public class ShadowDrawnSurfaceView extends ShadowSurfaceView {
	@RealObject
	SurfaceView realView;
	/**
	 * Null until the first lockCanvas, and replaced on each lock, so it holds only the latest
	 * frame.
	 */
	Bitmap frame;

	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		private final Surface surface = new Surface() {
			@Override
			public boolean isValid() {
				// Reporting valid lets drawing code that checks the surface before locking go
				// ahead.
				return true;
			}
		};

		@Override
		public Surface getSurface() {
			return surface;
		}

		@Override
		public Canvas lockCanvas() {
			// Math.max(1, …) keeps the size at least 1, because createBitmap rejects zero sizes,
			// which the view has before layout; e.g. 0x0 gives 1x1.
			frame = Bitmap.createBitmap(Math.max(1, realView.getWidth()), Math.max(1, realView.getHeight()),
					Bitmap.Config.ARGB_8888);
			return new Canvas(frame);
		}
	};

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}
}
