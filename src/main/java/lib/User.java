package lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The member's profile, kept in the "Profile" preferences. Every getter reads the stored value,
 * so changes written elsewhere (logout, language) are seen at once.
 */
public class User {

	private SharedPreferences profile;

	public User(Context context) {
		this.profile = context.getSharedPreferences("Profile", Context.MODE_PRIVATE);
	}

	public String getLang() {
		return profile.getString("lang", "ca");
	}

	public String getUid() {
		return profile.getString("uid", null);
	}

	public String getName() {
		return profile.getString("name", null);
	}

	public String getSurname() {
		return profile.getString("surname", null);
	}

	public String getCollegiateNumber() {
		return profile.getString("ncol", null);
	}

	public String getLastSessionDate() {
		return profile.getString("lastLogin", null);
	}

	public boolean isLogged() {
		return Utils.checkUserInfo(profile);
	}

	/**
	 * Stores the "data" of a login answer. Returns whether the stored session is now valid; a body
	 * that is not JSON or has success 0 stores nothing and gives false.
	 */
	public boolean saveData(String json, FirebaseAnalytics analytics) {
		try {
			JSONObject object = new JSONObject(json);
			if (object.getInt("success") != 1) return false;
			JSONObject data = object.getJSONObject("data");
			SharedPreferences.Editor editor = profile.edit();
			editor.putString("uid", data.getString("uid"));
			editor.putString("name", data.getString("name"));
			editor.putString("surname", data.getString("surname"));
			editor.putString("ncol", data.getString("ncol"));
			editor.putString("isTitular", data.getString("isTitular"));
			editor.putString("userTypes", data.getString("userTypes"));
			editor.putString("lastLogin", data.getString("lastLogin"));
			editor.putString("timestamp", data.getString("timestamp"));
			editor.putString("signature", data.getString("signature"));
			editor.commit();
		} catch (JSONException e) {
			return false;
		}
		analytics.setUserProperty("client_id", profile.getString("uid", ""));
		analytics.setUserProperty("user_types", profile.getString("userTypes", ""));
		return Utils.checkUserInfo(profile);
	}

	public String getProfilePicName(boolean withExtension) {
		return "profile_" + getUid() + (withExtension ? ".png" : "");
	}

	public String getQRPicName(boolean withExtension) {
		return "qr_" + getUid() + (withExtension ? ".png" : "");
	}

	public void setSSLNotice() {
		profile.edit().putBoolean("_SSLNotice", true).commit();
	}
}
