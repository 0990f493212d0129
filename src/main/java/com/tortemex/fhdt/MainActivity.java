/*
 * Shows two buttons, each of which opens the screen built by MiguPayMonth.getIntent, passing that
 * button's own fixed set of three string arguments.
 */
package com.tortemex.fhdt;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.lanrivan.migumusiclist.MiguPayMonth;
import com.tortemex.fhdthy.R;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main1);
		
		findViewById(R.id.hello_btn).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				// The intent is built from the base context, but startActivity is called on this
				// activity.
				startActivity(MiguPayMonth.getIntent(getBaseContext(),
						"600927020000007250", "30", "1"));
				
			}
			
		});
		findViewById(R.id.hello_btn1).setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View view) {
				startActivity(MiguPayMonth.getIntent(getBaseContext(),
						"69549201015K", "0.01", "0"));
				
			}
			
		});
	}

}
