/*
 * Fetches an owner's activity list, localised by the device language, and parses each JSON entry
 * into an Activity.
 */
package it.tgs.facesmash.service;

import android.content.Context;

import it.tgs.facesmash.bean.Activity;
import it.tgs.library.service.PostRemoteService;
import it.tgs.library.service.RemoteService;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserActionListService extends PostRemoteService<Activity[]> {

	public GetUserActionListService(Context context, long ownerId) {
		super("utility", "getUserActionList", RemoteService.ResultType.MULTIPLE, true, context);
		addParam("ownerId", ownerId);
		// Only the language part of the default locale is sent, so an it_IT device sends 'it'.
		addParam("localeCode", Locale.getDefault().getLanguage());
	}

	/**
	 * Setta il parametro opzionale fromdate
	 * 
	 * @param fromDate
	 * @return {@link GetUserActionListService} impostato
	 */
	public GetUserActionListService setFromDate(long fromDate) {
		addParam("fromDate", fromDate);
		return this;
	}

	@Override
	protected Activity[] parseResult(RemoteService.Response<Activity[]> response, JSONArray jsonArray,
			JSONObject jsonObject) throws JSONException {
		// The result array matches the response's length and order; an empty response yields an
		// empty array, not null.
		Activity[] videos = new Activity[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) {
			videos[i] = ResponseParser.parseActivity(new Activity(), jsonArray.getJSONObject(i));
		}
		return videos;
	}

}
