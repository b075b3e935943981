package net.beldelix.bbs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import lib.Utils;

/**
 * Clase que permite cambiar entre Catala y Castella la app
 */
public class ChangeLanguage extends Activity {

	private CheckBox checkES;
	private CheckBox checkCA;
	
	/**
	 * Static, so it is loaded once per process and shared by every instance of this screen.
	 */
	private static SharedPreferences profile = null;

	private String activityName = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(profile == null){
			profile = getSharedPreferences("Profile",MODE_PRIVATE);
		}
		String actualLang = profile.getString("lang", "ca");
		// The locale is applied before setContentView so the layout inflates with strings in the
		// stored language.
		Utils.setupLocale(this, actualLang);

		setContentView(R.layout.change_language);
		checkES = (CheckBox) findViewById(R.id.spanishRa);
		checkCA = (CheckBox) findViewById(R.id.catalaRa);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			activityName = extras.getString("activityName");
		}
		setButtons();
		setTexts();
		setRadios();
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		mFirebaseAnalytics.setCurrentScreen(this, "Canvi Idioma", null);
	}
	
	/**
	 * Ponemos valor inicial a los textos del layout, por Locale
	 */
	private void setTexts(){
		TextView title = (TextView) findViewById(R.id.textHeader);
		title.setText(R.string.language);
	}
	
	/**
	 * Inicializamos los botones
	 */
	private void setButtons(){
		//Boton Castellano
		TextView castellanoButton = (TextView) findViewById(R.id.spanishTx);
		//Boton Catalan
		TextView catalanButton = (TextView) findViewById(R.id.catalaTx);
		
		//En click de castellano
		View.OnClickListener ESClick = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Resets both boxes from the stored value, undoing the toggle the click just
				// caused. setUpLanguage then stores the new value and closes the screen.
				setRadios();
				setUpLanguage("es");
			}
		};
		
		//En click de catalan
		View.OnClickListener CAClick = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setRadios();
				setUpLanguage("ca");
			}
		};
		
		castellanoButton.setOnClickListener(ESClick);
		catalanButton.setOnClickListener(CAClick);
		checkES.setOnClickListener(ESClick);
		checkCA.setOnClickListener(CAClick);

	}
	
	/**
	 * Seteamos los 2 radios button
	 */
	private void setRadios() {
		checkES.setChecked(false);
		checkCA.setChecked(false);
		// Any stored value other than "es" checks Catalan, matching the "ca" default.
		String actualLang = profile.getString("lang", "ca");
		if(actualLang.equalsIgnoreCase("es")){
			checkES.setChecked(true);
		}else if(actualLang.equalsIgnoreCase("ca")){
			checkCA.setChecked(true);
		}else{
			checkCA.setChecked(true);
		}
	}
	
	/**
	 * Una vez cambiamos el lenguaje lo seteamos y volvemos a la activity
	 * de origen, o a home si no es conocida
	 * 
	 * @param language - idioma que usaremos ca o es
	 */
	public void setUpLanguage(String language) {
		//Si el parametro no es valido seteamos catalan
        if (language == null || (!language.equals("es") && !language.equals("ca"))) {
            language = "ca";
        }
        // commit() writes synchronously, so the activity started below already reads the new
        // language.
        SharedPreferences.Editor editor = profile.edit();
        editor.putString("lang", language);
        editor.commit();
        Utils.setupLocale(this, language);
        //Dependiendo la activity a la que apuntemos creamos un intent diferente
        Intent intent = null;
        // The "activityName" extra picks the screen to reopen in the new language. An unknown name
        // goes to Home.
        if("Login".equals(activityName)){
        	intent = new Intent(this, Login.class);
        }else if("Home".equals(activityName)){
        	intent = new Intent(this, Home.class);
        	intent.putExtra("notShowSplash", true);
        }else if("AboutUs".equals(activityName)){
        	intent = new Intent(this, AboutUs.class);
        }else if("Settings".equals(activityName)){
        	intent = new Intent(this, Settings.class);
        }else{
        	intent = new Intent(this, Home.class);
        }
        // With no "activityName" extra no activity is started, and the user lands on whatever was
        // underneath.
        finish();
        if(activityName != null){
        	 startActivity(intent);   
        }

    }
	
	/**
	 * Funcion que se ejecuta al pusar el boton de volver,
	 * en vez de hacer el ciclo de vida del activity seteamos el lenguaje
	 * con al actual en la app
	 */
	@Override
	public void onBackPressed(){
		// Back behaves like choosing the current language again, so the caller is still reopened.
		String actualLang = profile.getString("lang", "ca");
		setUpLanguage(actualLang);	
	}

}
