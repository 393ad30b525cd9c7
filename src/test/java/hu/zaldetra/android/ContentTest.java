/*
 * Tests the content list and the screens built on it. The picks and samples screens read
 * Utility.persistentJSONObject, which every test loads from a local server serving LIST, and with
 * no network and no list both screens must ask for the internet.
 */
package hu.zaldetra.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {
	/**
	 * Image URLs are built from imageRoot; the tests check only those URLs and the rows, never the
	 * images. The second sample has no original.
	 */
	static final String LIST = "{\"imageRoot\": \"http://127.0.0.1:1/\", \"warpPicks\": [\"p1.png\", \"p2.png\", \"p3.png\", \"p4.png\"],"
			+ " \"samples\": [[\"t1.png\", \"o1.png\"], [\"t2.png\", \"\"]]}";

	@Before
	public void loadTheList() throws Exception {
		// the app's own load from its default address ends first, whatever it finds there
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (java.util.Arrays.toString(thread.getStackTrace()).contains("Utility$1.run"))
				thread.join();
		// Cleared so that a failed load from the local server shows as null rather than as an
		// older list.
		Utility.persistentJSONObject = null;
		String root = LoopbackServer.serve(Collections.singletonMap("/content.json", LIST.getBytes("UTF-8")));
		// Joining the returned thread puts the list in place before any screen is created.
		Utility.loadContent(root + "content.json").join();
	}

	@Test
	public void picksShowTwoPerRowAndStartNowOpensTheEditorOnTheCameraPanel() {
		assertEquals("http://127.0.0.1:1/", Utility.persistentJSONObject.optString("imageRoot"));
		LaunchActivity launch = Robolectric.setupActivity(LaunchActivity.class);
		launch.findViewById(R.id.warpPicks).performClick();
		PickActivity picks = Robolectric.buildActivity(PickActivity.class, shadowOf(launch).getNextStartedActivity())
				.setup().get();
		ListView list = (ListView) picks.findViewById(R.id.listView);
		// Four picks at two per row make two rows; the adapter holds one item more than that.
		assertEquals(1 + 2, list.getAdapter().getCount());

		picks.findViewById(R.id.buttonStartNow).performClick();
		Intent intent = shadowOf(picks).getNextStartedActivity();
		EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
		// Start now must open the editor on menu1 in place of the default menu0.
		assertEquals(View.VISIBLE, editor.findViewById(R.id.menu1).getVisibility());
		assertEquals(View.GONE, editor.findViewById(R.id.menu0).getVisibility());
	}

	@Test
	public void aSampleOpensItsOriginalOrElseItsThumbnail() {
		SamplesActivity samples = Robolectric.setupActivity(SamplesActivity.class);
		ListView list = (ListView) samples.findViewById(R.id.listView);
		// The first row shows both samples, two per row: image1 opens the first and image2 the
		// second.
		View row = list.getAdapter().getView(0, null, list);

		row.findViewById(R.id.image1).performClick();
		Intent intent = shadowOf(samples).getNextStartedActivity();
		assertEquals(EditorActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1336, intent.getIntExtra("CMD", 0));
		assertEquals("http://127.0.0.1:1/o1.png", intent.getStringExtra("URL"));

		row.findViewById(R.id.image2).performClick();
		// The second sample has no original, so its thumbnail's URL is sent instead.
		assertEquals("http://127.0.0.1:1/t2.png", shadowOf(samples).getNextStartedActivity().getStringExtra("URL"));
	}

	@Test
	public void offlineWithNoListTheScreensAskForTheInternet() {
		Context context = RuntimeEnvironment.getApplication();
		Utility.persistentJSONObject = null;
		// No active network makes checkOnline false.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String turnOn = context.getString(R.string.turnOnInternet);

		Robolectric.setupActivity(PickActivity.class);
		assertEquals(turnOn, ShadowToast.getTextOfLatestToast());
		// Resetting keeps the second check from passing on the first screen's toast.
		ShadowToast.reset();
		Robolectric.setupActivity(SamplesActivity.class);
		assertEquals(turnOn, ShadowToast.getTextOfLatestToast());
	}
}
