package lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import net.beldelix.bbs.R;

import objects.Category;

import rem_image.ImageLoader;

/**
 * Shows categories in others_row. A row with a positive idc is a real category with a toggle and
 * an icon. Any other idc is drawn as a section header. In editable mode the edit icon replaces the
 * checkbox. A checkbox tap writes the new active state through DataSQL and redraws the list, which
 * updates the grey text and faded icon.
 */
public class CustomAdapterCategory extends ArrayAdapter<Category> implements View.OnClickListener{
   
	boolean editableView = false;
	/**
	 * Passed to every ImageLoader.DisplayImage call made by this adapter.
	 */
	boolean forceImageViewDownload = true;
    private Context context;
    DataSQL data;
    ImageLoader imageLoader; 
    ArrayList<ImageView> allImageViews = new ArrayList<ImageView>();

    public CustomAdapterCategory(Context context, int textViewResourceId, ArrayList<Category> objects, boolean forceImageViewDownload) {
       super(context, R.layout.others_row, objects);
       this.context = context;
       imageLoader = new ImageLoader(this.context);
       this.forceImageViewDownload = forceImageViewDownload;
       // Each adapter instance opens its own DataSQL.
       data = new DataSQL(context,null,1);
    } 
    
    public void setEditableView(boolean e){
    	this.editableView = e;
    }

    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
       
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         
        View row = inflater.inflate(R.layout.others_row, null);
         
        if(this.getCount() > 0){
          
          final Category c = getItem(position);
          if(c != null){        
         	            
          	LinearLayout contentC = (LinearLayout) row.findViewById(R.id.contentCategory);
          	 
          	if(c.idc > 0){
          
          		//Editable layout
          		ImageView editable_icon = (ImageView) row.findViewById(R.id.editableIcon);
          		CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkBox);
          		
          		// The two views are exclusive: editable mode shows only the edit icon, and normal
          		// mode shows only the checkbox.
          		editable_icon.setVisibility( (editableView==true) ? View.VISIBLE : View.INVISIBLE);
          		checkBox.setVisibility(      (editableView!=true) ? View.VISIBLE : View.INVISIBLE);
          		
          		//Name
          		TextView name = (TextView) row.findViewById(R.id.title);
          		name.setText(c.name);
          		
          		//Active
          		if (c.active == 0)
          			name.setTextColor(context.getResources().getColor(R.color.clear_gray));
          		
          		checkBox.setChecked( (c.active==1) );
          		
          		checkBox.setOnClickListener(new View.OnClickListener() {
          	        public void onClick(View v) {
          	            
          	            // Flips the cached flag in the Category. The value stored in the database
          	            // comes from the checkbox's checked state, so the two agree only while the
          	            // row matches c.active.
          	            c.active = (c.active == 0) ? 1 : 0;
          	            int actived = (( ((CheckBox) v).isChecked()==true) ? 1 : 0);
          	          
          	            data.changeCategoryStatus(c.idc,actived);
          	        	// Redraws the rows so the new active value changes the text colour and
          	        	// icon transparency.
          	        	notifyDataSetChanged();
          	        }        
          	     }); 
          
          	 
          		//LOGO
          		String path = c.image; 
          		// The icon version from the home adapter is appended before ".png". For example,
          		// image "news" gives ICONS_URL + "news2.png".
          		String pathIcon = Utils.ICONS_URL + path + CustomAdapterHomeCategory.ICON_VERSION + ".png";
          	 
          		ImageView category_image = (ImageView) row.findViewById(R.id.logo);
          		ProgressBar pr = (ProgressBar) row.findViewById(R.id.splashLoader);
          		
          		// Inactive categories are drawn at half opacity (128 of 255).
          		category_image.setAlpha( (c.active==1) ? 255 : 128 );
          		imageLoader.DisplayImage(pathIcon , category_image, pr, forceImageViewDownload);
          	
          	} else {
          	
          		LinearLayout sectionLayout = (LinearLayout) row.findViewById(R.id.headerCategory);
          		sectionLayout.setVisibility( View.VISIBLE );
          		// A header row hides the category body completely (GONE), not just its contents.
          		contentC.setVisibility( View.GONE );
          		
          		TextView sectionTitle = (TextView) row.findViewById(R.id.sectionTitle);
          		sectionTitle.setText(c.name);
          		
          	} 
          }
      
         }
         
        return row;
   }

   @Override
   public void onClick(View v) {
   }
}
