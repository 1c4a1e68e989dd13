/*
 * Shows the palanke layout with a single button that opens an app's Play Store listing through an
 * ACTION_VIEW intent and then closes this screen.
 */
package org.callarix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class PalankeActivity extends Activity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.palanke);
        
        final Button btn=(Button)findViewById(R.id.btnscarica);
        btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		        Intent myWebLink = new Intent(android.content.Intent.ACTION_VIEW);
  	            myWebLink.setData(Uri.parse("https://play.google.com/store/apps/details?id=it.ermit.palanke"));
  	                  
  	            startActivity(myWebLink);
  	            // Finishing means Back from the store listing does not return to this screen.
  	            finish();
			}
		});

	}

}
