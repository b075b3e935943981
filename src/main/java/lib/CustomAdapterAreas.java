/*
 * Lists Area items, each inflated from the layout passed to the constructor and showing the area's
 * value. The field areaLevel1, set through setLevel, decides whether the reload button is active
 * or hidden. Each tap becomes a broadcast that the listening screen handles.
 */
package lib;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.beldelix.bbs.R;

import objects.Area;

/**
 * Both tap targets broadcast net.beldelix.bbs.UpdateList carrying the row's Area. setElement is false
 * from the reload button and true from the text area.
 */
public class CustomAdapterAreas  extends ArrayAdapter<Area> implements View.OnClickListener{
   
	Context context;
    int layoutResourceId; 
    /**
     * True by default, so the reload button works until setLevel(false) is called. Rows inflated
     * after that call hide the button.
     */
    boolean areaLevel1 = true;
   
    public CustomAdapterAreas(Context context, int layoutResourceId, Area[] data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
    } 

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
     
     LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       
     View row = inflater.inflate(layoutResourceId, null);
       
     if(this.getCount() > 0){

    	 // Declared final so that both click listeners created below capture this row's Area.
    	 final Area area = getItem(position);
    
      	//Name
    	TextView  areaName = (TextView ) row.findViewById(R.id.areaName);
      	areaName.setText(area.value);	
      	
     	LinearLayout clickableLayout = (LinearLayout) row.findViewById(R.id.textAreasClicable);     	
     	LinearLayout reloadAreas= (LinearLayout) row.findViewById(R.id.reloadAreas);   
     	
     	if(areaLevel1){
     	
	        reloadAreas.setOnClickListener( new View.OnClickListener() {
		
				public void onClick(View v) {
		        	Intent myIntent = new Intent();
		        	myIntent.putExtra("area", area);
		        	myIntent.putExtra("setElement", false);
		        	myIntent.setAction("net.beldelix.bbs.UpdateList");
		          	context.sendBroadcast(myIntent);
				}		    	
		    });
     	}
     	else
     		reloadAreas.setVisibility( View.INVISIBLE );

        clickableLayout.setOnClickListener( new View.OnClickListener() {
		
			public void onClick(View v) {
				
	        	Intent myIntent = new Intent();
	        	myIntent.putExtra("area", area);
	        	myIntent.putExtra("setElement", true);
	        	myIntent.setAction("net.beldelix.bbs.UpdateList");
	          	context.sendBroadcast(myIntent);
			}
		    	
	    });
      	           
      	
      }
       
      return row;
    }
   

    public void setLevel (boolean l){
    	
    	this.areaLevel1 = l;
    	
    }

	public void onClick(View v) {
	}
	 
}
