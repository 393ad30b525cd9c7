/*
 * Shows one menu panel at a time from a set of panels, keeps the GIF loop and speed toggles in
 * sync, and sends a tracker event for each toggle tap. The map from button ids to panel ids drives
 * both changeLayout() and onClick(): onClick picks a new visibleIndex, and changeLayout() hides
 * every mapped panel and shows the chosen one. After every panel switch, each view in the window
 * tagged "clickable" gets this layout as its click listener. The changeX methods swap icons or
 * visibility so that exactly one option appears selected.
 */
package hu.zaldetra.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuLayout extends RelativeLayout implements View.OnClickListener {
	static LayoutInflater mInflater;

	/**
	 * Static, so every instance shares the current panel key; -1 means no instance has set it yet.
	 * It holds a key of menuLayouts, either 0 for the root panel or a menu button's view id.
	 */
	public static int visibleIndex = -1;
	/**
	 * Maps a menu button's view id to the id of the panel that button opens; changeLayout() hides
	 * every value in it before showing one.
	 */
	HashMap<Integer, Integer> menuLayouts = new HashMap<Integer, Integer>();
	/**
	 * Current GIF loop mode, 0 or 1, as set by the loop buttons in onClick.
	 */
	int loopType = 0;
	/**
	 * Current GIF speed code, 0, 2 or 4, as set by the speed buttons in onClick.
	 */
	int speedType = 0;

	EditorActivity editorActivity;
	MenuLayout menuLayout;
	Tracker tracker;

	public MenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		mInflater = LayoutInflater.from(context);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.MenuLayout, 0, 0);

		// Only the first instance inflated from XML reads the attribute at index 0; later ones
		// keep the shared value.
		if (visibleIndex == -1)
			visibleIndex = a.getInteger(0, 0);
		a.recycle();

		init(context);
	}

	public MenuLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mInflater = LayoutInflater.from(context);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.MenuLayout, 0, 0);

		if (visibleIndex == -1)
			visibleIndex = a.getInteger(0, 0);
		a.recycle();

		init(context);
	}

	public MenuLayout(EditorActivity context) {
		super(context);

		this.editorActivity = context;
		this.tracker = context.tracker;
		this.menuLayout = this;

		mInflater = LayoutInflater.from(context);

		// An instance built in code always starts on the root panel and overrides any shared
		// index.
		visibleIndex = 0;

		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.partial_menu, this, true);

		if (menuLayouts.size() == 0) {
			// Key 0 is not a view id; it selects the root panel menu0, which onClick returns to
			// when the open panel's button is tapped again.
			menuLayouts.put(0, R.id.menu0);
			menuLayouts.put(R.id.buttonMenuCamera, R.id.menu1);
			menuLayouts.put(R.id.buttonMenuSettings, R.id.menu2);
			menuLayouts.put(R.id.buttonMenuSmudge, R.id.menu3);
			menuLayouts.put(R.id.buttonMenuGif, R.id.menu4);
			menuLayouts.put(R.id.buttonMenuSave, R.id.menu5);
			menuLayouts.put(R.id.buttonMenuGifCreate, R.id.menu6);
			// Exiting the GIF-create panel shows the same panel as the GIF button, menu4.
			menuLayouts.put(R.id.buttonMenuGifExit, R.id.menu4);
		}

		changeLayout();
	}

	public void changeSize(int size) {
		// All three size icons are reset first, so at most one ends up selected; a size outside
		// 1..3 leaves none selected. Any exception, such as a cast or null failure when a view is
		// absent, is printed and swallowed.
		try {
			((ImageView) findViewById(R.id.buttonMenuSettingsSize1))
					.setImageResource(R.drawable.menu_edit_size1);
			((ImageView) findViewById(R.id.buttonMenuSettingsSize2))
					.setImageResource(R.drawable.menu_edit_size2);
			((ImageView) findViewById(R.id.buttonMenuSettingsSize3))
					.setImageResource(R.drawable.menu_edit_size3);

			switch (size) {
			case 1:
				((ImageView) findViewById(R.id.buttonMenuSettingsSize1))
						.setImageResource(R.drawable.menu_edit_size1_selected);
				break;
			case 2:
				((ImageView) findViewById(R.id.buttonMenuSettingsSize2))
						.setImageResource(R.drawable.menu_edit_size2_selected);
				break;
			case 3:
				((ImageView) findViewById(R.id.buttonMenuSettingsSize3))
						.setImageResource(R.drawable.menu_edit_size3_selected);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void changeHardness(int hardness) {
		try {
			((ImageView) findViewById(R.id.buttonMenuSettingsHardness1))
					.setImageResource(R.drawable.menu_edit_hardness1);
			((ImageView) findViewById(R.id.buttonMenuSettingsHardness2))
					.setImageResource(R.drawable.menu_edit_hardness2);
			((ImageView) findViewById(R.id.buttonMenuSettingsHardness3))
					.setImageResource(R.drawable.menu_edit_hardness3);

			switch (hardness) {
			case 1:
				((ImageView) findViewById(R.id.buttonMenuSettingsHardness1))
						.setImageResource(R.drawable.menu_edit_hardness1_selected);
				break;
			case 2:
				((ImageView) findViewById(R.id.buttonMenuSettingsHardness2))
						.setImageResource(R.drawable.menu_edit_hardness2_selected);
				break;
			case 3:
				((ImageView) findViewById(R.id.buttonMenuSettingsHardness3))
						.setImageResource(R.drawable.menu_edit_hardness3_selected);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void changeSmudge(int smudge) {
		try {
			((ImageView) findViewById(R.id.buttonMenuSmudgeArrowAll))
					.setImageResource(R.drawable.menu_smudge_arrow_all);
			((ImageView) findViewById(R.id.buttonMenuSmudgeArrowWide))
					.setImageResource(R.drawable.menu_smudge_arrow_wide);
			((ImageView) findViewById(R.id.buttonMenuSmudgeArrowNarrow))
					.setImageResource(R.drawable.menu_smudge_arrow_narrow);
			((ImageView) findViewById(R.id.buttonMenuSmudgeTwirlLeft))
					.setImageResource(R.drawable.menu_smudge_twirl_left);
			((ImageView) findViewById(R.id.buttonMenuSmudgeTwirlRight))
					.setImageResource(R.drawable.menu_smudge_twirl_right);
			((ImageView) findViewById(R.id.buttonMenuSmudgeDelete))
					.setImageResource(R.drawable.menu_smudge_delete);

			// Values 1 to 6 select, in order, arrow-all, arrow-wide, arrow-narrow, twirl-left,
			// twirl-right and delete.
			switch (smudge) {
			case 1:
				((ImageView) findViewById(R.id.buttonMenuSmudgeArrowAll))
						.setImageResource(R.drawable.menu_smudge_arrow_all_selected);
				break;
			case 2:
				((ImageView) findViewById(R.id.buttonMenuSmudgeArrowWide))
						.setImageResource(R.drawable.menu_smudge_arrow_wide_selected);
				break;
			case 3:
				((ImageView) findViewById(R.id.buttonMenuSmudgeArrowNarrow))
						.setImageResource(R.drawable.menu_smudge_arrow_narrow_selected);
				break;
			case 4:
				((ImageView) findViewById(R.id.buttonMenuSmudgeTwirlLeft))
						.setImageResource(R.drawable.menu_smudge_twirl_left_selected);
				break;
			case 5:
				((ImageView) findViewById(R.id.buttonMenuSmudgeTwirlRight))
						.setImageResource(R.drawable.menu_smudge_twirl_right_selected);
				break;
			case 6:
				((ImageView) findViewById(R.id.buttonMenuSmudgeDelete))
						.setImageResource(R.drawable.menu_smudge_delete_selected);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void changeLoop(int loop) {
		try {
			// Both loop buttons are hidden, and then the one for the other mode is shown, so the
			// visible button is the one that switches modes: loop 0 shows Boomerang and loop 1
			// shows Loop.
			findViewById(R.id.buttonMenuGifLoop).setVisibility(View.GONE);
			findViewById(R.id.buttonMenuGifLoopBoomerang).setVisibility(
					View.GONE);

			switch (loop) {
			case 0:
				findViewById(R.id.buttonMenuGifLoopBoomerang).setVisibility(
						View.VISIBLE);
				break;
			case 1:
				findViewById(R.id.buttonMenuGifLoop).setVisibility(
						View.VISIBLE);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void changeSpeed(int speed) {
		try {
			findViewById(R.id.buttonMenuGifSpeed1).setVisibility(View.GONE);
			findViewById(R.id.buttonMenuGifSpeed2).setVisibility(View.GONE);
			findViewById(R.id.buttonMenuGifSpeed3).setVisibility(View.GONE);

			// Only one speed button stays visible: 0 shows Speed3, 2 shows Speed1 and 4 shows
			// Speed2, while any other value hides all three.
			switch (speed) {
			case 0:
				findViewById(R.id.buttonMenuGifSpeed3).setVisibility(
						View.VISIBLE);
				break;
			case 2:
				findViewById(R.id.buttonMenuGifSpeed1).setVisibility(
						View.VISIBLE);
				break;
			case 4:
				findViewById(R.id.buttonMenuGifSpeed2).setVisibility(
						View.VISIBLE);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void changeLayout(int index) {
		visibleIndex = index;
		changeLayout();
	}

	private void changeLayout() {
		// A key missing from the map leaves every panel as it was.
		if (menuLayouts.containsKey(visibleIndex)) {
			// menu4 appears twice among the values; hiding it twice has no extra effect.
			for (int id : menuLayouts.values())
				findViewById(id).setVisibility(View.GONE);

			findViewById(menuLayouts.get(visibleIndex))
					.setVisibility(View.VISIBLE);

			// The search starts at the window's root view, so tagged views outside this layout
			// also get this listener; the views are rescanned after every switch.
			for (View v : getViewsByTag((ViewGroup) getRootView(), "clickable"))
				v.setOnClickListener(menuLayout);
		}
	}

	public void onClick(View v) {
		// This toggles the panel: if the gif button's panel is open (visibleIndex == its id),
		// tapping it again sets the index to 0 and shows menu0; tapping any other mapped button
		// opens that button's panel.
		if (menuLayouts.containsKey(v.getId()))
			visibleIndex = visibleIndex == v.getId() ? 0 : v.getId();

		if (menuLayouts.containsKey(v.getId()))
			changeLayout();

		switch (v.getId()) {
		// Loop tapped gives loopType 0, which shows Boomerang; Boomerang tapped gives 1, which
		// shows Loop again, so the two buttons alternate.
		case R.id.buttonMenuGifLoop:
			loopType = 0;
			tracker.send(new HitBuilders.EventBuilder().setCategory("Click")
					.setAction("Button").setLabel("GifLoop").setValue(loopType)
					.build());
			changeLoop(loopType);
			break;

		case R.id.buttonMenuGifLoopBoomerang:
			loopType = 1;
			tracker.send(new HitBuilders.EventBuilder().setCategory("Click")
					.setAction("Button").setLabel("GifLoop").setValue(loopType)
					.build());
			changeLoop(loopType);
			break;

		// The speed taps cycle: Speed3 gives 4, which shows Speed2; Speed2 gives 2, which shows
		// Speed1; Speed1 gives 0, which shows Speed3.
		case R.id.buttonMenuGifSpeed3:
			speedType = 4;
			tracker.send(new HitBuilders.EventBuilder().setCategory("Click")
					.setAction("Button").setLabel("GifSpeed")
					.setValue(speedType).build());
			changeSpeed(speedType);
			break;

		case R.id.buttonMenuGifSpeed1:
			speedType = 0;
			tracker.send(new HitBuilders.EventBuilder().setCategory("Click")
					.setAction("Button").setLabel("GifSpeed")
					.setValue(speedType).build());
			changeSpeed(speedType);
			break;

		case R.id.buttonMenuGifSpeed2:
			speedType = 2;
			tracker.send(new HitBuilders.EventBuilder().setCategory("Click")
					.setAction("Button").setLabel("GifSpeed")
					.setValue(speedType).build());
			changeSpeed(speedType);
			break;

		case R.id.buttonMenuGifExit:
			tracker.send(new HitBuilders.EventBuilder().setCategory("Click")
					.setAction("Button").setLabel("GifBack").build());
			// The editor's web view is taken out of its layout and its reference cleared before
			// the GC request and the Morph call.
			editorActivity.m_layout.removeView(editorActivity.webView);
			editorActivity.webView = null;
			System.gc();
			editorActivity.m_liquifyC.Morph(1.0f, true);
			break;

		default:
			break;
		}
	}

	/**
	 * Walks the tree depth first, adding a group's matching descendants before the group itself;
	 * the root is never checked, and a match needs a tag equal to the given String.
	 */
	private static ArrayList<View> getViewsByTag(ViewGroup root, String tag) {
		ArrayList<View> views = new ArrayList<View>();
		final int childCount = root.getChildCount();

		for (int i = 0; i < childCount; i++) {
			final View child = root.getChildAt(i);

			if (child instanceof ViewGroup)
				views.addAll(getViewsByTag((ViewGroup) child, tag));

			final Object tagObj = child.getTag();
			if (tagObj != null && tagObj.equals(tag))
				views.add(child);
		}

		return views;
	}

}
