/*
 * Runs the app headlessly: start opens the launcher intent, clicks each named view, and follows
 * any activity the click starts, then prints visible texts and saves a screenshot that also holds
 * SurfaceView frames. settle must follow every open and every click so that posted work has
 * finished before the next view lookup. drawSurfaces relies on ShadowDrawnSurfaceView, reading the
 * frame each SurfaceView last drew.
 */
package hu.zaldetra.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a launcher does: the manifest's application, then its launcher activity.
 * -Dclick=name,... presses those views in turn, each on the screen that the one before left open.
 * Prints the texts of the last screen and writes its screenshot to target/screen.png.
 * Not a test: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dclick=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage gives null when no launcher activity is declared, and open
		// then fails on getComponent.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = open(launcher);
		// Splitting an empty property gives one empty name, which is skipped; e.g. -Dclick=a,,b
		// clicks a, then b.
		for (String name : System.getProperty("click", "").split(",")) {
			if (name.isEmpty())
				continue;
			// getIdentifier returns 0 when the name is not an id in the app's package.
			screen.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName())).performClick();
			Intent next = shadowOf(screen).getNextStartedActivity();
			// A click that started nothing, or started an intent without a component, leaves the
			// current screen open.
			if (next != null && next.getComponent() != null)
				screen = open(next);
			// Runs even when no new screen opened, so that work posted by the click finishes
			// before the next name.
			settle();
		}

		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

		View root = screen.getWindow().getDecorView();
		// The decor view was laid out by setup, so its size follows the qualifiers; e.g. w360dp at
		// hdpi (1.5x) gives 540 px wide.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		root.draw(canvas);
		// root.draw leaves out surface content, so surfaces are painted over the result
		// afterwards.
		drawSurfaces(root, canvas);
		// The path is relative to the working directory.
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	static Activity open(Intent intent) throws Exception {
		// asSubclass throws ClassCastException if the named component is not an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, postCreate, resume and visible, so the window is attached and
		// laid out before settle.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/** Lets images load and the main thread catch up. */
	static void settle() throws InterruptedException {
		// Thirty rounds of 100 ms give background threads about three seconds, and after each
		// round the main looper runs whatever they posted.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void print(View view) {
		// A hidden group hides all its children, so the whole branch is skipped.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Named views print by their id's entry name, e.g. "title: Hello", and views without a
		// positive id print as "text".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println((view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "text")
					+ ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}

	/**
	 * A surface is not part of the window's drawing: its last frame is drawn in its view's place,
	 * then the views that stand above it again.
	 */
	static void drawSurfaces(View view, Canvas canvas) {
		// The cast assumes ShadowDrawnSurfaceView is the active shadow; a surface that was never
		// locked keeps a null frame and is left as root.draw painted it.
		if (view instanceof SurfaceView && ((ShadowDrawnSurfaceView) Shadow.extract(view)).frame != null) {
			draw(canvas, view, ((ShadowDrawnSurfaceView) Shadow.extract(view)).frame);
			ViewGroup parent = (ViewGroup) view.getParent();
			// Only later siblings are repainted, as they draw above the surface; e.g. for a
			// surface at index 1 of 3, child 2 is drawn again over its frame.
			for (int i = parent.indexOfChild(view) + 1; i < parent.getChildCount(); i++)
				draw(canvas, parent.getChildAt(i), null);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				drawSurfaces(((ViewGroup) view).getChildAt(i), canvas);
	}

	/** Draws the view, or the frame in its place, where it stands in the window. */
	static void draw(Canvas canvas, View view, Bitmap frame) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// save and restore undo the translation, so each call draws at its own window position;
		// e.g. a view at (0, 72) is drawn 72 px down.
		canvas.save();
		canvas.translate(at[0], at[1]);
		if (frame != null)
			canvas.drawBitmap(frame, 0, 0, null);
		else if (view.getVisibility() == View.VISIBLE)
			view.draw(canvas);
		canvas.restore();
	}
}
