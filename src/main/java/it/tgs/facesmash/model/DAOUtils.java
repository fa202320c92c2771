/*
 * Builds SQL WHERE fragments that match a column against enum constants.
 */
package it.tgs.facesmash.model;

import it.tgs.library.util.Log;

public class DAOUtils {

    /**
     * Each value is written through its toString inside single quotes. With no values the result
     * is "1", which matches all rows. With MASK alone it is type = 'MASK'. With MASK and ACCESSORY
     * it is type in ('MASK','ACCESSORY').
     */
    public static String enumClausole(String field, Enum... values) {
        String enumClausole;
        if (values.length == 0) {
            enumClausole = "1";
        } else if (values.length == 1) {
            enumClausole = field + " = " + "'" + values[0] + "'";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(field).append(" in (");
            for (int i = 0; i < values.length; ++i) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append('\'').append(values[i]).append('\'');
            }
            sb.append(')');
            enumClausole = sb.toString();

            Log.d("DAOUtils.enumClausole", "enumClausole = " + enumClausole);
        }
        return enumClausole;
    }
}
