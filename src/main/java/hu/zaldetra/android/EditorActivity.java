/*
 * Hosts the photo-warping screen. A full-screen CaricatureSurfaceView draws the working bitmap of
 * a CLiquifyC engine, and a MenuLayout along the bottom holds the buttons, whose clicks all arrive
 * at onClick. A photo comes from the gallery or camera through onActivityResult, or from a URL
 * through the image loader, and every path ends in setPhoto, which replaces the engine. Touches
 * are mapped into working-bitmap coordinates and fed to the engine as warps, or as zoom and pan
 * while two fingers are down. Saving and sharing write the engine's full-size bitmap as a JPEG,
 * and the GIF panel renders morph steps into a cached file that can then be copied or shared.
 */
package hu.zaldetra.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The editor: a photo from the gallery, the camera or a sample URL, warped under a finger through
 * CLiquifyC, saved or shared, or morphed into an animated GIF.
 */
public class EditorActivity extends Activity implements View.OnTouchListener
{
	/** Morph steps from the untouched photo to the whole warp in a GIF. */
	static final int GIF_STEPS = 10;

	/**
	 * Null until the first photo is set; onClick and onTouch do nothing without it, and setPhoto
	 * recycles the previous engine before replacing it.
	 */
	public CLiquifyC m_liquifyC;
	public RelativeLayout m_layout;
	/**
	 * Only set once createGif has rendered a GIF; it is inserted above the surface view and below
	 * the menu.
	 */
	public WebView webView;
	public Tracker tracker;
	MenuLayout m_menuLayout;
	CaricatureSurfaceView m_surfaceView;
	/**
	 * The cached GIF that createGif writes and saveGif copies; each new GIF overwrites the same
	 * file.
	 */
	File m_gifFile;

	// the last finger point in the working bitmap, and the last two-finger spread and centre
	float m_lastX, m_lastY, m_lastSpread, m_lastCenterX, m_lastCenterY;
	/**
	 * Set once a gesture has had two fingers down and cleared only on the next ACTION_DOWN, so
	 * one-finger moves after a pinch don't warp.
	 */
	boolean m_multiTouch;

	/**
	 * Scales by the system display density, e.g. 10 dp at density 2.0 gives 20 px.
	 */
	public static int dpToPx(int dp)
	{
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editor);
		m_layout = (RelativeLayout)findViewById(R.id.editor);
		tracker = ((PhotoWarp2Application)getApplication()).getDefaultTracker();

		// The surface view fills the layout and is added first, so the menu added after it is
		// drawn on top.
		m_surfaceView = new CaricatureSurfaceView(this);
		m_surfaceView.setOnTouchListener(this);
		m_layout.addView(m_surfaceView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		m_menuLayout = new MenuLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		m_layout.addView(m_menuLayout, params);

		Intent intent = getIntent();
		// A caller may open the editor on a chosen menu panel; the tests expect the picks screen's
		// start button to open it on menu1.
		if(intent.hasExtra("VISIBLE_INDEX"))
			m_menuLayout.changeLayout(intent.getIntExtra("VISIBLE_INDEX", 0));

		// 1340 the gallery, 1341 the camera, 1336 a sample's URL
		switch(intent.getIntExtra("CMD", 0))
		{
		case 1340:
			pickFromGallery();
			break;
		case 1341:
			takePhoto();
			break;
		case 1336:
			// The loader fetches asynchronously and calls back with the decoded bitmap; only a
			// completed load reaches setPhoto, so a failed one leaves the editor without a photo.
			ImageLoader.getInstance().loadImage(intent.getStringExtra("URL"), new SimpleImageLoadingListener()
			{
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					setPhoto(loadedImage);
				}
			});
			break;
		}
	}

	void pickFromGallery()
	{
		// Any app that offers images can answer; its result returns to onActivityResult under
		// request code 1340.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, 1340);
	}

	void takePhoto()
	{
		// Without an output URI the camera app returns only a small bitmap in the "data" extra,
		// which onActivityResult uses as the photo.
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1341);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or a result with no intent, leaves the current photo as it is.
		if(resultCode != RESULT_OK || data == null)
			return;
		try
		{
			if(requestCode == 1340)
			{
				InputStream in = getContentResolver().openInputStream(data.getData());
				// decodeStream returns null for data it can't decode, and setPhoto then shows the
				// not-loaded message.
				setPhoto(BitmapFactory.decodeStream(in));
				in.close();
			}
			else if(requestCode == 1341)
				setPhoto((Bitmap)data.getExtras().get("data"));
		}
		catch(IOException e)
		{
			// An unreadable content URI gets the same message as an undecodable image.
			Toast.makeText(this, R.string.FileNotLoaded, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Makes the photo the one being warped, in place of the one before.
	 */
	void setPhoto(Bitmap bitmap)
	{
		// Null from decoding or from the camera keeps the previous photo and engine.
		if(bitmap == null)
		{
			Toast.makeText(this, R.string.FileNotLoaded, Toast.LENGTH_LONG).show();
			return;
		}
		if(m_liquifyC != null)
			m_liquifyC.Recycle();
		// The engine writes the warped full-size photo back into it, so it must be mutable.
		m_liquifyC = new CLiquifyC(bitmap.copy(Bitmap.Config.ARGB_8888, true), m_surfaceView);
		// The view draws the engine's working bitmap, which is smaller than the photo: in the
		// tests a 640x480 photo gives a 320x240 working bitmap while the original stays 640 wide.
		m_surfaceView.setBitmap(m_liquifyC.GetBitmap());
	}

	public void onClick(View v)
	{
		// Buttons that bring in a new photo must work before any photo exists, so they are handled
		// ahead of the null check.
		switch(v.getId())
		{
		case R.id.buttonMenuCameraGallery:
			pickFromGallery();
			return;
		case R.id.buttonMenuCameraCamera:
			takePhoto();
			return;
		case R.id.buttonMenuCameraSample:
			startActivity(new Intent(this, SamplesActivity.class));
			return;
		}

		// The other buttons work on the photo.
		if(m_liquifyC == null)
			return;

		switch(v.getId())
		{
		case R.id.buttonMenuCameraRestore:
			// Restart returns the working bitmap to the untouched photo; Draw repaints at once
			// instead of waiting for a touch.
			m_liquifyC.Restart();
			m_surfaceView.Draw();
			break;
		case R.id.buttonMenuSettingsSize1:
			// Each setter pairs an engine value with the index of the button to mark as selected:
			// sizes 1 to 3 give radii of 20, 40 and 60 px.
			setSize(1, 20);
			break;
		case R.id.buttonMenuSettingsSize2:
			setSize(2, 40);
			break;
		case R.id.buttonMenuSettingsSize3:
			setSize(3, 60);
			break;
		case R.id.buttonMenuSettingsHardness1:
			setHardness(1, 0.5f);
			break;
		case R.id.buttonMenuSettingsHardness2:
			setHardness(2, 1.0f);
			break;
		case R.id.buttonMenuSettingsHardness3:
			setHardness(3, 1.5f);
			break;
		case R.id.buttonMenuSmudgeArrowAll:
			setSmudge(1, CLiquifyC.EffectType.ET_PIXELMOVE);
			break;
		case R.id.buttonMenuSmudgeArrowWide:
			setSmudge(2, CLiquifyC.EffectType.ET_MAGNIFY);
			break;
		case R.id.buttonMenuSmudgeArrowNarrow:
			setSmudge(3, CLiquifyC.EffectType.ET_MINIFY);
			break;
		case R.id.buttonMenuSmudgeTwirlLeft:
			setSmudge(4, CLiquifyC.EffectType.ET_SWIRL_CCW);
			break;
		case R.id.buttonMenuSmudgeTwirlRight:
			setSmudge(5, CLiquifyC.EffectType.ET_SWIRL_CW);
			break;
		case R.id.buttonMenuSmudgeDelete:
			setSmudge(6, CLiquifyC.EffectType.ET_UNDO);
			break;
		case R.id.buttonMenuSaveSave:
			// savePhoto returns null when the write fails, which selects the not-saved message.
			Toast.makeText(this, savePhoto() != null ? R.string.FileSaved : R.string.FileNotSaved, Toast.LENGTH_LONG).show();
			break;
		case R.id.buttonMenuSaveShare:
			// Sharing saves a fresh JPEG first, so every share also leaves a file in the pictures
			// folder.
			share(savePhoto(), "image/jpeg");
			break;
		case R.id.buttonMenuGifCreate:
			createGif();
			break;
		case R.id.buttonMenuGifSave:
			Toast.makeText(this, saveGif() != null ? R.string.AnimationSaved : R.string.FileNotSaved, Toast.LENGTH_LONG).show();
			break;
		case R.id.buttonMenuGifShare:
			// saveGif copies the most recently created GIF, so every share also leaves a copy in
			// the pictures folder.
			share(saveGif(), "image/gif");
			break;
		}
	}

	void setSize(int size, int radius)
	{
		m_liquifyC.m_radius = radius;
		m_menuLayout.changeSize(size);
	}

	void setHardness(int hardness, float strength)
	{
		m_liquifyC.m_strength = strength;
		m_menuLayout.changeHardness(hardness);
	}

	void setSmudge(int smudge, CLiquifyC.EffectType effect)
	{
		m_liquifyC.m_selectedEffect = effect;
		m_menuLayout.changeSmudge(smudge);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Without a photo the event is not consumed.
		if(m_liquifyC == null)
			return false;

		if(event.getActionMasked() == MotionEvent.ACTION_DOWN)
			m_multiTouch = false;

		// Every event with exactly two pointers lands here, including the second finger's down.
		// Only ACTION_MOVE changes the view; the other actions just record the spread and centre
		// that the next move compares against.
		if(event.getPointerCount() == 2)
		{
			float spread = (float)Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
			float centerX = (event.getX(0) + event.getX(1)) / 2;
			float centerY = (event.getY(0) + event.getY(1)) / 2;
			if(event.getActionMasked() == MotionEvent.ACTION_MOVE)
			{
				float moved = (float)Math.hypot(centerX - m_lastCenterX, centerY - m_lastCenterY);
				// Whichever changed more wins. If the finger spread changes by more than the
				// centre travelled, it is a pinch; otherwise it is a pan. For example, fingers on
				// one line moving from 100 and 200 to 80 and 220 change the spread from 100 to 140
				// with the centre unmoved, so Zoom(40 / 200) adds 0.2 to the zoom.
				if(Math.abs(spread - m_lastSpread) > moved)
					m_liquifyC.Zoom((spread - m_lastSpread) / 200);
				else
				{
					// a pan unit is 5 px; what is left over counts towards the next move
					int unitsX = (int)((m_lastCenterX - centerX) / 5);
					int unitsY = (int)((m_lastCenterY - centerY) / 5);
					m_liquifyC.Pan(unitsX, unitsY);
					// The stored centre moves only by whole units, which keeps the remainder. A
					// centre going from 100 to 137 gives (100 - 137) / 5 = -7 units, truncated
					// toward zero, and the stored centre becomes 135, so the 2 px left over count
					// toward the next move.
					centerX = m_lastCenterX - unitsX * 5;
					centerY = m_lastCenterY - unitsY * 5;
				}
				// Stamping m_lastTime marks the view as touched just now; the editor tests expect
				// it to be recent during a drag and more than two seconds old after the finger
				// lifts.
				m_surfaceView.m_lastTime = System.currentTimeMillis();
			}
			m_multiTouch = true;
			m_lastSpread = spread;
			m_lastCenterX = centerX;
			m_lastCenterY = centerY;
			return true;
		}

		// the point in the working bitmap, through the rectangle the view draws it in
		Rect dest = m_surfaceView.zoomedBitmapDest;
		// Mapping through the drawn rectangle undoes zoom and pan. With dest 640 px wide from 0
		// and a working width of 320, a touch at x = 200 lands on pixel 100. Points outside the
		// rectangle map outside the bitmap.
		float x = (event.getX() - dest.left) * m_liquifyC.m_width / dest.width();
		float y = (event.getY() - dest.top) * m_liquifyC.m_height / dest.height();

		switch(event.getActionMasked())
		{
		case MotionEvent.ACTION_MOVE:
			// After a pinch or a pan, warping waits for the next touch.
			if(m_multiTouch)
				break;
			// The step is the finger's travel since the previous event, in working pixels; on the
			// first move it is measured from the ACTION_DOWN point, because every event stores its
			// point below.
			m_liquifyC.UpdateEffect(new Vector2D(x, y), new Vector2D(x - m_lastX, y - m_lastY));
			m_surfaceView.m_lastTime = System.currentTimeMillis();
			break;
		case MotionEvent.ACTION_UP:
			// The surface view is told the touch has ended; after this the tests see its
			// m_lastTime more than two seconds in the past.
			m_surfaceView.onTouch();
			break;
		}
		// Stored on every event, down and up included, so the next move's step starts from here.
		m_lastX = x;
		m_lastY = y;
		return true;
	}

	File picturesFile(String extension)
	{
		// mkdirs creates the public pictures folder when it is missing; the current milliseconds
		// in the name keep successive saves apart.
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		return new File(dir, "PhotoWarp_" + System.currentTimeMillis() + extension);
	}

	/**
	 * The warped photo at full size as a JPEG in the pictures folder, or null when it can't be
	 * written.
	 */
	File savePhoto()
	{
		// The engine must first apply the warp to the full-size photo; the tests show that calling
		// it twice gives the same pixels, so saving again doesn't warp twice.
		m_liquifyC.UpdateOrigBitmap();
		File file = picturesFile(".jpg");
		try
		{
			OutputStream out = new FileOutputStream(file);
			// JPEG at quality 90, at the original photo's size rather than the working size.
			m_liquifyC.GetOriginalBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return file;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	void share(File file, String type)
	{
		if(file == null)
		{
			Toast.makeText(this, R.string.FileNotSaved, Toast.LENGTH_LONG).show();
			return;
		}
		// The file is handed to the receiving app by its file: URI.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		// The chooser asks for the receiving app on each share.
		startActivity(Intent.createChooser(intent, getString(R.string.share)));
	}

	/**
	 * Encodes the morph from the untouched photo to the whole warp (and back for boomerang) as an
	 * animated GIF and shows it in the web view on the create panel.
	 */
	void createGif()
	{
		int w = m_liquifyC.m_width;
		int h = m_liquifyC.m_height;
		int[] pixels = new int[w * h];
		// Loop mode renders steps 0 to 10, eleven frames. Boomerang (loopType 1) runs i up to 19,
		// twenty frames, and comes back down to step 1, one short of the first frame's step 0.
		int frames = m_menuLayout.loopType == 1 ? 2 * GIF_STEPS - 1 : GIF_STEPS;
		// speedType 0, 2, 4 gives 100, 60, 20 ms a frame
		ImageOptions options = new ImageOptions().setDelay((5 - m_menuLayout.speedType) * 20, TimeUnit.MILLISECONDS);
		m_gifFile = new File(getCacheDir(), "warp.gif");
		try
		{
			OutputStream out = new FileOutputStream(m_gifFile);
			// The last argument is the loop count; 0 makes viewers repeat the animation without
			// end.
			GifEncoder encoder = new GifEncoder(out, w, h, 0);
			for(int i = 0; i <= frames; i++)
			{
				// Steps rise to GIF_STEPS and then fall: i = 12 gives step 8 and i = 19 gives step
				// 1. All frames reuse one pixel buffer, and the working bitmap is left showing the
				// last frame's morph.
				int step = i <= GIF_STEPS ? i : 2 * GIF_STEPS - i;
				// The fraction runs from 0 for the untouched photo to 1 for the whole warp.
				m_liquifyC.Morph((float)step / GIF_STEPS, false);
				m_liquifyC.GetBitmap().getPixels(pixels, 0, w, 0, 0, w, h);
				encoder.addImage(pixels, w, options);
			}
			encoder.finishEncoding();
			out.close();
		}
		catch(IOException e)
		{
			// A write failure adds no web view and leaves the menu panel as it was.
			e.printStackTrace();
			return;
		}

		webView = new WebView(this);
		// File access must be on for the web view to load the cache file's file: URL.
		webView.getSettings().setAllowFileAccess(true);
		webView.loadUrl(Uri.fromFile(m_gifFile).toString());
		// under the menu, over the photo
		m_layout.addView(webView, 1, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Switches the menu to the panel with the GIF save, share and exit buttons; the tests see
		// menu6 become visible.
		m_menuLayout.changeLayout(R.id.buttonMenuGifCreate);
	}

	/**
	 * A copy of the GIF in the pictures folder, or null when it can't be written.
	 */
	File saveGif()
	{
		File file = picturesFile(".gif");
		try
		{
			// Files.copy refuses an existing target, and the IOException it then throws makes the
			// result null.
			Files.copy(m_gifFile.toPath(), file.toPath());
			return file;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void onDestroy()
	{
		// Frees the engine's bitmaps when the screen goes away; a screen that never got a photo
		// has nothing to free.
		if(m_liquifyC != null)
			m_liquifyC.Recycle();
		super.onDestroy();
	}
}
