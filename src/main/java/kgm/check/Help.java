/*
 * Shows the bundled help page in a WebView with JavaScript on, picking the "-ko" asset when the
 * language is Korean.
 */
package kgm.check;

import android.os.Bundle;
import android.webkit.WebView;

public class Help extends CommonDB 
{ 
    @Override
    public void onCreate(Bundle savedInstanceState) 
    { 
        super.onCreate(savedInstanceState);

        WebView wv = new WebView(this); 
        setContentView(wv); 
        wv.getSettings().setJavaScriptEnabled(true); 

        wv.loadUrl("file:///android_asset/www/help" + (getLanguage().equals("ko") ? "-ko" : "") + ".html");
    }
}
