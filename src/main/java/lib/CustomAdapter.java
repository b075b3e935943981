/*
 * Renders each Alert as an alert_row, showing its title and formatted date, a read check mark and
 * a type-specific logo. A new row is inflated on every getView call.
 */
package lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.beldelix.bbs.R;

import objects.Alert;

public class CustomAdapter extends ArrayAdapter<Alert> implements View.OnClickListener{
   
	
	 private Context _context;
	 /**
	  * Static, so all adapters share one DataSQL. It is created only by the first constructor that
	  * finds it null, and later Contexts are not used for it.
	  */
	 private static DataSQL data;
	 
	 public CustomAdapter(Context context, int textViewResourceId, Alert[] objects) {
	       super(context, R.layout.alert_row, objects);
	       _context = context;
	       
	       if(data == null)
	    	   data =  new DataSQL(context,null,1);
	     
	 }
			 
	 @Override
     public View getView(int position, View convertView, ViewGroup parent) {
   
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.alert_row, null);
       
        if(this.getCount() > 0){
        	
	        Alert alert = getItem(position);
	        
	        if(alert != null){
	        	
	        	ImageView readedIcon = (ImageView) row.findViewById(R.id.readedIm);      
	        	TextView title = (TextView) row.findViewById(R.id.label);
				title.setText(alert.title);
				
				// Only a positive readed value changes the row. Unread rows keep the layout's
				// default icon and text colour.
				if (alert.readed > 0){
					readedIcon.setImageResource(R.drawable.check);					
					title.setTextColor(_context.getResources().getColor(R.color.h3_2015));			
				}
				
				TextView date = (TextView) row.findViewById(R.id.dateAlert);
				// The empty second argument is passed straight to Utils.changeDatetimeFormat.
				String dateFormat = Utils.changeDatetimeFormat(alert.datetime, "");
				date.setText(dateFormat);
								
				//LOGO
				if(alert.type.equals("sif"))
				{
					ImageView category_image = (ImageView) row.findViewById(R.id.logo);
					category_image.setImageResource(R.drawable.alert_icon_sif);
				}
							
	        }
        	
        }
        
        return row;
     }

	@Override
	public void onClick(View view) {
	}
	 
}
