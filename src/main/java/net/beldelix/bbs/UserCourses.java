/*
 * Web screen listing the user's course activities. It loads the page that registrationSelectorURL
 * gives for the command in the "cmd" extra, and turns commands raised by the page into navigation.
 * A year filter reloads the page in place, certificates and documents open in PdfViewer, and any
 * other command opens a new UserCourses for the resulting command, so each level of the list is
 * its own activity. The header title is derived from the Category name or from the command.
 */
package net.beldelix.bbs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import lib.API;
import lib.Request;
import lib.User;
import lib.Utils;
import lib.WV;
import lib.WVClient;

import objects.Category;

public class UserCourses extends Activity{
	private WV mWebView;
	private ProgressBar progrDialog = null;
	User user;
	API api;
	private ShareActionProvider mShareActionProvider;
	String cmd="";
	String commandParams[]=null;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_courses);
		user=new User(this);
		api=new API(this);
		mWebView=(WV)findViewById(R.id.webView1);

		progrDialog = (ProgressBar)findViewById(R.id.loaderActions);
		Category tmpCat=(Category)getIntent().getParcelableExtra("Category");
		if(tmpCat!=null)
			setTitleFromCommand(tmpCat.name);
		String cm=getIntent().getExtras().getString("cmd");
		if(cm!=null){
			cmd=cm;
			setTitleFromCommand(cm);
		}
		
		mWebView.setWebChromeClient(new WebChromeClient());

		mWebView.setWebViewClient(new WVClient(null, false){
			@Override
			public void command(String url, String[] params) {
				// A year filter reloads this same view, hidden and with the spinner shown until
				// finishLoading hides the spinner.
				if(url.startsWith("finished?year=")){
					mWebView.setVisibility(View.INVISIBLE);
					startLoading();
					mWebView.loadUrl(api.registrationSelectorURL(url), Request.getHeaders(getApplicationContext()));
				}else{
					Intent i = new Intent();
					i.setClass(UserCourses.this, UserCourses.class);
					// Builds the next command: "finished" with params[1]=5 becomes
					// finished?year=5, and "detail" with params[1]=12 and params[2]=active becomes
					// active/detail/12.
					if(url.equals("finished") && params.length>1)
						url+="?year="+params[1];
					else if(url.equals("detail") && params.length>2)
						url=params[2]+"/detail/"+params[1];
					else if(url.equals("certificate") && params.length>1){
						i=new Intent();
						i.setClass(UserCourses.this, PdfViewer.class);
						i.putExtra("id",params[1]);
						i.putExtra("title",R.string.certificate);
						startActivity(i);
						return;
					}
					else if(url.equals("document") && params.length>2){
						i=new Intent();
						i.setClass(UserCourses.this, PdfViewer.class);
						i.putExtra("id",params[1]);
						i.putExtra("name",params[2]);
						i.putExtra("type","act_doc");
						i.putExtra("title",R.string.activityDoc);
						startActivity(i);
						return;
					}
					i.putExtra("cmd", url);
					startActivity(i);
				}
			}
			@Override
			public void startLoading() {
				progrDialog.setVisibility(View.VISIBLE);
			}
			@Override
			public void finishLoading() {
				hideLoader();
			}
		});
		// Without a connection, loadError shows an error page instead of the requested URL.
		if(WVClient.existsConnection(this)){
			mWebView.loadUrl(api.registrationSelectorURL(cmd),Request.getHeaders(this));
		}else{
			mWebView.loadError();
		}
	}
	private void setTitleFromCommand(String cmd){
		LinearLayout headerLayout=(LinearLayout)findViewById(R.id.headerText);
		TextView title=(TextView)findViewById(R.id.textHeader);
		
		// With no cmd set the text is shown as is; otherwise it goes through getRealTitle, which
		// yields an empty title for unknown commands.
		if(this.cmd==null || this.cmd.equals(""))
			title.setText(cmd);
		else{
			cmd=getRealTitle(cmd);
			title.setText(cmd);
		}
		
		headerLayout.setVisibility(View.VISIBLE);
		FirebaseAnalytics mFirebaseAnalytics=FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setCurrentScreen(this, cmd, null);
	}
	/**
	 * Maps a command to a localized title; for example, pending/detail/7 gives detail_activity and
	 * certificate/3 gives certificate, while anything unmatched gives an empty string.
	 */
	private String getRealTitle(String cmd){
		int nameRes=0;
		switch (cmd){
		case "active":
			nameRes=R.string.active_activities;
			break;
		case "pending":
			nameRes=R.string.pending_activities;
			break;
		case "finished":
		case "years":
			nameRes=R.string.finished_activities;
			break;
		default:
			if(cmd.startsWith("certificate/"))
				nameRes=R.string.certificate;
			else if(cmd.startsWith("finished?year="))
				nameRes=R.string.finished_activities;
			else if(cmd.startsWith("finished/detail/") ||  cmd.startsWith("pending/detail/")  ||  cmd.startsWith("active/detail/"))
				nameRes=R.string.detail_activity;
			break;
		}
		return nameRes>0?Utils.getStringByLocale(this, nameRes, user.getLang()):"";
	}
	private void hideLoader(){
		try{ progrDialog.setVisibility(View.GONE); }catch(Exception ex){}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The spinner is hidden whenever the screen pauses, even if a page is still loading.
		hideLoader();
	}
}
