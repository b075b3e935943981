/*
 * The request runs in doInBackground, off the UI thread, and onPostExecute passes its string on
 * unchanged, so subclasses receive it in finished() on the UI thread.
 */
package lib;

import android.content.Context;
import android.os.AsyncTask;

//Requests a secure id and hands it to finished(), or "-1" on failure
public abstract class GetSecureIdTask extends AsyncTask<String, Void, String> {
    API api;
    User user;

    public GetSecureIdTask(Context context) {
        this.api = new API(context);
        this.user = new User(context);
    }


    @Override
    protected String doInBackground(String... strings) {
        Response httpResponse = this.api.openSecureId();
        if (httpResponse.success()) {
            return httpResponse.toString();
        } else {
            return "-1";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        finished(result);
    }

    /**
     * Implementations should compare the argument with "-1" before using it as an id.
     */
    abstract public void finished(String str);

}
