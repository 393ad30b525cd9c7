/*
 * Shows sample images in a two-column list and opens a tapped sample in EditorActivity. onCreate
 * reads "imageRoot" and the "samples" array from the shared Utility.persistentJSONObject, pairs
 * the entries into rows with dataHandler, and sets MyAdapter on the list. Each row loads two
 * thumbnails through the shared ImageLoader. A tap passes the sample's full URL, imageRoot plus a
 * relative path, to the editor.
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

public class SamplesActivity extends Activity
{
	/**
	 * Prefix added to every relative path, for both thumbnail loading and editor URLs.
	 */
	String imageRoot = "";
	/**
	 * Holds one entry per list row, built by dataHandler; it stays null until onCreate reaches
	 * that call.
	 */
	private ArrayList<ImageModelSamplesParent> parentsList;
	private ImageLoader imageLoader;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.samples);

		Utility utility = new Utility();
		utility.loadAdMob(this);
		
		ListView listView = (ListView)findViewById(R.id.listView);
		
		imageLoader = ImageLoader.getInstance();
		
		try
		{
			// A toast only appears when no JSON has been loaded and the device is offline.
			if(Utility.persistentJSONObject == null)
			{
				if(!Utility.checkOnline(this))
				{
					Toast t = Toast.makeText(this, R.string.turnOnInternet, Toast.LENGTH_LONG);
					t.show();
				}
			}

			// Any failure here, such as a null shared object or a missing key, is printed by the
			// catch below, and the list gets no adapter.
			imageRoot = Utility.persistentJSONObject.getString("imageRoot");
			JSONArray list = Utility.persistentJSONObject.getJSONArray("samples");
			
			dataHandler(list);
			listView.setAdapter(new MyAdapter());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Only the menuBack id is handled here; it closes the activity.
	 */
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.menuBack:
			finish();
			break;
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	// Samples are shown two per row, so consecutive entries are paired
	private void dataHandler(JSONArray list) throws JSONException
	{
		// The loop needs an even-length array: with five entries, i = 4 reads index 5 and throws
		// JSONException, which onCreate catches before it sets the adapter.
		parentsList = new ArrayList<>();

		for (int i = 0; i < list.length(); i+=2)
		{
			ImageModelSamples image1 = new ImageModelSamples(list.getJSONArray(i));
			ImageModelSamples image2 = new ImageModelSamples(list.getJSONArray(i + 1));

			ImageModelSamplesParent parentModel = new ImageModelSamplesParent(image1, image2);
			parentsList.add(parentModel);
		}
	}

	private class ImageModelSamplesParent
	{
		ImageModelSamplesParent(ImageModelSamples image1, ImageModelSamples image2)
		{
			this.image1 = image1;
			this.image2 = image2;
		}

		ImageModelSamples getImage1()
		{
			return image1;
		}

		ImageModelSamples getImage2()
		{
			return image2;
		}

		private ImageModelSamples image1;
		private ImageModelSamples image2;
	}

	private class ImageModelSamples
	{
		/**
		 * Each sample is a JSON array whose index 0 is the thumbnail path and index 1 is the
		 * original path; getString throws if either is absent.
		 */
		ImageModelSamples(JSONArray array) throws JSONException
		{
			this.urlThumb = array.getString(0);
			this.urlOriginal = array.getString(1);
		}

		String getUrlThumb()
		{
			return urlThumb;
		}

		String getUrlOriginal()
		{
			return urlOriginal;
		}

		private String urlThumb;
		private String urlOriginal;
	}

	private class MyAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			// Returns 0 while parentsList is null, so an adapter set before the data is built
			// shows no rows.
			return parentsList == null ? 0 : parentsList.size();
		}

		@Override
		public Object getItem(int i) {
			return parentsList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		class ViewHolder
		{
			ImageView imageView1;
			ImageView imageView2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup)
		{
			final int finalPos = position;
			ViewHolder holder;

			// A recycled row reuses its cached ViewHolder, so the two findViewById lookups run
			// once per inflated row.
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.partial_picks_row, null);
				holder.imageView1 = (ImageView) convertView.findViewById(R.id.image1);
				holder.imageView2 = (ImageView) convertView.findViewById(R.id.image2);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}

			// Both images are rebound on every call, because a recycled row may still show another
			// position's pictures.
			imageLoader.displayImage(imageRoot + parentsList.get(position).getImage1().getUrlThumb(), holder.imageView1);
			imageLoader.displayImage(imageRoot + parentsList.get(position).getImage2().getUrlThumb(), holder.imageView2);

			// Listeners are replaced on every bind so a recycled row opens its current pair;
			// finalPos carries the position into the handler.
			holder.imageView1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Fall back to the thumbnail when no original image is given
					String imageUrl = parentsList.get(finalPos).getImage1().getUrlOriginal();
					if(imageUrl == null || imageUrl.equals(""))
						imageUrl = parentsList.get(finalPos).getImage1().getUrlThumb();

					Intent mainIntent = new Intent(SamplesActivity.this, EditorActivity.class);
					mainIntent.putExtra("CMD", 1336);
					mainIntent.putExtra("URL", imageRoot + imageUrl);
					startActivity(mainIntent);
				}
			});

			holder.imageView2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Same rule as the first image: an empty or null original falls back to the
					// thumbnail path.
					String imageUrl = parentsList.get(finalPos).getImage2().getUrlOriginal();
					if(imageUrl == null || imageUrl.equals(""))
						imageUrl = parentsList.get(finalPos).getImage2().getUrlThumb();

					Intent mainIntent = new Intent(SamplesActivity.this, EditorActivity.class);
					mainIntent.putExtra("CMD", 1336);
					mainIntent.putExtra("URL", imageRoot + imageUrl);
					startActivity(mainIntent);
				}
			});

			return convertView;
		}
	}

}
