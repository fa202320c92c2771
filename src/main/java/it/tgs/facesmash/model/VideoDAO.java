/*
 * Data access for VideoEntity rows, using only the behavior inherited from DataAccessObject.
 */
package it.tgs.facesmash.model;

import it.tgs.library.model.DataAccessObject;
import it.tgs.library.model.DatabaseHelper;

public class VideoDAO extends DataAccessObject<VideoEntity> {

    public VideoDAO(final DatabaseHelper databaseHelper) {

        super(databaseHelper, VideoEntity.class);
    }
}
