package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Table "productCodes": the products the logged-in reader is entitled to, with their expiry
 * (epoch seconds, 0 = none), as the login replies give them.
 */
public class ProductsTable {
    private static final String TABLE = "productCodes";
    private final HashMap<String, Long> mProducts = new HashMap<>();

    public void createProductsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (product_code TEXT PRIMARY KEY, expire_date INTEGER)");
    }

    /** The login reply's list replaces the stored products. */
    public void addProducts(JSONArray response) {
        deleteAll();
        for (int i = 0; i < response.length(); i++) {
            JSONObject product = response.optJSONObject(i);
            if (product == null || product.optString("product_code").isEmpty()) {
                continue;
            }
            ContentValues v = new ContentValues();
            v.put("product_code", product.optString("product_code"));
            v.put("expire_date", product.optLong("expire_date", 0));
            Database.getDB().insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public void deleteAll() {
        Database.getDB().delete(TABLE, null, null);
    }

    public void readProductList() {
        mProducts.clear();
        try (Cursor c = Database.getDB().query(TABLE, null, null, null, null, null, null)) {
            while (c.moveToNext()) {
                mProducts.put(c.getString(0), c.getLong(1));
            }
        }
    }

    /** True for a product of the read list that has not expired. */
    public boolean isSubscribedProduct(String productCode) {
        Long expiry = mProducts.get(productCode);
        return expiry != null && (expiry == 0 || expiry * 1000 > System.currentTimeMillis());
    }
}
