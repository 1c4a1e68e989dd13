/*
 * Renders each Category as a list row, inflating gen_results_in_cat only when no recycled view is
 * supplied, then filling the name and match-count text views. A match of "0" leaves the count
 * blank. Any other value is shown followed by the localized risultati string, so "12" becomes "12
 * " plus that string.
 */
package org.callarix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.callarix.R;
import org.callarix.data.Category;

/**
 * This class is the produce right view of the completion set (search categories)
 *
 */
public class GenericCategoryAdapter extends ArrayAdapter<Category> {

	public GenericCategoryAdapter(Context context, int textViewResourceId, List<Category> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.gen_results_in_cat, null);
		}


		// Both views are looked up and set on every call, so a recycled row is fully overwritten
		// with this position's category.
		TextView nome = (TextView)v.findViewById(R.id.categoria);
		nome.setText(getItem(position).name);

		if (getItem(position).match.equals("0")) {
			TextView q = (TextView)v.findViewById(R.id.risultati);
			q.setText("");
		} else {
			TextView q = (TextView)v.findViewById(R.id.risultati);
			q.setText(getItem(position).match+" "+getContext().getString(R.string.risultati));
		}


		return v;
	}
}
