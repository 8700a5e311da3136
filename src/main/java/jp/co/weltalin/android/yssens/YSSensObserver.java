package jp.co.weltalin.android.yssens;

import java.util.Observable;

import org.json.JSONObject;

/**
 * Observable that passes a JSONObject to its registered observers via <code>postStats</code>.
 */
class YSSensObserver extends Observable {

	/**
	 * Observers receive the JSONObject as the notify argument.
	 */
	public YSSensObserver() {
	}

	public void postStats(JSONObject callBackParam) {
		// setChanged() is required before every notify, or Observable sends nothing.
		setChanged();
		notifyObservers(callBackParam);
	}

}
