/*
 * Refreshes the locally stored accessory models and accessory categories from the server, without
 * sending the token. The refresh runs inside one database transaction and only when the server's
 * lastUpdate is newer than the local one. Nothing is returned, because the database itself holds
 * the result.
 */
package it.tgs.facesmash.service;

import android.content.Context;

import it.tgs.facesmash.model.CategoryDAO;
import it.tgs.facesmash.model.CategoryEntity;
import it.tgs.facesmash.model.DatabaseHelper;
import it.tgs.facesmash.model.ModelDAO;
import it.tgs.facesmash.model.ModelEntity;
import it.tgs.library.service.PostRemoteService;
import it.tgs.library.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAccessoryListService extends PostRemoteService<Void> {

    public GetAccessoryListService(Context context) {
        super("Utility", "getAccessoryList", ResultType.MULTIPLE, false, context);
    }

    /**
     * Adds the withCategories flag to the request; parseResult reads Categories on every refresh,
     * whatever this flag is.
     */
    public GetAccessoryListService setWithCategories(boolean withCategories) {
        addParam("withCategories", withCategories);
        return this;
    }

    @Override
    protected Void parseResult(Response<Void> resp, JSONArray arrayJsonObject, JSONObject extraJsonObject) throws JSONException {
        Log.i("GetAccessoryListService.parseResult", "ENTRY NON CACHE");
        DatabaseHelper databaseHelper = DatabaseHelper.instance(context);
        try {
            databaseHelper.beginTransaction();
            ModelDAO database = (ModelDAO) databaseHelper.getDAO(ModelEntity.class);
            // A missing lastUpdate throws JSONException, which skips setTransactionSuccessful
            // before endTransaction runs in finally.
            final long remoteLastUpdate = extraJsonObject.getLong("lastUpdate");
            Log.d("GetAccessoryListService.parseResult", "remoteLastUpdate = " + remoteLastUpdate);
            final long localLastUpdate = database.getLastUpdate(ModelEntity.ACCESSORY_TYPES);
            Log.d("GetAccessoryListService.parseResult", "localLastUpdate = " + localLastUpdate);
            Log.d("GetAccessoryListService.parseResult", "Model Accessory count = " + arrayJsonObject.length());
            // Equal timestamps count as current, so local 100 and remote 100 skip the refresh;
            // only a strictly newer remote value triggers a rebuild.
            if (localLastUpdate < remoteLastUpdate) {
                // Non-local accessory models are cleared first, so the server list replaces them,
                // and models flagged as deleted are not reinserted.
                database.deleteAllButLocal(ModelEntity.Type.ACCESSORY);
                for (int i = 0; i < arrayJsonObject.length(); i++) {
                    JSONObject jsonObject = arrayJsonObject.getJSONObject(i);
                    ModelEntity model = ResponseParser.parseModel(new ModelEntity(), jsonObject);
                    if (!model.isDeleted())
                        database.insert(model);
                }
                // Categories is read with getJSONArray, so a newer reply that lacks it throws
                // after the models were already changed inside the transaction.
                JSONArray categoryObject = extraJsonObject.getJSONArray("Categories");
                Log.d("GetAccessoryListService.parseResult", "category count = " + categoryObject.length());
                CategoryDAO categoryDAO = (CategoryDAO) databaseHelper.getDAO(CategoryEntity.class);
                categoryDAO.deleteByType(CategoryEntity.Type.ACCESSORY);
                for (int i = 0; i < categoryObject.length(); i++) {
                    JSONObject jsonObject = categoryObject.getJSONObject(i);
                    CategoryEntity model = ResponseParser.parseCategory(new CategoryEntity(), jsonObject);
                    // Each category is stamped as accessory type to match the deleteByType call
                    // above, which cleared only that type.
                    model.setType(CategoryEntity.Type.ACCESSORY);
                    if (!model.isDeleted())
                        categoryDAO.insert(model);
                }
            } else {
                Log.d("GetAccessoryListService.parseResult", "Update non necessario");
            }
            // Only a run that reaches this point marks the transaction successful; any exception
            // thrown earlier leaves it unmarked when finally ends it.
            databaseHelper.setTransactionSuccessful();

        } finally {
            databaseHelper.endTransaction();
            Log.i("GetAccessoryListService.parseResult", "EXIT");
        }

        return null;
    }
}
