/*
 * Fills a profile ImageView. It first uses a locally stored picture when that file exists, then
 * the result of an API request for the "md" picture. On success the response text is used as a
 * file name in internal storage. On failure the bundled profile drawable is shown instead.
 */
package lib;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;

import net.beldelix.bbs.R;

public class GetProfileTask extends AsyncTask<String, Void, Response> {
    ImageView icon;
    Context context;
    API api;
    User user;

    public GetProfileTask(Context context, ImageView iconView) {
        api = new API(context);
        user = new User(context);
        icon = iconView;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        final File imageFile = new File(context.getFilesDir(), user.getProfilePicName(true));
        if(imageFile.exists())
            icon.setImageURI(Uri.fromFile(imageFile));
    }

    @Override
    protected Response doInBackground(String... parameterWh) {
        // The arguments given to execute are ignored, and the size is always "md".
        return api.userPic("md");
    }

    @Override
    protected void onPostExecute(Response response) {
        if(response.success()){
            final File imageFile = new File(context.getFilesDir(), response.toString());
            icon.setImageURI(Uri.fromFile(imageFile));
        }else
            icon.setImageResource(R.drawable.profile);
    }
}
