/*
 * Lazily creates one shared IabManager, whose constructor builds an IabHelper from the context and
 * FaceSmashApp.composeString() and keeps it in a static field.
 */
package it.tgs.facesmash.billing;

import android.content.Context;

import it.tgs.facesmash.FaceSmashApp;

public class IabManager {
	
	private static IabManager _instance;
	private static IabHelper mHelper;

	public static IabManager getInstance(Context context ) {
		if (_instance == null) 
			_instance = new IabManager(context);
		return _instance;
	}
	
	private IabManager(Context context)	{
		mHelper = new IabHelper(context, FaceSmashApp.composeString());
	}

}
