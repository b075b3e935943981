/*
 * Extends the WebView client so pages stay hidden while they load, reports start and finish to
 * subclass hooks, and decides where each link the page tries to open should go. Every branch of
 * shouldOverrideUrlLoading returns true, so the WebView never follows a link itself. Instead,
 * "view:" links become command calls, and other links go to the Navigator activity or the device
 * browser. When a page finishes and a cache file name was given, a background task fetches the
 * same URL again with a cache flag and writes a successful response to that file. Static helpers
 * decode link parameters and check for a connected Wi-Fi or mobile network.
 */
package lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import net.beldelix.bbs.Navigator;
import net.beldelix.bbs.R;

abstract public class WVClient extends android.webkit.WebViewClient
{

    /**
     * Stays null when the constructor gets null or an empty string, which turns off caching in
     * onPageFinished.
     */
    private String cacheFileName = null;
    /**
     * For ordinary valid links, this is checked before useDeviceWeb, so Navigator wins when both
     * are set.
     */
    private boolean useExternalWeb = false;
    private boolean useDeviceWeb = false;

    public WVClient(String cacheFile)
    {
        super();

        if (cacheFile != null && cacheFile.length() > 0)
        {
            cacheFileName = cacheFile;
        }
    }

    public WVClient(String cacheFile, boolean externalWeb)
    {
        this(cacheFile);
        useExternalWeb = externalWeb;
    }

    public WVClient(String cacheFile, boolean externalWeb, boolean deviceWeb)
    {
        this(cacheFile);
        useExternalWeb = externalWeb;
        useDeviceWeb = deviceWeb;
    }

    @Override
    public void onPageStarted(android.webkit.WebView view, String url, android.graphics.Bitmap favicon)
    {
        // The view becomes visible again only in onPageFinished or onReceivedError.
        view.setVisibility(View.INVISIBLE);
        startLoading();

        super.onPageStarted(view, url, favicon);
    }

    abstract public void startLoading();
    abstract public void finishLoading();
    abstract public void command(String cmd, String param[]);

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url)
    {
        if (url.startsWith("view:"))
        {
            // Example: "view:open:12" splits into ["view","open","12"], so command gets "open" and
            // ["open","12"]; the parameter array starts with the command name itself.
            String[] ps = url.split(":");

            // "view:" alone splits to ["view"] because trailing empty strings are dropped, and the
            // link is consumed with no command.
            if (ps.length < 2){ return true; }

            command(ps[1], Arrays.copyOfRange(ps, 1, ps.length));

            return true;
        }

        if (url.startsWith(API.API_URL + "/document/show"))
        {
            Intent navigator = new Intent(view.getContext(), Navigator.class);
            navigator.putExtra("url", url);
            view.getContext().startActivity(navigator);

            return true;
        }

        if (url.startsWith("tel:"))
        {
            Intent tel = new Intent(Intent.ACTION_DIAL);
            tel.setData(Uri.parse(url));
            view.getContext().startActivity(tel);
            return true;
        }

        if (url.startsWith("mailto:"))
        {
            Intent email = new Intent(Intent.ACTION_VIEW);
            email.setData(Uri.parse(url));
            view.getContext().startActivity(email);
            return true;
        }

        // URLs that API.validURL rejects open in Navigator, whatever the two flags say.
        if (!API.validURL(url)) {
            Intent navigator = new Intent(view.getContext(), Navigator.class);
            navigator.putExtra("url", url);
            view.getContext().startActivity(navigator);
            return true;
        }

        if (useExternalWeb)
        {
            Intent navigator = new Intent(view.getContext(), Navigator.class);
            navigator.putExtra("url", url);
            view.getContext().startActivity(navigator);
        }
        else if (useDeviceWeb)
        {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.getContext().startActivity(web);
        }

        // With neither flag set, an ordinary link is consumed and nothing opens.
        return true;
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url)
    {
        finishLoading();
        android.webkit.CookieManager.getInstance().acceptCookie();
        view.setVisibility(View.VISIBLE);

        // The cache is refetched separately; the WebView's own content is not read.
        if (cacheFileName != null)
        {
            // Save the loaded page content into the cache file
            new WVClient.SaveCache(new API(view.getContext()), cacheFileName).execute(url);
        }
    }

    @Override
    public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl)
    {
        finishLoading();
        view.setVisibility(View.VISIBLE);

        try
        {
            ((lib.WV)view).loadError();
        }
        catch (Exception e)
        {

        }
    }

    @Override
    public void onReceivedSslError(android.webkit.WebView view, final android.webkit.SslErrorHandler handler, final android.net.http.SslError error)
    {
        // Created up front and final so the button listeners below can use it.
        final User u = new User(view.getContext());

        {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle(R.string.sslErrorTitle);
            builder.setMessage(R.string.sslErrorMessage);

            // Both buttons cancel the load; the positive one also records the notice through
            // setSSLNotice.
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    u.setSSLNotice();
                    handler.cancel();
                }
            });

            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    // ------------------

    private class SaveCache extends AsyncTask<String, Void, Void>
    {
        API api;
        String fileName;

        public SaveCache(API ap, String fn)
        {
            super();

            api = ap;
            fileName = fn;
        }

        @Override
        protected Void doInBackground(String... params)
        {
            // The cache flag joins an existing query with "&" or starts one with "?": "a/b?x=1"
            // becomes "a/b?x=1&cache=1" and "a/b" becomes "a/b?cache=1".
            Response r = new Request(api.getContext(), "get", params[0] + (params[0].contains("?") ? "&" : "?") + "cache=1").execute();

            // A failed request leaves any earlier cache file untouched.
            if (r.success())
            {
                FileFunc.setFileValue(fileName, r.toString(), api.getContext());
            }

            return null;
        }
    }

    // -----------

    public static String unserializeParam(String original)
    {
        // "**" is turned back into ":" before URL decoding, so "a**b%20c" becomes "a:b%20c" and
        // then "a:b c"; if decoding throws, only the replacement is returned.
        String ret = original.replaceAll("\\*\\*", ":");

        try
        {
            ret = java.net.URLDecoder.decode(ret, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {

        }

        return ret;
    }

    public static boolean existsConnection(Context context)
    {
        boolean wifi = false;
        boolean data = false;

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo[] info = cm.getAllNetworkInfo();

        // Any connected entry whose type name is WIFI or MOBILE, in any letter case, makes the
        // result true; an empty array gives false.
        for (NetworkInfo ni : info)
        {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
            {
                if (ni.isConnected())
                {
                    wifi = true;
                }
            }

            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
            {
                if (ni.isConnected())
                {
                    data = true;
                }
            }
        }

        return wifi || data;
    }
}
