/*
 * Requests the world video list for a user, optionally filtered by locale, and returns true from
 * saveUserInfo.
 */
package it.tgs.facesmash.service;

import android.content.Context;
import android.support.annotation.Nullable;

public class GetWorldVideoListService extends AbstractVideoListService {


    public GetWorldVideoListService(Context context, long userId, @Nullable String localeCode) {
        super("utility", "getWorldVideoList", false, context);
        addParam("userId", userId);
        // A null localeCode leaves the LocaleCode parameter out of the request entirely.
        if (localeCode!=null) {
            addParam("LocaleCode", localeCode);
        }
    }

    @Override
    protected boolean saveUserInfo() {
        return true;
    }
}
