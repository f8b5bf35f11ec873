/*
 * Shows a guide screen without an action bar, offering two ways into ActivityMain. Start writes
 * intro_flow = 1 to the "Toastic" preferences before leaving. Skip only records an analytics event
 * and leaves that flag unwritten. Both paths finish this activity, so Back does not return to it.
 */
package com.galreno.toastic.init;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galreno.morningdj.R;
import com.galreno.toastic.general.EventTracker;
import com.galreno.toastic.main.ActivityMain;

public class ActivityGuide extends Activity{
	
	private Button startButton;
	private TextView skipButton;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature must be requested before setContentView or Android throws. It is requested
        // so that getActionBar is non-null for the hide call.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();
        setContentView(R.layout.activity_guide);
        
        startButton = (Button) findViewById(R.id.start_button);
        startButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				SharedPreferences prefs = getSharedPreferences("Toastic", Context.MODE_PRIVATE);
            	// commit writes synchronously, so the flag is stored before the next activity
            	// starts.
            	prefs.edit().putInt("intro_flow", 1).commit();
				
				Intent intent = new Intent(ActivityGuide.this, ActivityMain.class);
				ActivityGuide.this.startActivity(intent);
				ActivityGuide.this.finish();
			}
        	
        });
        
        skipButton = (TextView) findViewById(R.id.skip);
        skipButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Only tracks the event; intro_flow stays unset on this path.
				new EventTracker(ActivityGuide.this).trackEvent(4, "skip intro頁面", "", 0);
				Intent intent = new Intent(ActivityGuide.this, ActivityMain.class);
				ActivityGuide.this.startActivity(intent);
				ActivityGuide.this.finish();
			}
        });
	}

}
