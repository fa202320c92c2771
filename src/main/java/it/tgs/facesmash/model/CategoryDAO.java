/*
 * Data access for CategoryEntity rows, filtering on the type column with the clause built by
 * DAOUtils.enumClausole. Passing getByType no types makes the clause "1", so it returns every
 * category. deleteByType returns whatever the inherited delete reports.
 */
package it.tgs.facesmash.model;

import it.tgs.library.model.DataAccessObject;
import it.tgs.library.util.Log;

public class CategoryDAO extends DataAccessObject<CategoryEntity> {
    public CategoryDAO(it.tgs.library.model.DatabaseHelper helper) {
        super(helper, CategoryEntity.class);
    }

    public int deleteByType(CategoryEntity.Type type) {
        Log.d("CategoryDAO.deleteByType", "type = " + type);
        return delete(DAOUtils.enumClausole("type", type), null);
    }

    public CategoryEntity[] getByType(CategoryEntity.Type ...type) {
        return get(null, DAOUtils.enumClausole("type", type), null, null, null, null);
    }
}
