package com.zentetix.miacore.utils;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.TextView;

import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Classe di utility per le operazioni
 * ricorrenti sulle stringhe
 */

public class StringUtils {

	/**
	 * Effettua l'operazione di UrlEncode (in UTF-8)
	 */

	public static String urlEncode(String s) {
		// UTF-8 is always supported on the Java platform, so the catch only turns the checked
		// exception into an unchecked one. A null s throws from URLEncoder.
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.wtf(StringUtils.class.getSimpleName(),
					"UTF-8 should always be supported", e);
			throw new RuntimeException("URLEncoder.encode() failed for " + s);
		}
	}

	/**
	 * Unlike urlEncode, any failure here, a null s included, is swallowed and returns null.
	 */
	public static String encodeUTF8(String s) {
		String ris = null;
		try {
			ris = URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
		}
		return ris;
	}

	/**
	 * Effettua un trim di tutto a partire da una stringa, cercando di recuperare una quanto
	 * piu' corretta corrispondenza con le chiavi strings
	 * 
	 * @param toFix la stringa da normalizzare
	 * 
	 * @return la stringa normalizzata
	 */
	
	public static String normalizeForLocalization(String toFix){
		
		// Lowercasing comes first so accented capitals also reach the accent replacements below.
		// Example: "Hello, World!" becomes "helloworld".
		toFix = toFix.toLowerCase();
		toFix = toFix.replace(" ", "");
		toFix = toFix.replace("\"", "");
		toFix = toFix.replace("\\", "");
		toFix = toFix.replace("/", "");
		toFix = toFix.replace("'", "");
		toFix = toFix.replace("&", "");
		toFix = toFix.replace("?", "");
		toFix = toFix.replace("!", "");
		toFix = toFix.replace(".", "");
		toFix = toFix.replace(",", "");
		toFix = toFix.replace(";", "");
		toFix = toFix.replace(":", "");
		toFix = toFix.replace("à", "a");
		toFix = toFix.replace("á", "a");
		toFix = toFix.replace("è", "e");
		toFix = toFix.replace("é", "e");
		toFix = toFix.replace("ì", "i");
		toFix = toFix.replace("í", "i");
		toFix = toFix.replace("ò", "o");
		toFix = toFix.replace("ó", "o");
		toFix = toFix.replace("ù", "u");
		toFix = toFix.replace("ú", "u");

		// Spaces are already gone at this point, so trim only removes other leading or trailing
		// whitespace such as tabs or newlines.
		toFix = toFix.trim();
		
		return toFix;
		
	}
	
	/**
	 * Tenta di localizzare la stringa passata con il dizionario locale.
	 * Se la stringa e' chiave restituisce il valore a dizionario, altrimenti prende la chiave pura
	 * 
	 * @param c il contesto di esecuzione
	 * @param s la stringa da localizzare
	 * 
	 * @return la versione localizzata del param s
	 */
	public static String localizeRaw(Context c, String s){

		// An empty key is treated as no key. The resource name tried is the lowercased key, else
		// the normalized s, else "0".
		String ris = IPConstants.getKeySafely(s);
		
		if(ris != null && (ris.equalsIgnoreCase("") || ris.length() == 0)){
			ris = null;
		}
		
		
		
		try{
			int toRecover = c.getApplicationContext().getResources().getIdentifier(ris != null ? ris.toLowerCase() : (s != null ? StringUtils.normalizeForLocalization(s) : "0"), "string", c.getPackageName());
			// getIdentifier returns 0 for an unknown name and getString(0) throws. The catch then
			// keeps the raw key if there was one, otherwise s.
			ris = c.getApplicationContext().getResources().getString(toRecover);
		}catch(Exception e){
			if(ris==null){
				ris = s;
			}
		}
		
		return ris;
		
	}
	
	/**
	 * Tenta di localizzare la stringa passata con il dizionario locale.
	 * Se la stringa e' chiave restituisce il valore a dizionario, altrimenti prende la localizzazione a stringa pura
	 * 
	 * @param c il contesto di esecuzione
	 * @param s la stringa da localizzare
	 * 
	 * @return la versione localizzata del param s
	 */
	public static String localize(Context c, String s){
		
		String ris = IPConstants.getKeySafely(s);
		
		// The key is used directly unless it is missing, empty or equal to s ignoring case. In
		// those cases the normalized s is looked up, falling back to s itself.
		if(ris== null || ris.equalsIgnoreCase("") || ris.equalsIgnoreCase(s)){
		
			try{
				int toRecover = c.getApplicationContext().getResources().getIdentifier(StringUtils.normalizeForLocalization(s), "string", c.getPackageName());
				ris = c.getApplicationContext().getResources().getString(toRecover);
			}catch(Exception e){
				ris = s;
			}
		
		}
		
		return ris;
		
	}
	
	/**
	 * Restituisce lo spannable del carattere icona associato alla chiave
	 * 
	 * @param key la chiave dell'icona
	 * 
	 * @return il testo formattato
	 */
	
	public static Spanned gliphy(String key){
		
		if(key==null){
			return null;
		}
		
		// The icon character is parsed as HTML, so it may be given as an entity.
		return Html.fromHtml(Utils.getIconCharacter(key));
		
	}
	
	/**
	 * Imposta il typeface predefinito gliphico su una text view
	 * 
	 * @param toConfigure la TextView da configurare
	 */
	public static void gliphyView(TextView toConfigure){
		
		if(toConfigure==null)
			return;
		
		toConfigure.setTypeface(FontManager.getInstance(toConfigure.getContext()).getFont("webFont.ttf"));
		
	}
	
}
