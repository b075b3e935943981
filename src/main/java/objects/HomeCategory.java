package objects;

/**
 * A row of the side menu or of the profile list. idc -1 marks a section header. name is a string
 * resource id, icon a drawable id, segue the action the side menu runs. The description is given
 * either as a string resource id or as text.
 */
public class HomeCategory {
	public int idc;
	public int name;
	public int description;
	public String description_text;
	public int icon;
	public int ord;
	public String segue;

	public HomeCategory(int idc, int name, int description, int icon, int ord, String segue) {
		this.idc = idc;
		this.name = name;
		this.description = description;
		this.icon = icon;
		this.ord = ord;
		this.segue = segue;
	}

	public HomeCategory(int idc, int name, String description_text, int icon, int ord, String segue) {
		this(idc, name, 0, icon, ord, segue);
		this.description_text = description_text;
	}
}
