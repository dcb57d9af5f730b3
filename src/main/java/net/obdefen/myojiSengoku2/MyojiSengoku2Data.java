/*
 * Answers read-only lookups against the SQLite file "myojiSengoku2.db" through one shared
 * SQLiteOpenHelper instance that callers get from getInstance. Each query method runs the same
 * cycle: open a readable database, run one SELECT, copy the row or rows into a scalar or into raw
 * HashMaps keyed by column name, close the cursor, then close the helper before returning. Because
 * every call reopens and closes the database, no cursor or connection outlives a call, and the
 * methods can be called in any order. A missing row gives a default result: 0, an empty string, an
 * empty map or list, or false.
 */
package net.obdefen.myojiSengoku2;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Extends SQLiteOpenHelper only to open the file; onCreate and onUpgrade do nothing, so every
 * query here depends on the tables myoji, item, godItem, spouseMessage, villagerMessage,
 * officeRank, country, comeFamous and missionMaster already being in the file.
 */
public class MyojiSengoku2Data extends SQLiteOpenHelper {
    /**
     * Single shared helper; it stays null until the first getInstance call and is never replaced
     * after that.
     */
    private static MyojiSengoku2Data instance;

    /**
     * Asset manager passed in on the first getInstance call and kept on the single instance.
     */
    AssetManager assetManager;

    /**
     * Private so that instances can only come from getInstance; opens "myojiSengoku2.db" at schema
     * version 1 with the default cursor factory.
     */
    private MyojiSengoku2Data (Context context, AssetManager assetManager) {
        super(context, "myojiSengoku2.db", null, 1);

        this.assetManager = assetManager;
    }

    /**
     * Synchronized, so two threads calling it at the same time cannot both see null and build two
     * helpers. Only the first call's context and asset manager are used; later calls get the same
     * instance and their arguments are ignored.
     */
    public static synchronized MyojiSengoku2Data getInstance(Context context, AssetManager assetMana) {
        if (instance == null) {
            instance = new MyojiSengoku2Data(context, assetMana);
        }

        return instance;
    }

    /**
     * Looks up the rank stored for an exact myoji_kanji match. Returns 0 when no row matches, so a
     * caller cannot tell "not found" apart from a stored rank of 0.
     */
    public int getMyojiByKanji(String myoji) {
        int rank = 0;

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT rank FROM myoji WHERE myoji_kanji=?";
        Cursor cursor = db.rawQuery(query, new String[] { myoji });
        // Only the first matching row is read; any other rows with the same kanji are ignored.
        if (cursor.moveToNext()) {
            rank = cursor.getInt(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        // Closes the helper's database after every query; the next getReadableDatabase call opens
        // it again, which is why each method starts by fetching its own db.
        close();

        return rank;
    }

    /**
     * Reverse of getMyojiByKanji: the int rank is bound as a string parameter, and the result is
     * the first matching kanji, or "" when no row has that rank.
     */
    public String getMyojiByRank(int rank) {
        String myoji = "";

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT myoji_kanji FROM myoji WHERE rank=?";
        Cursor cursor = db.rawQuery(query, new String[] { Integer.toString(rank) });
        if (cursor.moveToNext()) {
            myoji = cursor.getString(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        close();

        return myoji;
    }

    /**
     * Returns one myoji row as a map with the keys count (Integer), myoji_kanji (String) and rank
     * (Integer). The map stays empty when the rank is absent, so callers that get values by key
     * will get null.
     */
    public Map getMyoji(int rank) {
        Map myoji = new HashMap();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT count,myoji_kanji,rank FROM myoji WHERE rank=?";
        Cursor cursor = db.rawQuery(query, new String[] { Integer.toString(rank) });
        if (cursor.moveToNext()) {
            myoji.put("count", cursor.getInt(0));
            myoji.put("myoji_kanji", cursor.getString(1));
            myoji.put("rank", cursor.getInt(2));
        }

        if (cursor != null) {
            cursor.close();
        }

        close();

        return myoji;
    }

    /**
     * Fetches one item with all 16 columns, including building_kind, building_size and
     * max_direction. The list methods below read only the first 13, so only maps from this method
     * carry those three keys.
     */
    public Map getItem (int item_id) {
        Map item = new HashMap();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT item_id,item_name,item_price,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_seller,item_grade,item_need,item_rare,building_kind,building_size,max_direction FROM item WHERE item_id=?";
        Cursor cursor = db.rawQuery(query, new String[] { Integer.toString(item_id) });
        if (cursor.moveToNext()) {
            item.put("item_id", cursor.getInt(0));
            item.put("item_name", cursor.getString(1));
            item.put("item_price", cursor.getInt(2));
            item.put("item_kind", cursor.getString(3));
            item.put("item_text", cursor.getString(4));
            item.put("item_image", cursor.getString(5));
            item.put("item_effect", cursor.getString(6));
            item.put("item_effect_time", cursor.getInt(7));
            // item_effect_percent is read as a Double, while the other numeric columns are read as
            // Integer; callers must cast each value to the matching boxed type.
            item.put("item_effect_percent", cursor.getDouble(8));
            item.put("item_seller", cursor.getString(9));
            item.put("item_grade", cursor.getString(10));
            item.put("item_need", cursor.getInt(11));
            item.put("item_rare", cursor.getString(12));
            item.put("building_kind", cursor.getString(13));
            item.put("building_size", cursor.getInt(14));
            item.put("max_direction", cursor.getInt(15));
        }

        if (cursor != null) {
            cursor.close();
        }

        close();

        return item;
    }

    /**
     * Picks one random item whose id appears in godItem and returns it with the 13 common item
     * columns, or an empty map when the join is empty.
     */
    public Map getGodItem () {
        Map item = new HashMap();

        SQLiteDatabase db = this.getReadableDatabase();
        // The inner join keeps only items listed in godItem, and ORDER BY RANDOM() LIMIT 1 draws
        // one of them at random. An item_id that appears in godItem twice yields two joined rows,
        // which doubles its chance of being drawn.
        String query = "SELECT i.item_id,i.item_name,i.item_price,i.item_kind,i.item_text,i.item_image,i.item_effect,i.item_effect_time,i.item_effect_percent,i.item_seller,i.item_grade,i.item_need,i.item_rare " +
                    "FROM item i " +
                    "INNER JOIN godItem gi ON i.item_id=gi.item_id " +
                    "ORDER BY RANDOM() " +
                    "LIMIT 1 ";
        Cursor cursor = db.rawQuery(query,null);
        if (cursor.moveToNext()) {
            item.put("item_id", cursor.getInt(0));
            item.put("item_name", cursor.getString(1));
            item.put("item_price", cursor.getInt(2));
            item.put("item_kind", cursor.getString(3));
            item.put("item_text", cursor.getString(4));
            item.put("item_image", cursor.getString(5));
            item.put("item_effect", cursor.getString(6));
            item.put("item_effect_time", cursor.getInt(7));
            item.put("item_effect_percent", cursor.getDouble(8));
            item.put("item_seller", cursor.getString(9));
            item.put("item_grade", cursor.getString(10));
            item.put("item_need", cursor.getInt(11));
            item.put("item_rare", cursor.getString(12));
        }

        if (cursor != null) {
            cursor.close();
        }

        close();

        return item;
    }

    /**
     * Returns every sellable item whose kind is 2, 3, 4 or 5 as a list of 13-key maps. This is the
     * union of what getWeaponItem (2, 3), the no-argument getBuildingItem (4) and getOtherItem (5)
     * return.
     */
    public List getVillageItem() {
        List list = new ArrayList();

        SQLiteDatabase db = this.getReadableDatabase();
        // item_kind is compared against string parameters and item_seller against the literal '9',
        // so rows whose seller is '9' are left out. Rows are ordered by sort_order first, and
        // item_kind only breaks ties.
        String query = "SELECT item_id,item_name,item_price,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_seller,item_grade,item_need,item_rare FROM item WHERE item_kind in (?,?,?,?) and item_seller <> '9' ORDER BY sort_order,item_kind";
        Cursor cursor = db.rawQuery(query, new String[] { "2", "3" , "4", "5" });
        while (cursor.moveToNext()) {
            Map item = new HashMap();
            item.put("item_id", cursor.getInt(0));
            item.put("item_name", cursor.getString(1));
            item.put("item_price", cursor.getInt(2));
            item.put("item_kind", cursor.getString(3));
            item.put("item_text", cursor.getString(4));
            item.put("item_image", cursor.getString(5));
            item.put("item_effect", cursor.getString(6));
            item.put("item_effect_time", cursor.getInt(7));
            item.put("item_effect_percent", cursor.getDouble(8));
            item.put("item_seller", cursor.getString(9));
            item.put("item_grade", cursor.getString(10));
            item.put("item_need", cursor.getInt(11));
            item.put("item_rare", cursor.getString(12));
            list.add(item);
        }

        if (cursor != null) {
            cursor.close();
        }

        close();

        return list;
    }

    /**
     * Same row mapping as getVillageItem but with no kind filter, so every kind, including kind 1
     * from getHarvestItem, is returned as long as its seller is not '9'.
     */
    public List getAllItem() {
        List list = new ArrayList();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT item_id,item_name,item_price,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_seller,item_grade,item_need,item_rare FROM item WHERE item_seller <> '9' ORDER BY sort_order,item_kind ";
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            Map item = new HashMap();

            item.put("item_id", cursor.getInt(0));
            item.put("item_name", cursor.getString(1));
            item.put("item_price", cursor.getInt(2));
            item.put("item_kind", cursor.getString(3));
            item.put("item_text", cursor.getString(4));
            item.put("item_image", cursor.getString(5));
            item.put("item_effect", cursor.getString(6));
            item.put("item_effect_time", cursor.getInt(7));
            item.put("item_effect_percent", cursor.getDouble(8));
            item.put("item_seller", cursor.getString(9));
            item.put("item_grade", cursor.getString(10));
            item.put("item_need", cursor.getInt(11));
            item.put("item_rare", cursor.getString(12));
            list.add(item);
        }

        if (cursor != null) {
            cursor.close();
        }

        close();

        return list;
    }

    /**
     * Returns only items of kind "1", with seller '9' excluded, using the shared sort order and
     * the 13-key map layout.
     */
    public List getHarvestItem() {
        List list = new ArrayList();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT item_id,item_name,item_price,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_seller,item_grade,item_need,item_rare FROM item WHERE item_kind =? and item_seller <> '9' ORDER BY sort_order,item_kind ";
        Cursor cursor = db.rawQuery(query, new String[] { "1" });
        while (cursor.moveToNext()) {
            Map item = new HashMap();
            item.put("item_id", cursor.getInt(0));
            item.put("item_name", cursor.getString(1));
            item.put("item_price", cursor.getInt(2));
            item.put("item_kind", cursor.getString(3));
            item.put("item_text", cursor.getString(4));
            item.put("item_image", cursor.getString(5));
            item.put("item_effect", cursor.getString(6));
            item.put("item_effect_time", cursor.getInt(7));
            item.put("item_effect_percent", cursor.getDouble(8));
            item.put("item_seller", cursor.getString(9));
            item.put("item_grade", cursor.getString(10));
            item.put("item_need", cursor.getInt(11));
            item.put("item_rare", cursor.getString(12));
            list.add(item);
        }

        if (cursor != null) {
            cursor.close();
        }

        close();

        return list;
    }

    /**
     * Returns kinds "2" and "3" together, with seller '9' excluded, in one list ordered by
     * sort_order and then item_kind, so the two kinds can be interleaved.
     */
    public List getWeaponItem() {
        List list = new ArrayList();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT item_id,item_name,item_price,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_seller,item_grade,item_need,item_rare FROM item WHERE item_kind IN (?,?) and item_seller <> '9' ORDER BY sort_order,item_kind ";
        Cursor cursor = db.rawQuery(query, new String[] { "2", "3" });
        while (cursor.moveToNext()) {
            Map item = new HashMap();
            item.put("item_id", cursor.getInt(0));
            item.put("item_name", cursor.getString(1));
            item.put("item_price", cursor.getInt(2));
            item.put("item_kind", cursor.getString(3));
            item.put("item_text", cursor.getString(4));
            item.put("item_image", cursor.getString(5));
            item.put("item_effect", cursor.getString(6));
            item.put("item_effect_time", cursor.getInt(7));
            item.put("item_effect_percent", cursor.getDouble(8));
            item.put("item_seller", cursor.getString(9));
            item.put("item_grade", cursor.getString(10));
            item.put("item_need", cursor.getInt(11));
            item.put("item_rare", cursor.getString(12));
            list.add(item);
        }

        if (cursor != null) {
            cursor.close();
        }

        close();

        return list;
    }

    /**
     * Returns all kind "4" items whose seller is not '9'; the overload below takes a list of
     * buildings and narrows the same kind to their ids.
     */
    public List getBuildingItem() {
        List list = new ArrayList();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT item_id,item_name,item_price,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_seller,item_grade,item_need,item_rare FROM item WHERE item_kind = ? and item_seller <> '9' ORDER BY sort_order,item_kind";
        Cursor cursor = db.rawQuery(query, new String[] { "4" });
        while (cursor.moveToNext()) {
            Map item = new HashMap();
            item.put("item_id", cursor.getInt(0));
            item.put("item_name", cursor.getString(1));
            item.put("item_price", cursor.getInt(2));
            item.put("item_kind", cursor.getString(3));
            item.put("item_text", cursor.getString(4));
            item.put("item_image", cursor.getString(5));
            item.put("item_effect", cursor.getString(6));
            item.put("item_effect_time", cursor.getInt(7));
            item.put("item_effect_percent", cursor.getDouble(8));
            item.put("item_seller", cursor.getString(9));
            item.put("item_grade", cursor.getString(10));
            item.put("item_need", cursor.getInt(11));
            item.put("item_rare", cursor.getString(12));
            list.add(item);
        }

        if (cursor != null) {
            cursor.close();
        }

        close();

        return list;
    }

    /**
     * Builds an IN clause from the item_id values of the given building maps and appends it to a
     * kind "4" query. This query has no item_seller condition, so with an empty list it returns
     * every kind 4 row, whatever its seller.
     */
    public List getBuildingItem(List<Map> buildingList) {
        List list = new ArrayList();

        StringBuilder sb = new StringBuilder();

        // Restrict the query to the item ids of the given buildings
        if (buildingList != null && !buildingList.isEmpty()) {
            // The prefix is written only for a non-empty list, so an empty list leaves sb empty
            // and the query keeps just the kind condition.
            sb.append(" and ");
            sb.append("item_id in ( ");
        }

        // Each id is appended as the text of its map value followed by a comma. For ids 12 and 15,
        // sb becomes " and item_id in ( 12,15," at the end of the loop.
        Iterator buildingItr = buildingList.iterator();
        while (buildingItr.hasNext()) {
            Map building = (Map)buildingItr.next();
            sb.append(building.get("item_id"));
            sb.toString();
            sb.append(",");
        }

        if (buildingList != null && !buildingList.isEmpty()) {
            // Removes the trailing comma and closes the list, so the example becomes " and item_id
            // in ( 12,15) ". The IN test matches each row once, so duplicate ids in the input do
            // not duplicate rows.
            sb.deleteCharAt(sb.lastIndexOf(","));
            sb.append(") ");
        }

        SQLiteDatabase db = this.getReadableDatabase();
        // The id list is placed straight into the SQL text, while the kind is still bound as the
        // single "?" parameter, so the argument array has exactly one entry.
        String query = "SELECT item_id,item_name,item_price,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_seller,item_grade,item_need,item_rare FROM item WHERE item_kind = ? " + sb.toString() + " ORDER BY sort_order,item_kind";
        Cursor cursor = db.rawQuery(query, new String[] { "4" });
        while (cursor.moveToNext()) {
            Map item = new HashMap();
            item.put("item_id", cursor.getInt(0));
            item.put("item_name", cursor.getString(1));
            item.put("item_price", cursor.getInt(2));
            item.put("item_kind", cursor.getString(3));
            item.put("item_text", cursor.getString(4));
            item.put("item_image", cursor.getString(5));
            item.put("item_effect", cursor.getString(6));
            item.put("item_effect_time", cursor.getInt(7));
            item.put("item_effect_percent", cursor.getDouble(8));
            item.put("item_seller", cursor.getString(9));
            item.put("item_grade", cursor.getString(10));
            item.put("item_need", cursor.getInt(11));
            item.put("item_rare", cursor.getString(12));
            list.add(item);
        }

        if (cursor != null) {
            cursor.close();
        }

        close();

        return list;
    }

    /**
     * Returns items of kind "5", with seller '9' excluded, in the same 13-key layout and sort
     * order as the other kind lists.
     */
    public List getOtherItem() {
        List list = new ArrayList();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT item_id,item_name,item_price,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_seller,item_grade,item_need,item_rare FROM item WHERE item_kind = ? and item_seller <> '9' ORDER BY sort_order,item_kind";
        Cursor cursor = db.rawQuery(query, new String[] { "5" });
        while (cursor.moveToNext()) {
            Map item = new HashMap();
            item.put("item_id", cursor.getInt(0));
            item.put("item_name", cursor.getString(1));
            item.put("item_price", cursor.getInt(2));
            item.put("item_kind", cursor.getString(3));
            item.put("item_text", cursor.getString(4));
            item.put("item_image", cursor.getString(5));
            item.put("item_effect", cursor.getString(6));
            item.put("item_effect_time", cursor.getInt(7));
            item.put("item_effect_percent", cursor.getDouble(8));
            item.put("item_seller", cursor.getString(9));
            item.put("item_grade", cursor.getString(10));
            item.put("item_need", cursor.getInt(11));
            item.put("item_rare", cursor.getString(12));
            list.add(item);
        }

        if (cursor != null) {
            cursor.close();
        }

        close();

        return list;
    }

    /**
     * Draws one random spouseMessage whose rare flag is "0" and returns its text, or "" when there
     * are no such rows.
     */
    public String getSpouseMessageNormal(String myoji) {
        String message = "";

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT message FROM spouseMessage where rare=? ORDER BY RANDOM() LIMIT 1";
        Cursor cursor = db.rawQuery(query, new String[] { "0" });
        if (cursor.moveToNext()) {
            message = cursor.getString(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        close();

        return message;
    }

    /**
     * Same random draw as getSpouseMessageNormal but from rows whose rare flag is "1"; which of
     * the two gets called is left to the caller.
     */
    public String getSpouseMessageRare(String myoji) {
        String message = "";

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT message FROM spouseMessage where rare=? ORDER BY RANDOM() LIMIT 1";
        Cursor cursor = db.rawQuery(query, new String[] { "1" });
        if (cursor.moveToNext()) {
            message = cursor.getString(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        close();

        return message;
    }

    /**
     * Draws one random villagerMessage with rare "0", or returns "" when the table has none.
     */
    public String getVillagerMessageNormal(String myoji) {
        String message = "";

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT message FROM villagerMessage where rare=? ORDER BY RANDOM() LIMIT 1";
        Cursor cursor = db.rawQuery(query, new String[] { "0" });
        if (cursor.moveToNext()) {
            message = cursor.getString(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        close();

        return message;
    }

    /**
     * Draws one random villagerMessage with rare "1", or returns "" when none exist.
     */
    public String getVillagerMessageRare(String myoji) {
        String message = "";

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT message FROM villagerMessage where rare=? ORDER BY RANDOM() LIMIT 1";
        Cursor cursor = db.rawQuery(query, new String[] { "1" });
        if (cursor.moveToNext()) {
            message = cursor.getString(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        close();

        return message;
    }

    /**
     * Looks up the officeRank name for a rank number and returns "" when that rank has no row.
     */
    public String getByRank(int rank) {
        String name = "";

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT name FROM officeRank WHERE rank=?";
        Cursor cursor = db.rawQuery(query,new String[] { Integer.toString(rank) });
        if (cursor.moveToNext()) {
            name = cursor.getString(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        close();

        return name;
    }

    /**
     * Returns name and color for a rank. Because it loops over every matching row into the same
     * map, duplicate rank rows leave the last row's values in place; no match leaves the map
     * empty.
     */
    public Map getByRankInfo(int rank) {
        Map info = new HashMap();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT name,color FROM officeRank WHERE rank=? ";
        Cursor cursor = db.rawQuery(query, new String[] { Integer.toString(rank) });
        while (cursor.moveToNext()) {
            info.put("name", cursor.getString(0));
            info.put("color", cursor.getString(1));
        }

        if (cursor != null) {
            cursor.close();
        }

        close();

        return info;
    }

    /**
     * Lists every office rank in ascending rank order, each as a map of rank (Integer), name and
     * color (Strings), and gives an empty list for an empty table.
     */
    public List getAllOfficeRank() {
        List list = new ArrayList();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT rank,name,color FROM officeRank ORDER BY rank";
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            Map officeRank = new HashMap();

            officeRank.put("rank", cursor.getInt(0));
            officeRank.put("name", cursor.getString(1));
            officeRank.put("color", cursor.getString(2));
            list.add(officeRank);
        }

        if (cursor != null) {
            cursor.close();
        }

        close();

        return list;
    }

    /**
     * Returns every country ordered by country_id, each as an 11-key map.
     */
    public List getCountries() {
        List list = new ArrayList();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT country_id,area,head_name,country_name,attack_country_id,compatibility,treasure_item_id,power,castle_x,castle_y,fit_item_id FROM country ORDER BY country_id ";
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            Map country = new HashMap();
            country.put("country_id", cursor.getInt(0));
            country.put("area", cursor.getInt(1));
            country.put("head_name", cursor.getString(2));
            country.put("country_name", cursor.getString(3));
            // attack_country_id and fit_item_id are read with getString, unlike the other id
            // columns, so their map values are Strings and must be cast that way.
            country.put("attack_country_id", cursor.getString(4));
            country.put("compatibility", cursor.getInt(5));
            country.put("treasure_item_id", cursor.getInt(6));
            country.put("power", cursor.getInt(7));
            country.put("castle_x", cursor.getInt(8));
            country.put("castle_y", cursor.getInt(9));
            country.put("fit_item_id", cursor.getString(10));
            list.add(country);
        }

        if (cursor != null) {
            cursor.close();
        }

        close();

        return list;
    }

    /**
     * Same mapping as getCountries(), limited to rows whose area equals the given number, which is
     * bound as a string parameter.
     */
    public List getCountries(int area) {
        List list = new ArrayList();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT country_id,area,head_name,country_name,attack_country_id,compatibility,treasure_item_id,power,castle_x,castle_y,fit_item_id FROM country WHERE area=? ORDER BY country_id ";
        Cursor cursor = db.rawQuery(query, new String[] { Integer.toString(area) });
        while (cursor.moveToNext()) {
            Map country = new HashMap();
            country.put("country_id", cursor.getInt(0));
            country.put("area", cursor.getInt(1));
            country.put("head_name", cursor.getString(2));
            country.put("country_name", cursor.getString(3));
            country.put("attack_country_id", cursor.getString(4));
            country.put("compatibility", cursor.getInt(5));
            country.put("treasure_item_id", cursor.getInt(6));
            country.put("power", cursor.getInt(7));
            country.put("castle_x", cursor.getInt(8));
            country.put("castle_y", cursor.getInt(9));
            country.put("fit_item_id", cursor.getString(10));
            list.add(country);
        }

        if (cursor != null) {
            cursor.close();
        }

        close();

        return list;
    }

    /**
     * Returns one country's 11 fields, or an empty map when the id is unknown.
     */
    public Map getCountry(int country_id) {
        Map country = new HashMap();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT country_id,area,head_name,country_name,attack_country_id,compatibility,treasure_item_id,power,castle_x,castle_y,fit_item_id FROM country WHERE country_id=? ";
        Cursor cursor = db.rawQuery(query, new String[] { Integer.toString(country_id) });
        // Uses a loop rather than a single moveToNext, so if several rows share the id, the last
        // one overwrites the earlier values in the map.
        while (cursor.moveToNext()) {
            country.put("country_id", cursor.getInt(0));
            country.put("area", cursor.getInt(1));
            country.put("head_name", cursor.getString(2));
            country.put("country_name", cursor.getString(3));
            country.put("attack_country_id", cursor.getString(4));
            country.put("compatibility", cursor.getInt(5));
            country.put("treasure_item_id", cursor.getInt(6));
            country.put("power", cursor.getInt(7));
            country.put("castle_x", cursor.getInt(8));
            country.put("castle_y", cursor.getInt(9));
            country.put("fit_item_id", cursor.getString(10));
        }

        if (cursor != null) {
            cursor.close();
        }

        close();

        return country;
    }

    /**
     * Returns one comeFamous row as id, myoji, namae and item_id. With duplicate ids the loop
     * keeps the last row, and with no match the map is empty.
     */
    public Map getComeFamous(int id) {
        Map famous = new HashMap();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT id,myoji,namae,item_id FROM comeFamous WHERE id=?  ";
        Cursor cursor = db.rawQuery(query, new String[] { Integer.toString(id) });
        while (cursor.moveToNext()) {
            famous.put("id", cursor.getInt(0));
            famous.put("myoji", cursor.getString(1));
            famous.put("namae", cursor.getString(2));
            famous.put("item_id", cursor.getInt(3));
        }

        if (cursor != null) {
            cursor.close();
        }

        close();

        return famous;
    }

    /**
     * Collects every comeFamous row whose id is at or below the given value. For example, an
     * argument of 3 returns the rows with ids 1, 2 and 3 that exist, in no guaranteed order,
     * because the query has no ORDER BY.
     */
    public List getComeFamousExist(int id) {
        List famous = new ArrayList();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT id,myoji,namae,item_id FROM comeFamous WHERE id<=? ";
        Cursor cursor = db.rawQuery(query, new String[] { Integer.toString(id) });
        while (cursor.moveToNext()) {
            Map map = new HashMap();
            map.put("id", cursor.getInt(0));
            map.put("myoji", cursor.getString(1));
            map.put("namae", cursor.getString(2));
            map.put("item_id", cursor.getInt(3));
            famous.add(map);
        }

        if (cursor != null) {
            cursor.close();
        }

        close();

        return famous;
    }

    /**
     * True when at least one comeFamous row has this exact myoji and an id no greater than the
     * given bound. For example, a name stored only under id 5 gives false for a bound of 4 and
     * true for a bound of 5.
     */
    public boolean isFamous(String myoji, int id) {
        boolean exist = false;

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT id,myoji,namae,item_id FROM comeFamous WHERE myoji=? and id<=?  ";
        Cursor cursor = db.rawQuery(query, new String[] { myoji, Integer.toString(id) });
        if (cursor.moveToNext()) {
            exist = true;
        }

        if (cursor != null) {
            cursor.close();
        }

        close();

        return exist;
    }

    /**
     * Returns every missionMaster row ordered by mission_id, each as an 8-key map.
     */
    public List getMissionMaster() {
        List list = new ArrayList();

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT mission_id,mission_name,start_date,limit_date,target,item_id,ine,kind FROM missionMaster ORDER BY mission_id ";
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            Map item = new HashMap();
            item.put("mission_id", cursor.getInt(0));
            item.put("mission_name", cursor.getString(1));
            // start_date and limit_date are read as Doubles, and target, item_id, ine and kind as
            // Integers; callers must cast each to its matching boxed type.
            item.put("start_date", cursor.getDouble(2));
            item.put("limit_date", cursor.getDouble(3));
            item.put("target", cursor.getInt(4));
            item.put("item_id", cursor.getInt(5));
            item.put("ine", cursor.getInt(6));
            item.put("kind", cursor.getInt(7));
            list.add(item);
        }

        if (cursor != null) {
            cursor.close();
        }

        close();

        return list;
    }

    /**
     * Creates nothing, so a database that SQLiteOpenHelper creates as new is left empty.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Does nothing; with the version fixed at 1 in the constructor, no upgrade path is taken.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
