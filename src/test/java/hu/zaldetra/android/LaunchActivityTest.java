/*
 * Robolectric tests of the launch screen: each button click must queue an intent for the right
 * screen, with the two editor buttons giving different CMD extras, and back must finish the
 * activity when no exit ad takes over.
 */
package hu.zaldetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	@Test
	public void eachButtonStartsItsScreen() {
		LaunchActivity activity = Robolectric.setupActivity(LaunchActivity.class);

		activity.findViewById(R.id.warpPicks).performClick();
		// getNextStartedActivity removes the intent it returns from the shadow's queue, so each
		// later check sees only the intent started by the next click.
		assertEquals(PickActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.importFromGallery).performClick();
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditorActivity.class.getName(), gallery.getComponent().getClassName());
		// getIntExtra falls back to 0, so a missing CMD extra fails this check instead of passing.
		assertEquals(1340, gallery.getIntExtra("CMD", 0));

		activity.findViewById(R.id.takePhoto).performClick();
		// Only the extra is checked here, not the target class.
		assertEquals(1341, shadowOf(activity).getNextStartedActivity().getIntExtra("CMD", 0));

		activity.findViewById(R.id.samplePhoto).performClick();
		assertEquals(SamplesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backClosesTheScreenWhenNoAdIsShown() {
		ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
		controller.get().onBackPressed();
		// isFinishing is true once finish() has been called, even though the activity is not yet
		// destroyed.
		assertTrue(controller.get().isFinishing());
	}
}
