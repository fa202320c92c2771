/*
 * Fetches the remote mask list and mirrors it into the local database inside one transaction.
 * parseResult compares the response's lastUpdate with the newest local one for
 * ModelEntity.GET_MASK_LIST_TYPES. Only when the server is newer does it replace models, search
 * suggestions, mask categories and model-effect relations; otherwise nothing is written. Models
 * flagged deleted are not inserted, their local files are removed, and their ids are collected so
 * that relations pointing at them are skipped.
 */
package it.tgs.facesmash.service;

import android.content.Context;

import it.tgs.facesmash.bean.Effect;
import it.tgs.facesmash.facades.ContentFacade;
import it.tgs.facesmash.model.CategoryDAO;
import it.tgs.facesmash.model.CategoryEntity;
import it.tgs.facesmash.model.DatabaseHelper;
import it.tgs.facesmash.model.ModelDAO;
import it.tgs.facesmash.model.ModelEffectRelation;
import it.tgs.facesmash.model.ModelEntity;
import it.tgs.facesmash.model.SuggestionDAO;
import it.tgs.facesmash.model.SuggestionEntity;
import it.tgs.library.model.DataAccessObject;
import it.tgs.library.service.PostRemoteService;
import it.tgs.library.service.RemoteService;
import it.tgs.library.util.Log;

import java.io.File;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMaskListService extends PostRemoteService<Void> {

	public GetMaskListService(Context context) {
		super("Utility", "getMaskList", RemoteService.ResultType.MULTIPLE, false, context);
	}

	/**
	 * Returns this so the flag can be chained before the call is executed.
	 */
	public GetMaskListService setWithCategories(boolean withCategories) {
		addParam("withCategories", withCategories);
		return this;
	}

	@Override
	protected Void parseResult(RemoteService.Response<Void> response, JSONArray respArray, JSONObject jsonObject) throws JSONException {
		Log.i("GetMaskListService.parseResult", "ENTRY");
		DatabaseHelper database = DatabaseHelper.instance(context);
		SuggestionDAO suggestionDAO = null;
		ModelDAO modelDAO = null;
		try {
			// A JSONException anywhere below skips setTransactionSuccessful, so endTransaction
			// runs without the success mark; file deletions done in the meantime are not part of
			// the transaction.
			database.beginTransaction();
			TreeSet<Long> deletedModels = new TreeSet<Long>();
			suggestionDAO = (SuggestionDAO) database.getDAO(SuggestionEntity.class);
			modelDAO = (ModelDAO) database.getDAO(ModelEntity.class);
			TreeSet<String> availableSuggests = new TreeSet<String>();
			Log.d("GetMaskListService.parseResult", "Model count = " + respArray.length());

			long remoteLastUpdate = jsonObject.getLong("lastUpdate");
			Log.d("GetMaskListService.parseResult", "remoteLastUpdate = " + remoteLastUpdate);
			long localLastUpdate = modelDAO.getLastUpdate(ModelEntity.GET_MASK_LIST_TYPES);
			Log.d("GetMaskListService.parseResult", "localLastUpdate = " + localLastUpdate);

			// Equal timestamps count as up to date, so an unchanged server list leaves every table
			// untouched.
			if (localLastUpdate < remoteLastUpdate) {
				modelDAO.deleteAllButLocal(ModelEntity.GET_MASK_LIST_TYPES);
				suggestionDAO.deleteAll();

				for (int i = 0; i < respArray.length(); i++) {
					JSONObject respObject = respArray.getJSONObject(i);
					ModelEntity model = ResponseParser.parseModel(new ModelEntity(), respObject);

					if (model.isDeleted()) {
						deletedModels.add(model.get_id());
						File attachmentFile = null; 
						if (ModelEntity.isMask(model)) {
							attachmentFile = ContentFacade.getModelFolder(context, model.get_id());
						} else if (ModelEntity.isEffect(model)) {
							attachmentFile = ContentFacade.getEffectFile(context, model.get_id(), Effect.Type.AUDIO);
						}
						
						// A mask folder has its direct children deleted before the folder itself,
						// because File.delete removes only empty directories.
						if (attachmentFile != null && attachmentFile.exists()) {
							if (attachmentFile.isDirectory()) {
								for (File f : attachmentFile.listFiles()) {
									f.delete();
								}
							}
							
							attachmentFile.delete();
						}
					} else {
						// Suggestions come only from models whose insert returned a positive
						// value. Tags are split on '#', trimmed and lower-cased, and
						// availableSuggests drops repeats: '#Funny# cat #funny' yields '',
						// 'Funny', ' cat ', 'funny', which insert 'funny' and 'cat' once each.
						if (modelDAO.insert(model) > 0L) {
							String tagString = model.getTags();
							if (tagString != null) {
								String[] tags = tagString.split("#");
								for (String suggest : tags) {
									suggest = suggest.trim().toLowerCase();
									if (!suggest.isEmpty() && availableSuggests.add(suggest)) {
										suggestionDAO.insert(suggest);
									}
								}
							}
						}
					}
				}

				JSONArray categoriesArray = jsonObject.getJSONArray("Categories");
				Log.d("GetAccessoryListService.parseResult", "category count = " + categoriesArray.length());
				CategoryDAO categoryDao = (CategoryDAO) database.getDAO(CategoryEntity.class);
				// The MASK categories are cleared, and the local my-masks category is inserted
				// before the server ones, each of which is forced to type MASK and kept only if
				// not deleted.
				categoryDao.deleteByType(CategoryEntity.Type.MASK);
				categoryDao.insert(CategoryEntity.getMyMasksCategory(context));
				for (int i = 0; i < categoriesArray.length(); i++) {
					JSONObject respObject = categoriesArray.getJSONObject(i);
					CategoryEntity category = ResponseParser.parseCategory(new CategoryEntity(), respObject);
					category.setType(CategoryEntity.Type.MASK);
					if (!category.isDeleted()) {
						categoryDao.insert(category);
					}
				}

				DataAccessObject<ModelEffectRelation> dao = database.getDAO(ModelEffectRelation.class);
				// Cleared once before both loops, because audio and phrase links share this table;
				// clearing it between the loops would drop the audio rows.
				dao.deleteAll();
				JSONArray modelAudios = jsonObject.getJSONArray("Model_Audio");
				Log.d("GetMaskListService.parseResult", "model_audio count = " + modelAudios.length());
				for (int i = 0; i < modelAudios.length(); i++) {
					JSONObject respObject = modelAudios.getJSONObject(i);
					ModelEffectRelation rel = ResponseParser.parseModelAudio(new ModelEffectRelation(), respObject);
					// deletedModels holds only ids flagged deleted in this same response.
					if (!deletedModels.contains(rel.getModelId())) {
						dao.insert(rel);
					}
				}

				JSONArray modelPhrases = jsonObject.getJSONArray("Model_Phrase");
				Log.d("GetMaskListService.parseResult", "model_phrase count = " + modelPhrases.length());
				for (int i = 0; i < modelPhrases.length(); i++) {
					JSONObject respObject = modelPhrases.getJSONObject(i);
					ModelEffectRelation rel = ResponseParser.parseModelPhrase(new ModelEffectRelation(), respObject);
					if (!deletedModels.contains(rel.getModelId())) {
						dao.insert(rel);
					}
				}
			} else {
				Log.d("GetMaskListService.parseResult", "Update non necessario");
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
			Log.i("GetMaskListService.parseResult", "EXIT");
		}
		return null;
	}

}
