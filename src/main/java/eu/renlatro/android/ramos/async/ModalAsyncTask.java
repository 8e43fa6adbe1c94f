/*
 * Adds a blocking ProgressDialog to BaseAsyncTask. The dialog is shown in onPreExecute and
 * dismissed in onPostExecute, and a null result triggers an error toast. Subclasses use mActivity
 * for context, strings and intents.
 */
package eu.renlatro.android.ramos.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.widget.Toast;

import eu.renlatro.android.ramos.R;

/**
 * AsyncTask mit ProgressDialog und UI-Block
 * 
 */
public abstract class ModalAsyncTask extends BaseAsyncTask {

	private String			message;
	private String			title;
	private ProgressDialog	mProgressDialog;

	protected Activity		mActivity;

	public ModalAsyncTask( Activity activity, String message, String title ) {
		this.mActivity = activity;
		this.message = message;
		this.title = title;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.mProgressDialog = ProgressDialog.show( this.mActivity, this.title, this.message );
	}

	@Override
	protected void onPostExecute( Object result ) {
		super.onPostExecute( result );
		try {
			// A failed dismissal, for example after the activity's window is gone, is logged and
			// ignored so the result check still runs.
			this.mProgressDialog.dismiss();
		} catch ( Exception ex ) {
			// Ignore
			Log.w( this.getClass().getSimpleName(), "Error dismissing dialog" );
		}
		// An exception caught in doInBackground arrives here as that object, not null, so this
		// check does not toast for it.
		if ( result == null ) {
			Toast.makeText( this.mActivity, this.mActivity.getString( R.string.error ), Toast.LENGTH_LONG ).show();
		}
	}
}
