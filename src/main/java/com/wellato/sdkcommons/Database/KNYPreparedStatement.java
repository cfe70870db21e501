package com.wellato.sdkcommons.Database;

import java.util.ArrayList;

/**
 * A SQL string with '?' placeholders and the values for them, in placeholder order.
 */
public class KNYPreparedStatement {
    private final String query;
    private final ArrayList<?> values;

    public KNYPreparedStatement(String query, ArrayList<?> values) {
        this.query = query;
        this.values = values;
    }

    public String getQuery() {
        return query;
    }

    /**
     * Each value in its string form, as select arguments are bound as text. A null value stays
     * null, and a null value list gives null.
     */
    public String[] getStringValuesArray() {
        if (values == null) {
            return null;
        }
        String[] stringValues = new String[values.size()];
        for (int i = 0; i < stringValues.length; i++) {
            Object value = values.get(i);
            stringValues[i] = value == null ? null : String.valueOf(value);
        }
        return stringValues;
    }
}
