package org.callarix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CalcolaScontoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.calcola_sconto);
		
		final Button closeP = (Button) this.findViewById(R.id.blncloseSconto);
		closeP.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
	        	finish();			
			}
		});
		
		final Button zeroSta = (Button) this.findViewById(R.id.btnXstart);
		zeroSta.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				TextView startpr = (TextView) findViewById(R.id.txtstartpr);
				startpr.setText("");
			}
		});
		
		final Button zeroSco = (Button) this.findViewById(R.id.btnXSconto);
		zeroSco.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				TextView sconto = (TextView) findViewById(R.id.txtsconto);
				sconto.setText("");
			}
		});
		
		final Button zeroEnd = (Button) this.findViewById(R.id.btnXEnd);
		zeroEnd.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				TextView endpr = (TextView) findViewById(R.id.txtendpr);
				endpr.setText("");
			}
		});
		
		final Button calcola = (Button) this.findViewById(R.id.btncalcolaSconto);
		calcola.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
				// With both prices filled in, neither branch runs and nothing changes. A field that
				// is empty or not a number where one is read leaves the fields as they are.
				String startpr = ((TextView) findViewById(R.id.txtstartpr)).getText().toString();
				String sconto = ((TextView) findViewById(R.id.txtsconto)).getText().toString();
				String endpr = ((TextView) findViewById(R.id.txtendpr)).getText().toString();
				// Whichever price field is empty is computed from the other one and the discount
				try {
				if (endpr.equals("")) {
					double price = Double.parseDouble(startpr);
					double save = Double.parseDouble(sconto);
					// The discount is a percentage. For example, 200 at 15 gives 200 * 0.85 = 170.
					double pricesc = price * (1.0 - save / 100.0);
					((TextView) findViewById(R.id.txtendpr)).setText("" + pricesc);
				} else if (startpr.equals("")) {
					double price = Double.parseDouble(endpr);
					double save = Double.parseDouble(sconto);
					// This inverts the forward formula: 170 at 15 gives 17000 / 85 = 200. A
					// discount of 100 makes the divisor zero, which for doubles yields Infinity
					// rather than an exception.
					double pricesc = (price*100)/(100-save);
					((TextView) findViewById(R.id.txtstartpr)).setText("" + pricesc);
				}
				} catch (NumberFormatException e) {
					// nothing to compute from
				}
			}
		});
	}
}
