package com.wellato.sdkcommons.Database;

import android.util.Pair;

import java.util.ArrayList;

/**
 * Prepared insert, update or delete statement whose values carry the SQL type they are bound as.
 */
public class KNYCUDPreparedStatement extends KNYPreparedStatement {
    private final ArrayList<Pair<KNYSQLType, Object>> valuesWithType;

    public KNYCUDPreparedStatement(String query, ArrayList<Pair<KNYSQLType, Object>> valuesWithType) {
        super(query, valuesWithType);
        this.valuesWithType = valuesWithType;
    }

    public ArrayList<Pair<KNYSQLType, Object>> getValuesWithType() {
        return valuesWithType;
    }
}
