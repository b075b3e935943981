package lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import net.beldelix.bbs.R;

import objects.Category;

import rem_image.ImageLoader;

/**
 * Shows the home screen categories in home_category_row. A category with idc -1 is shown as a
 * section header. Any other category shows its name, description and remote icon. A count of
 * unread alerts, given to the constructor or to setUnreads, appears as a badge on the "avisos"
 * category only.
 */
public class CustomAdapterHomeCategory extends ArrayAdapter<Category> implements View.OnClickListener{
   
	/**
	 * Appended to every icon file name, and also used by CustomAdapterCategory, so icon URLs
	 * change in both lists when it changes.
	 */
	public static final String ICON_VERSION = "2";
	
    private Context context;
    int unreads = 0;
    ImageLoader imageLoader; 
    ArrayList<ImageView> allImageViews = new ArrayList<ImageView>();
    
    public CustomAdapterHomeCategory(Context context, int textViewResourceId, ArrayList<Category> objects, int unreads) {
        super(context, textViewResourceId, objects);
       
        this.context = context;
        this.unreads = unreads;
        imageLoader = new ImageLoader(this.context);
    } 
  
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	 
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    	View row = inflater.inflate(R.layout.home_category_row, null);
    
    	if(this.getCount() > 0){
    		  
    		Category c = getItem(position);
    		
    		if(c != null){
    		  
    			if(c.idc == -1){
    		  
    				LinearLayout sectionLayout = (LinearLayout) row.findViewById(R.id.headerCategory);
    				LinearLayout contentC = (LinearLayout) row.findViewById(R.id.contentCategory);
    				sectionLayout.setVisibility( View.VISIBLE );
    				contentC.setVisibility( View.GONE );
    				
    				TextView sectionTitle = (TextView) row.findViewById(R.id.sectionTitle);
    				sectionTitle.setText(c.name);
        		  
    			} else {
    				
        			//Name
    				TextView name = (TextView) row.findViewById(R.id.name);
    				name.setText(c.name);
    				
    				//Description
    				TextView description = (TextView) row.findViewById(R.id.descriptionCategory);
    				description.setText(c.description);          		
              			
    				// The unbraced if makes the next check apply only to the "avisos" category. A
    				// null image throws NullPointerException.
    				if(c.image.equals("avisos"))
    				if (unreads > 0){
    					TextView number = (TextView) row.findViewById(R.id.badgetl);
    					number.setText(unreads+"");
    					number.setVisibility(View.VISIBLE);
    				}
    				//LOGO
    				String path = c.image;
    				String pathIcon = Utils.ICONS_URL + path + ICON_VERSION + ".png";
    	      		 
    				ImageView category_image = (ImageView) row.findViewById(R.id.iconCategory);
    				ProgressBar pr = (ProgressBar) row.findViewById(R.id.splashLoader);
    				// Passes false for the force-download argument, unlike CustomAdapterCategory,
    				// where that value comes from its caller.
    				imageLoader.DisplayImage(pathIcon , category_image, pr, false);      		    
    			} 
    		} 
    	}
    
        return row;
    }
    
    /**
     * Only stores the count. Visible rows keep the old badge until the list is redrawn, for
     * example with notifyDataSetChanged.
     */
    public void setUnreads(int u){
    	this.unreads = u;
    }

    @Override
    public void onClick(View v) {
    }
}
