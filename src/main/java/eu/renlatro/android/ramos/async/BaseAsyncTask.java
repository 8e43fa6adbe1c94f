package eu.renlatro.android.ramos.async;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Ramos-Android AsyncTask
 * 
 */
public abstract class BaseAsyncTask extends AsyncTask<Void, Void, Object> {

	public AsyncTask<Void, Void, Object> execute() {
		return this.execute( ( Void[] )null );
	}

	@Override
	protected Object doInBackground( Void... params ) {
		Object retVal = null;
		try {
			retVal = this.performBackgroundTask();
		} catch ( Exception ex ) {
			retVal = ex;
			Log.e( this.getClass().getSimpleName(), "Error performing background task", ex );
		}
		return retVal;
	}

	/**
	 * Performs background task
	 * 
	 * @return Return object, must not be null
	 * @throws Exception
	 *             Exceptions are handled by doInBackground
	 */
	protected abstract Object performBackgroundTask() throws Exception;
}
