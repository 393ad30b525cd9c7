/*
 * Shows the start screen, sets up ads and routes taps to other screens. onClick picks by view id:
 * two buttons open the picks and samples screens, and the other two open EditorActivity with a
 * "CMD" extra of 1340 for gallery import or 1341 for taking a photo. Back shows an exit
 * interstitial and falls back to the default back handling only when none is shown.
 */
package hu.zaldetra.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.appbrain.AdId;
import com.appbrain.AppBrain;
import com.appbrain.InterstitialBuilder;

public class LaunchActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch);
        Utility utils = new Utility();
        utils.loadAdMob(this,false);
        
        // AppBrain
    	AppBrain.init(this);

    }

    public void onClick(View v)
    {
    	Intent mainIntent = new Intent(this, EditorActivity.class);
    	switch(v.getId())
    	{
    	case(R.id.warpPicks):
    			startActivity(new Intent(this,PickActivity.class));
    		break;
    	case(R.id.importFromGallery):
    			mainIntent.putExtra("CMD", 1340);
    			startActivity(mainIntent);
    		break;
    	case(R.id.takePhoto):
			mainIntent.putExtra("CMD", 1341);
			startActivity(mainIntent);
		break;
    	case(R.id.samplePhoto):
			startActivity(new Intent(this,SamplesActivity.class));
		break;
    	}
    }

    @Override
    public void onBackPressed()
    {
		if (!InterstitialBuilder.create().setAdId(AdId.EXIT).setFinishOnExit(this).show(this))
		    super.onBackPressed();
    }
    

    @Override
    public void onDestroy()
  	{
    	super.onDestroy();
  	}
    

}
