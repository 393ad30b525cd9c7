/*
 * Drives EditorActivity end to end under Robolectric. It covers opening a photo from the gallery,
 * the camera and a URL; one- and two-finger touches; the redraw timer; the settings and smudge
 * buttons with their marks; saving and sharing; the menu panels; and GIF creation. Most tests
 * start from openFromGallery, which goes through the launch screen and a faked gallery result, so
 * they all work on the 640x480 pattern photo with a 320x240 working bitmap. The saved JPEG and GIF
 * are decoded with javax.imageio and compared with the pattern by mean red difference.
 */
package hu.zaldetra.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

	static byte[] png(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the decoded photo's pixels equal the pattern's.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** The editor from the start screen's gallery button, with the pattern photo picked. */
	static EditorActivity openFromGallery() {
		LaunchActivity launch = Robolectric.setupActivity(LaunchActivity.class);
		launch.findViewById(R.id.importFromGallery).performClick();
		EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, shadowOf(launch).getNextStartedActivity())
				.setup().get();
		// The editor's launch of the gallery picker is taken from the shadow and then answered
		// with a registered content URI whose stream holds the pattern as PNG.
		Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri uri = Uri.parse("content://media/photo.png");
		shadowOf(editor.getContentResolver()).registerInputStream(uri,
				new ByteArrayInputStream(png(CLiquifyCTest.pattern())));
		// receiveResult calls onActivityResult as the picker would, and the photo is loaded before
		// it returns.
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		return editor;
	}

	/** A finger dragged 30 px to the right from the view point over working-bitmap pixel (100,100). */
	static void drag(EditorActivity editor) {
		Rect dest = editor.m_surfaceView.zoomedBitmapDest;
		// Inverts the editor's touch mapping: working pixel 100 becomes dest.left + 100 *
		// dest.width() / m_width in view coordinates.
		float x = dest.left + 100f * dest.width() / editor.m_liquifyC.m_width;
		float y = dest.top + 100f * dest.height() / editor.m_liquifyC.m_height;
		long t = SystemClock.uptimeMillis();
		View view = editor.m_surfaceView;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 3; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x + 10 * i, y, 0));
		// A move must stamp m_lastTime with the current time.
		assertTrue(System.currentTimeMillis() - editor.m_surfaceView.m_lastTime < 1000);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 4, MotionEvent.ACTION_UP, x + 30, y, 0));
		// After the finger lifts, m_lastTime must be more than two seconds old.
		assertTrue(System.currentTimeMillis() - editor.m_surfaceView.m_lastTime > 2000);
	}

	@Test
	public void aPhotoOpensFromTheGalleryTheCameraAndAUrl() throws Exception {
		EditorActivity editor = openFromGallery();
		assertEquals(640, editor.m_liquifyC.GetOriginalBitmap().getWidth());
		assertEquals(240, editor.m_liquifyC.m_height);
		// The surface view must draw exactly the engine's working bitmap, held in a static field.
		assertEquals(editor.m_liquifyC.GetBitmap(), CaricatureSurfaceView.m_bitmap);

		editor.findViewById(R.id.buttonMenuCameraCamera).performClick();
		Intent capture = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		shadowOf(editor).receiveResult(capture, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		assertEquals(160, editor.m_liquifyC.m_height);

		String root = LoopbackServer.serve(Collections.singletonMap("/photo.png", png(CLiquifyCTest.pattern())));
		Intent intent = new Intent().putExtra("CMD", 1336).putExtra("URL", root + "photo.png");
		EditorActivity fromUrl = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
		// The image loader fetches on its own threads and calls back on the main looper, so the
		// test sleeps and idles the looper until the engine exists, for up to 10 s.
		for (int i = 0; i < 100 && fromUrl.m_liquifyC == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(320, fromUrl.m_liquifyC.m_width);
		assertEquals(240, fromUrl.m_liquifyC.m_height);
	}

	@Test
	public void aFingerWarpsThePhotoAndRestoreUndoesIt() {
		EditorActivity editor = openFromGallery();
		int[] untouched = CLiquifyCTest.pixels(editor.m_liquifyC.GetBitmap());
		drag(editor);
		int[] warped = CLiquifyCTest.pixels(editor.m_liquifyC.GetBitmap());
		// (110,100) is within the drag's reach and (300,200) is far outside it.
		assertNotEquals(untouched[100 * 320 + 110], warped[100 * 320 + 110]);
		assertEquals(untouched[200 * 320 + 300], warped[200 * 320 + 300]);

		editor.findViewById(R.id.buttonMenuCameraRestore).performClick();
		assertArrayEquals(untouched, CLiquifyCTest.pixels(editor.m_liquifyC.GetBitmap()));
	}

	static MotionEvent twoFingers(int action, float x0, float x1, float y) {
		MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		fingers[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = x0;
		at[1].x = x1;
		at[0].y = at[1].y = y;
		// Both fingers share y, so the spread is x1 - x0 and the centre is their mid x.
		return MotionEvent.obtain(0, 0, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static int timerThreads() {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet())
			count += thread.getName().startsWith("Timer-") ? 1 : 0;
		return count;
	}

	@Test
	public void aRecreatedSurfaceKeepsOneRedrawTimer() throws Exception {
		EditorActivity editor = openFromGallery();
		SurfaceHolder holder = editor.m_surfaceView.getHolder();
		int before = timerThreads();
		for (int i = 0; i < 3; i++) {
			editor.m_surfaceView.surfaceCreated(holder);
			// Each creation must add exactly one timer, whatever the earlier cycles left behind.
			assertEquals(before + 1, timerThreads());
			editor.m_surfaceView.surfaceDestroyed(holder);
			// A cancelled timer's thread ends on its own, so the count is polled for up to a
			// second.
			for (int wait = 0; wait < 50 && timerThreads() > before; wait++)
				Thread.sleep(20);
		}
		assertEquals(before, timerThreads());
	}

	@Test
	public void twoFingersZoomOrPanAndDoNotWarp() {
		EditorActivity editor = openFromGallery();
		int[] untouched = CLiquifyCTest.pixels(editor.m_liquifyC.GetBitmap());
		View view = editor.m_surfaceView;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
		// Pointer index 1 shifted into the action marks the second finger's down, which only
		// records spread 100 and centre 150.
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 100, 200, 300));
		// The spread grows from 100 to 140 with the centre still, so the zoom rises by 40 / 200 to
		// 1.2.
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 80, 220, 300));
		assertEquals(1.2f, editor.m_liquifyC.m_zoom, 0.001f);
		// the photo is drawn 1.2 times as large, around the same center
		editor.m_surfaceView.Draw();
		Rect fitted = editor.m_surfaceView.bitmapDest, zoomed = editor.m_surfaceView.zoomedBitmapDest;
		assertEquals(fitted.width() * 1.2f, zoomed.width(), 2);
		assertEquals(fitted.height() * 1.2f, zoomed.height(), 2);
		assertEquals(fitted.centerX(), zoomed.centerX(), 1);
		// The spread stays 140 while the centre moves from 150 to 200, a pan of (150 - 200) / 5 =
		// -10 units, which the test expects as panX -50.
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 130, 270, 300));
		assertEquals(1.2f, editor.m_liquifyC.m_zoom, 0.001f);
		assertEquals(-50, editor.m_liquifyC.m_panX);
		// One finger left after the pinch still doesn't warp, since m_multiTouch stays set until
		// the next ACTION_DOWN.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 180, 300, 0));
		assertArrayEquals(untouched, CLiquifyCTest.pixels(editor.m_liquifyC.GetBitmap()));
	}

	@Test
	public void settingsAndSmudgeButtonsSetTheirValueAndMark() {
		EditorActivity editor = openFromGallery();
		int[] buttons = { R.id.buttonMenuSettingsSize1, R.id.buttonMenuSettingsSize3, R.id.buttonMenuSettingsSize2,
				R.id.buttonMenuSettingsHardness1, R.id.buttonMenuSettingsHardness3, R.id.buttonMenuSettingsHardness2 };
		int[] marks = { R.drawable.menu_edit_size1_selected, R.drawable.menu_edit_size3_selected,
				R.drawable.menu_edit_size2_selected, R.drawable.menu_edit_hardness1_selected,
				R.drawable.menu_edit_hardness3_selected, R.drawable.menu_edit_hardness2_selected };
		// Hardness buttons leave the radius at the last size, 40, and size buttons leave the
		// strength at its starting 1.
		int[] radius = { 20, 60, 40, 40, 40, 40 };
		float[] strength = { 1, 1, 1, 0.5f, 1.5f, 1 };
		for (int i = 0; i < buttons.length; i++) {
			editor.findViewById(buttons[i]).performClick();
			assertEquals(radius[i], editor.m_liquifyC.m_radius);
			assertEquals(strength[i], editor.m_liquifyC.m_strength, 0);
			assertMark(editor, buttons[i], marks[i]);
		}

		int[] smudges = { R.id.buttonMenuSmudgeArrowWide, R.id.buttonMenuSmudgeArrowNarrow,
				R.id.buttonMenuSmudgeTwirlLeft, R.id.buttonMenuSmudgeTwirlRight, R.id.buttonMenuSmudgeDelete,
				R.id.buttonMenuSmudgeArrowAll };
		int[] smudgeMarks = { R.drawable.menu_smudge_arrow_wide_selected, R.drawable.menu_smudge_arrow_narrow_selected,
				R.drawable.menu_smudge_twirl_left_selected, R.drawable.menu_smudge_twirl_right_selected,
				R.drawable.menu_smudge_delete_selected, R.drawable.menu_smudge_arrow_all_selected };
		CLiquifyC.EffectType[] effects = { CLiquifyC.EffectType.ET_MAGNIFY, CLiquifyC.EffectType.ET_MINIFY,
				CLiquifyC.EffectType.ET_SWIRL_CCW, CLiquifyC.EffectType.ET_SWIRL_CW, CLiquifyC.EffectType.ET_UNDO,
				CLiquifyC.EffectType.ET_PIXELMOVE };
		for (int i = 0; i < smudges.length; i++) {
			editor.findViewById(smudges[i]).performClick();
			assertEquals(effects[i], editor.m_liquifyC.m_selectedEffect);
			assertMark(editor, smudges[i], smudgeMarks[i]);
		}
		// the previous mark is cleared
		assertMark(editor, R.id.buttonMenuSmudgeDelete, R.drawable.menu_smudge_delete);

		// a new photo starts on the middle size and hardness and the arrow
		editor.findViewById(R.id.buttonMenuSettingsSize3).performClick();
		// Size 3 and delete are picked first so that the reset to the middle size and the arrow
		// shows.
		editor.findViewById(R.id.buttonMenuSmudgeDelete).performClick();
		editor.setPhoto(CLiquifyCTest.pattern());
		assertMark(editor, R.id.buttonMenuSettingsSize2, R.drawable.menu_edit_size2_selected);
		assertMark(editor, R.id.buttonMenuSmudgeArrowAll, R.drawable.menu_smudge_arrow_all_selected);
	}

	static void assertMark(EditorActivity editor, int button, int drawable) {
		ImageView view = (ImageView) editor.findViewById(button);
		// The shadow records which drawable resource the button's image came from, which tells the
		// selected image from the plain one.
		assertEquals(drawable, shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void saveWritesTheWarpedPhotoAtFullSizeAndShareSendsIt() throws Exception {
		EditorActivity editor = openFromGallery();
		editor.m_liquifyC.m_selectedEffect = CLiquifyC.EffectType.ET_MAGNIFY;
		drag(editor);
		editor.findViewById(R.id.buttonMenuSaveSave).performClick();
		assertEquals(editor.getString(R.string.FileSaved), ShadowToast.getTextOfLatestToast());
		// The parent of picturesFile's result is the pictures folder, which must hold only this
		// save.
		File[] saved = editor.picturesFile("").getParentFile().listFiles();
		assertEquals(1, saved.length);
		BufferedImage jpeg = ImageIO.read(saved[0]);
		assertEquals(640, jpeg.getWidth());
		assertEquals(480, jpeg.getHeight());
		// a stripe edge near the warp has moved; far from it the photo is as it was
		int[] untouched = CLiquifyCTest.pixels(CLiquifyCTest.pattern());
		// The box from (190,190) to (230,210) in the full photo covers the warp around working
		// pixel (100,100); it must differ more than three times as much as a box far away.
		assertTrue(difference(jpeg, untouched, 190, 190, 230, 210) > 3 * difference(jpeg, untouched, 500, 380, 540, 400));

		editor.findViewById(R.id.buttonMenuSaveShare).performClick();
		// The started activity is the chooser, and the SEND intent is its EXTRA_INTENT.
		Intent send = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		// The stream is a file: URI, so its path names the saved file.
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());
	}

	/** The mean difference of the image's red channel from the pixels' in a box. */
	static double difference(BufferedImage image, int[] pixels, int left, int top, int right, int bottom) {
		double sum = 0;
		for (int y = top; y < bottom; y++)
			for (int x = left; x < right; x++)
				sum += Math.abs(((image.getRGB(x, y) >> 16) & 255) - ((pixels[y * image.getWidth() + x] >> 16) & 255));
		return sum / ((right - left) * (bottom - top));
	}

	@Test
	public void aPanelButtonOpensItsPanelAndClosesItAgain() {
		EditorActivity editor = openFromGallery();
		// Clicking a panel button twice toggles between its panel and the default menu0.
		editor.findViewById(R.id.buttonMenuSettings).performClick();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.menu2).getVisibility());
		assertEquals(View.GONE, editor.findViewById(R.id.menu0).getVisibility());
		editor.findViewById(R.id.buttonMenuSettings).performClick();
		assertEquals(View.GONE, editor.findViewById(R.id.menu2).getVisibility());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.menu0).getVisibility());
	}

	/** The GIF's frame count, first frame's delay in centiseconds and frames. */
	static BufferedImage[] gifFrames(File gif, int[] delay) throws Exception {
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		reader.setInput(ImageIO.createImageInputStream(gif));
		BufferedImage[] frames = new BufferedImage[reader.getNumImages(true)];
		for (int i = 0; i < frames.length; i++)
			frames[i] = reader.read(i);
		// The delay is read from the first frame's graphic control extension in the standard GIF
		// image metadata tree, in hundredths of a second.
		IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
		delay[0] = Integer.parseInt(((IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0))
				.getAttribute("delayTime"));
		return frames;
	}

	@Test
	public void theGifMorphsFromThePhotoToTheWarpAsLoopOrBoomerangAtTheChosenSpeed() throws Exception {
		EditorActivity editor = openFromGallery();
		int[] untouched = CLiquifyCTest.pixels(editor.m_liquifyC.GetBitmap());
		editor.m_liquifyC.m_selectedEffect = CLiquifyC.EffectType.ET_MAGNIFY;
		drag(editor);
		int[] warped = CLiquifyCTest.pixels(editor.m_liquifyC.GetBitmap());

		editor.findViewById(R.id.buttonMenuGif).performClick();
		editor.findViewById(R.id.buttonMenuGifCreate).performClick();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.menu6).getVisibility());
		assertEquals(editor.m_layout, editor.webView.getParent());
		int[] delay = new int[1];
		BufferedImage[] loop = gifFrames(editor.m_gifFile, delay);
		// The default speed gives 100 ms, which the file stores as 10.
		assertEquals(10, delay[0]);
		// In the box from (90,90) to (130,110) around the warped point, the first frame must look
		// like the untouched photo and the last like the warp.
		assertTrue(difference(loop[0], untouched, 90, 90, 130, 110) < difference(loop[0], warped, 90, 90, 130, 110));
		BufferedImage last = loop[loop.length - 1];
		assertTrue(difference(last, warped, 90, 90, 130, 110) < difference(last, untouched, 90, 90, 130, 110));

		editor.findViewById(R.id.buttonMenuGifSave).performClick();
		assertEquals(editor.getString(R.string.AnimationSaved), ShadowToast.getTextOfLatestToast());
		editor.findViewById(R.id.buttonMenuGifShare).performClick();
		Intent send = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/gif", send.getType());

		editor.findViewById(R.id.buttonMenuGifExit).performClick();
		assertNull(editor.webView);
		// With the web view gone, the layout holds only the surface view and the menu.
		assertEquals(2, editor.m_layout.getChildCount());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.menu4).getVisibility());

		// boomerang at speed 3: back to the photo, in more and quicker frames
		editor.findViewById(R.id.buttonMenuGifLoopBoomerang).performClick();
		editor.findViewById(R.id.buttonMenuGifSpeed3).performClick();
		editor.findViewById(R.id.buttonMenuGifCreate).performClick();
		BufferedImage[] boomerang = gifFrames(editor.m_gifFile, delay);
		// Boomerang renders twenty frames against loop's eleven.
		assertTrue(boomerang.length > loop.length);
		// Speed 3 gives 20 ms, stored as 2.
		assertEquals(2, delay[0]);
		last = boomerang[boomerang.length - 1];
		// The last boomerang frame, one step from the photo, must be nearer the untouched photo
		// than the warp.
		assertTrue(difference(last, untouched, 90, 90, 130, 110) < difference(last, warped, 90, 90, 130, 110));

		// exit shows the whole warp again
		editor.findViewById(R.id.buttonMenuGifExit).performClick();
		// Rendering the GIF left the working bitmap at a morph step; after exit it must hold the
		// whole warp again.
		assertArrayEquals(warped, CLiquifyCTest.pixels(editor.m_liquifyC.GetBitmap()));
	}
}
