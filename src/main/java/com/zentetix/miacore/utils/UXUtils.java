package com.zentetix.miacore.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.zentetix.miacore.R;

/**
 * Utility di generale uso per elementi UX
 */

public class UXUtils {

	/**
	 * Snackbar da mostrare all'utente
	 */
	private static Snackbar snackbar;
	
	/**
	 * Mostra una snackbar con solo il button di dismiss
	 * @param c la sorgente
	 * @param message il messaggio da mostrare nella snackbar
	 */
	public static void showSimpleSnackBar(Activity c, String message){
		
		//se c'e' gia' una snackbar mostrata la chiudo
		if(snackbar!=null && snackbar.isShown()){
			snackbar.dismiss();
		}
		
		// It is anchored to android.R.id.content, so the activity's content view must already be
		// set. LENGTH_INDEFINITE keeps it visible until OK is pressed or it is replaced.
		snackbar = Snackbar
        .make(c.findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE);

		snackbar.getView().setBackgroundColor(c.getResources().getColor(R.color.zentetix_color_accent));
		snackbar.setActionTextColor(c.getResources().getColor(R.color.zentetix_active_text));
    	snackbar.setAction(R.string.ok,
    	new View.OnClickListener() {
    		
    		// The field is read at click time. Older snackbars are dismissed when replaced, so the
    		// one clicked is the current one.
    		@Override
    		public void onClick(View v) {
    			// chiude la snackbar
    			snackbar.dismiss();
    		}
    	});
    	
    	// rilascia il riferimento quando la snackbar viene chiusa o la sua vista staccata
    	snackbar.setCallback(new Snackbar.Callback() {
    		@Override
    		public void onDismissed(Snackbar sb, int event) {
    			if (snackbar == sb)
    				snackbar = null;
    		}
    	});
    	
    	snackbar.show();
    	
	}
	
	/**
	 * Mostra un dialogo di conferma (Si/no). E' possibile fornire l'azione di
	 * intent
	 * @param c la sorgente di chiamata
	 * @param title il titolo del dialogo
	 * @param message il messaggio
	 * @param okListener l'azione su onOk, puo' essere nulla
	 * @param cancelListener l'azione su ondismiss
	 */
	public static void showYesNoDialog(Activity c, String title, String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		 
		builder.setTitle(title);
		
		// Setting Dialog Message
		builder.setMessage(message);

		// A null listener is allowed, because AlertDialog buttons dismiss the dialog on their own.
		builder.setPositiveButton(c.getResources().getString(R.string.yes), okListener);
		
		// A null cancelListener is allowed as well. Pressing the button just closes the dialog.
		builder.setNegativeButton(c.getResources().getString(R.string.no), cancelListener);
		
		builder.show();
		
	}
	
	/**
	 * Mostra un dialogo di conferma (solo ok). E' possibile fornire l'azione di
	 * intent
	 * @param c la sorgente di chiamata
	 * @param title il titolo del dialogo
	 * @param message il messaggio
	 * @param okListener l'azione su onOk, puo' essere nulla
	 */
	public static void showOkDialog(Activity c, String title, String message, DialogInterface.OnClickListener okListener){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		 
		builder.setTitle(title);
		
		// Setting Dialog Message
		builder.setMessage(message);

		builder.setPositiveButton(c.getResources().getString(R.string.ok), okListener);
		
		builder.show();
		
	}
	
	/**
	 * Mostra l'alert a lista
	 * 
	 * @param c la sorgente che invoca
	 * @param title il titolo del dialog
	 * @param message eventuale messaggio (non mostrato: con un messaggio Android non mostra la lista)
	 * @param items la lista
	 * @param selection la callback
	 */
	public static void showListDialog(Activity c, String title, String message, CharSequence[] items, DialogInterface.OnClickListener selection){
		
		//non mostro nulla in presenza di lista vuota
		if(items==null || items.length==0)
			return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		 
		builder.setTitle(title);
		
		// No message: a dialog with a message shows no list.
		// The selection callback receives the index into items.
		builder.setItems(items, selection);
		
		builder.show();
		
	}
	
	/**
	 * Mostra un dialogo di conferma (solo ok). E' possibile fornire l'azione di
	 * intent
	 * @param c la sorgente di chiamata
	 * @param title il titolo del dialogo
	 * @param message il messaggio
	 * @param buttonLabel l'etichetta del pulsante
	 * @param okListener l'azione su onOk, puo' essere nulla
	 */
	public static void showCompoundAlertDialog(Activity c, String title, String message, String buttonLabel, DialogInterface.OnClickListener okListener){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		 
		builder.setTitle(title);
		
		// Setting Dialog Message
		builder.setMessage(message);

		builder.setPositiveButton(buttonLabel, okListener);
		
		builder.show();
		
	}
	
	/**
	 * Makes the view clickable and focusable on every API level. The ripple foreground is set only
	 * from Android M, where View.setForeground exists. Any failure is printed and ignored.
	 */
	public static void rippleView(View toConfigure){
		
		if(toConfigure==null)
			return;
		
		try {
		toConfigure.setClickable(true);
		toConfigure.setFocusable(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			toConfigure.setForeground(toConfigure.getResources().getDrawable(R.drawable.default_ripple));
		
		}catch (Throwable t){
			t.printStackTrace();
		}
		
	}
	
}
