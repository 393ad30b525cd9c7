/*
 * Lists curated pictures from the cached content JSON Utility.persistentJSONObject, showing two
 * thumbnails per row below a header. The "warpPicks" array is paired into rows by dataHandler, and
 * MyAdapter loads each thumbnail from imageRoot plus the item's path. The start button opens
 * EditorActivity with the camera button id, a key of MenuLayout's panel map.
 */
package hu.zaldetra.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PickActivity extends Activity {

	private ImageLoader imageLoader;
	private ArrayList<ImageModelPicksParent> parentsList;
	String imageRoot = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picks);

		Utility utility = new Utility();
		utility.loadAdMob(this);

		ListView listView = (ListView) findViewById(R.id.listView);
		ViewGroup header = (ViewGroup) getLayoutInflater().inflate(
				R.layout.partial_picks_header, listView, false);
		// The header is added as not selectable.
		listView.addHeaderView(header, null, false);

		imageLoader = ImageLoader.getInstance();

		try {
			// When nothing is cached and the device is offline, a toast is shown, and then loading
			// still goes on.
			if (Utility.persistentJSONObject == null
					&& !Utility.checkOnline(this)) {
				Toast t = Toast.makeText(this, R.string.turnOnInternet,
						Toast.LENGTH_LONG);
				t.show();
			}

			imageRoot = Utility.persistentJSONObject.getString("imageRoot");
			final JSONArray list = Utility.persistentJSONObject
					.getJSONArray("warpPicks");

			dataHandler(list);
			listView.setAdapter(new MyAdapter());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.buttonStartNow:
			Intent intent = new Intent(this, EditorActivity.class);
			intent.putExtra("VISIBLE_INDEX", R.id.buttonMenuCamera);
			startActivity(intent);
			break;

		case R.id.menuBack:
			finish();
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list counts as empty.
			return parentsList == null ? 0 : parentsList.size();
		}

		@Override
		public Object getItem(int position) {
			return parentsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		class ViewHolder {
			ImageView imageView1;
			ImageView imageView2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			ViewHolder holder;

			// New rows are inflated once and their image views kept in a ViewHolder tag; recycled
			// rows reuse them.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.partial_picks_row, null);
				holder.imageView1 = (ImageView) convertView
						.findViewById(R.id.image1);
				holder.imageView2 = (ImageView) convertView
						.findViewById(R.id.image2);

				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			// Each URL is imageRoot followed by the thumb path, e.g. root "r/" and path "a.jpg"
			// give "r/a.jpg".
			imageLoader.displayImage(
					imageRoot
							+ parentsList.get(position).getImage1()
									.getUrlThumb(), holder.imageView1);
			imageLoader.displayImage(
					imageRoot
							+ parentsList.get(position).getImage2()
									.getUrlThumb(), holder.imageView2);

			return convertView;
		}

	}

	private class ImageModelPicksParent {
		private ImageModelPicks image1;
		private ImageModelPicks image2;

		ImageModelPicksParent(ImageModelPicks image1, ImageModelPicks image2) {
			this.image1 = image1;
			this.image2 = image2;
		}

		ImageModelPicks getImage1() {
			return image1;
		}

		ImageModelPicks getImage2() {
			return image2;
		}

	}

	private class ImageModelPicks {
		private String urlThumb;

		ImageModelPicks(String urlThumb) throws JSONException {
			this.urlThumb = urlThumb;
		}

		String getUrlThumb() {
			return urlThumb;
		}

	}

	private void dataHandler(JSONArray list) throws JSONException {
		parentsList = new ArrayList<ImageModelPicksParent>();

		// Elements are paired in order, so [a, b, c, d] becomes rows (a, b) and (c, d); with an
		// odd length the last getString(i + 1) throws JSONException, after the earlier rows have
		// been added.
		for (int i = 0; i < list.length(); i += 2) {
			final ImageModelPicks image1 = new ImageModelPicks(
					list.getString(i));
			final ImageModelPicks image2 = new ImageModelPicks(
					list.getString(i + 1));
			parentsList.add(new ImageModelPicksParent(image1, image2));
		}
	}

}
