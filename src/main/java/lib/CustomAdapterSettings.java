/*
 * Builds each row of a settings list from an array of HomeCategory items, inflating settings_row
 * on every call and switching it between a section header and a name-and-description entry. A
 * category whose idc is -1 becomes a header whose title is looked up as a string resource; every
 * other category fills the content area, and the final row of the list swaps the multi-text layout
 * for the single-text one.
 */
package lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.beldelix.bbs.R;

import objects.HomeCategory;

public class CustomAdapterSettings extends ArrayAdapter<HomeCategory> implements
		View.OnClickListener {
	/**
	 * Kept to reach the layout inflater and to resolve string resources in getView.
	 */
	private Context context = null;

	public CustomAdapterSettings(Context context, int textViewResourceId,
		HomeCategory[] homeCategories) {
	super(context, textViewResourceId, homeCategories);
	this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is not consulted, so each row
		// starts from the layout's default visibilities.
		View row = mInflater.inflate(R.layout.settings_row, null);

		HomeCategory category = getItem(position);
		if (category != null) {
			// An idc of -1 marks a section header; here name is a string resource id passed to
			// getString.
			if (category.idc == -1){
				LinearLayout headerView = (LinearLayout) row.findViewById(R.id.headerCategory);
				LinearLayout contentView = (LinearLayout) row.findViewById(R.id.contentCategory);
				headerView.setVisibility(View.VISIBLE);
				contentView.setVisibility(View.GONE);
				TextView sectionTitle = (TextView) row.findViewById(R.id.sectionTitle);
				sectionTitle.setText(context.getString(category.name));
			} 
			else{
					LinearLayout multipleTexts = (LinearLayout) row.findViewById(R.id.contentTexts);
					TextView soloText = (TextView) row.findViewById(R.id.contentTextSolo);
					// Only the last position, getCount() - 1, hides contentTexts and shows
					// contentTextSolo; for example with 5 items only position 4 does.
					if (position == getCount() - 1) {
						multipleTexts.setVisibility(View.GONE);
						soloText.setVisibility(View.VISIBLE);
					} 
					TextView name = (TextView) row.findViewById(R.id.name);
					name.setText(category.name);
					TextView desc = (TextView) row.findViewById(R.id.desc);	
					desc.setText(category.description_text);
				
			}
		}
		return row;
	}

	@Override
	public void onClick(View v) {
		
	}

}
