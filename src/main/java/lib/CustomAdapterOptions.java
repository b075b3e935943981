package lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.beldelix.bbs.R;
import net.beldelix.bbs.Splash;

import objects.HomeCategory;

/**
 * Builds the options menu. Position 0 always uses the profile layout with the user's name,
 * collegiate number and picture. Every later position is either a section header (idc -1) or an
 * option with a name and an icon, both taken from resource ids. The profile picture is loaded by a
 * GetProfileTask, and the most recent one is exposed through getProfileTask.
 */
public class CustomAdapterOptions extends ArrayAdapter<HomeCategory> implements View.OnClickListener{
   
    private Context context;   
    /**
     * Replaced each time position 0 is drawn, so it refers to the task started by the latest
     * getView call for that row.
     */
    GetProfileTask uploadingPicture = null;
    
    public CustomAdapterOptions(Context context, int textViewResourceId, HomeCategory[] objects) {
       super(context, textViewResourceId, objects);
       this.context = context;
    }
    
    public GetProfileTask getProfileTask(){
    	return this.uploadingPicture;
    }
   
    
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
       
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         
        View row;
         
        // Position 0 gets a different layout, so the item stored at index 0 is never read or
        // shown.
        if(position == 0){
        	row = inflater.inflate(R.layout.options_row_profile, null);
        }else{
        	row = inflater.inflate(R.layout.options_row, null);
        }
                 
        if(this.getCount() > 0 && position > 0){
        		HomeCategory c = getItem(position);
        
        		if(c != null){
        			 
        			if(c.idc == -1) {        
        				LinearLayout sectionLayout = (LinearLayout) row.findViewById(R.id.headerCategory);
        				LinearLayout contentC = (LinearLayout) row.findViewById(R.id.contentCategory);
        				sectionLayout.setVisibility( View.VISIBLE );
        				contentC.setVisibility( View.GONE );

        				TextView sectionTitle = (TextView) row.findViewById(R.id.sectionTitle);

        				// c.name is a string resource id, resolved here for the header text.
        				String string = context.getString(c.name);
        				// Only the header whose name is R.string.cofb gets a version suffix.
        				if(c.name == R.string.cofb){

        					//Version label
        					try {
        						int versionNum = 366;
        						string+= " v"+String.format("%.2f", versionNum);
        					} catch (Exception e) { 
        						string+= " v"+Splash.CURRENT_VERSION;
        					} 
        				}

        				sectionTitle.setText(string);

        			} else {      
        				
        				//Name
        				TextView name = (TextView) row.findViewById(R.id.name);
        				name.setText(c.name);
        					
        		
        				//LOGO
        				ImageView category_image = (ImageView) row.findViewById(R.id.iconCategory);
        				// c.icon is a drawable resource id, set directly on the image view.
        				category_image.setImageResource(c.icon);
        			}
        		}
        }
        else if(position == 0){
    			TextView userFullname = (TextView) row.findViewById(R.id.userFullname);
    			User user = new User(this.context);
    			
    			userFullname.setText(user.getName()+" "+user.getSurname());
    			TextView userNumCol = (TextView) row.findViewById(R.id.userNumCol);
    			userNumCol.setText(context.getString(R.string.collegiateNum)+" "+user.getCollegiateNumber() );
    			
    			ImageView profilePic = (ImageView) row.findViewById(R.id.profilePic);
    			
    			// The tag 2 marks this row as the profile row, for code that reads row tags.
    			row.setTag(2);
    			
    			// A new task starts each time the list asks for this row, so scrolling or a redraw
    			// loads the picture again.
    			uploadingPicture = new GetProfileTask(this.context, profilePic);
    			uploadingPicture.execute();
        }
        else if(position == 1){
    			TextView userFullname = (TextView) row.findViewById(R.id.userFullname);
    			User user = new User(this.context);
    			
    			userFullname.setText(user.getName()+" "+user.getSurname());
    			TextView userNumCol = (TextView) row.findViewById(R.id.userNumCol);
    			userNumCol.setText(context.getString(R.string.collegiateNum)+" "+user.getCollegiateNumber() );
    			
    			ImageView qrPic = (ImageView) row.findViewById(R.id.qrPic);
    			
    			row.setTag(3);
    			
    			uploadingPicture = new GetProfileTask(this.context, qrPic);
    			uploadingPicture.execute();
        }
        return row;
    }
   

@Override
public void onClick(View v) {
 }
}
