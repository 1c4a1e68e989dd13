/*
 * Lets the user edit a minimum and maximum price and a sort order, then returns them to the
 * activity that launched it. onCreate fills the two text fields and the radio group from the
 * "minPrice", "maxPrice" and "ordine" extras. The OK button reads the values back and rejects a
 * range whose minimum is not below its maximum. Otherwise it returns "minpr", "maxpr" and "ord"
 * with RESULT_OK and finishes.
 */
package org.callarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class UpdatePriceActivity extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.update_price);
        Bundle bndl=getIntent().getExtras();
        String min=bndl.getString("minPrice");
        String max=bndl.getString("maxPrice");
        String ord=bndl.getString("ordine");
        
        ((TextView)findViewById(R.id.txtminpr)).setText(min);
        ((TextView)findViewById(R.id.txtmaxpr)).setText(max);
        // Only the three known codes select a button; any other value leaves the group as the
        // layout defines it.
        if(ord.equals("rel"))
        	((RadioGroup) findViewById(R.id.radioGroup1)).check(R.id.ordrel);
        if(ord.equals("ordprup"))
        	((RadioGroup) findViewById(R.id.radioGroup1)).check(R.id.ordprup);
        if(ord.equals("ordprdown"))
        	((RadioGroup) findViewById(R.id.radioGroup1)).check(R.id.ordprdown);
        
        ((Button) findViewById(R.id.btnokprice)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String minpr=((TextView)findViewById(R.id.txtminpr)).getText().toString();
				String maxpr=((TextView)findViewById(R.id.txtmaxpr)).getText().toString();
				
				// The check runs only when both fields are non-empty, so either bound may be left
				// blank. For example, 50 and 50 is rejected because the minimum must be strictly
				// lower.
				if(!minpr.equals("")&&!maxpr.equals("")&&Integer.parseInt(minpr)>=Integer.parseInt(maxpr))
				{
					AlertDialog ad = new AlertDialog.Builder(
							UpdatePriceActivity.this)
							.setTitle("Error")
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									})
							.setMessage(getString(R.string.minnomax)).create();
					ad.show();
					
					// Returning here keeps the activity open so the user can correct the values,
					// and no result is set.
					return;
				}
				Intent returnIntent = new Intent();
				returnIntent.putExtra("minpr",minpr);
				returnIntent.putExtra("maxpr",maxpr);
				
				// "rel" is the fallback when no button is checked; since a RadioGroup holds one
				// checked button, at most one branch changes it.
				String ord="rel";
				if(((RadioButton)findViewById(R.id.ordrel)).isChecked())
					ord="rel";
				if(((RadioButton)findViewById(R.id.ordprdown)).isChecked())
					ord="ordprdown";
				if(((RadioButton)findViewById(R.id.ordprup)).isChecked())
					ord="ordprup";
				
				returnIntent.putExtra("ord",ord);
				setResult(RESULT_OK,returnIntent);     
				finish();
				
			}
		});
	}
}
