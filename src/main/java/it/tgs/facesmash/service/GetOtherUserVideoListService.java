/*
 * Requests another user's video list for an owner, with saveUserInfo returning true.
 */
package it.tgs.facesmash.service;

import android.content.Context;

public class GetOtherUserVideoListService extends AbstractVideoListService {

	public GetOtherUserVideoListService(Context context, Long userId, long ownerId) {
		super("utility", "getOtherUserVideoList", false, context);
		// A null userId is sent as -1.
		addParam("userId", (userId != null ? userId : -1L));
		addParam("ownerId", ownerId);
	}

	@Override
	protected boolean saveUserInfo() {
		return true;
	}
}
