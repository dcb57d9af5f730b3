/*
 * Keeps the player's save state in a private SQLite database and answers game queries by joining
 * it with a separate master database of items, countries and missions. One shared instance, handed
 * out by getInstance, owns the helper, and its onCreate builds every user table; with the version
 * fixed at 1 and an empty onUpgrade, no migration step runs here. Most lookups attach the master
 * file under the alias sengoku2_db, run a join against it, then detach, so each attach has to be
 * followed by its detach before the next such call. Each public write method wraps its change in
 * its own transaction, and rows come back as raw Maps keyed by column name.
 */
package net.obdefen.myojiSengoku2;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends SQLiteOpenHelper, so the framework opens or creates the user file on the first
 * getReadableDatabase or getWritableDatabase call and runs onCreate only when that file is new.
 */
public class MyojiSengoku2UserData extends SQLiteOpenHelper {
	/**
	 * シングルトンなインスタンスです。
	 */
	private static MyojiSengoku2UserData instance;
	/**
	 * User save file name handed to SQLiteOpenHelper, which resolves it inside the app's database
	 * directory.
	 */
	private static final String MYOJI_SENGOKU2_USER_DB = "myojiSengoku2User.db";
	/**
	 * Master file name; this helper never opens it directly but resolves its path with
	 * Context.getDatabasePath and attaches it, so the file at that path has to contain the joined
	 * tables or the joins fail with a no such table error.
	 */
	private static final String MYOJI_SENGOKU2_DB = "myojiSengoku2.db";
	/**
	 * Read only to resolve the master database path for the attach statements.
	 */
	Context context;
	AssetManager assetManager;


	/**
	 * プライベートコンストラクタ
	 */
	private MyojiSengoku2UserData(Context context,AssetManager assetManager) {
		// The version number 1 is what SQLiteOpenHelper compares against the stored version to
		// decide between onCreate and onUpgrade.
		super(context, MYOJI_SENGOKU2_USER_DB, null, 1);
		this.assetManager = assetManager;
		this.context = context;
	}

	/*
	 * SQLiteOpenHelper#onCreate(SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every statement uses IF NOT EXISTS, so rerunning onCreate on a file that already has
		// some tables does not fail. Most tables have no primary key, so repeated inserts simply
		// add rows; ineHistory, mission and defaults declare one, and the insert-or-add and
		// replace logic further down depends on those keys rejecting duplicates.
		db.execSQL("CREATE TABLE IF NOT EXISTS building (item_id INTEGER, building_kind TEXT, direction INTEGER, position_x INTEGER, position_y INTEGER); ");
		db.execSQL("CREATE TABLE IF NOT EXISTS item (item_id INTEGER, item_count INTEGER, item_fit TEXT); ");
		db.execSQL("CREATE TABLE IF NOT EXISTS used_item (item_id INTEGER, item_from INTEGER); ");
		db.execSQL("CREATE TABLE IF NOT EXISTS resident (myoji TEXT, population INTEGER, comming_kind TEXT, resident_kind TEXT, own_flg TEXT, comming_date INTEGER); ");
		db.execSQL("CREATE TABLE IF NOT EXISTS country (country_id INTEGER, country_name TEXT, kind TEXT,area INTEGER); ");
		db.execSQL("CREATE TABLE IF NOT EXISTS villageHistory (message TEXT, history_kind TEXT, history_time INTEGER); ");
		db.execSQL("CREATE TABLE IF NOT EXISTS ineHistory (ine_kind TEXT PRIMARY KEY, ine_count INTEGER); ");
		db.execSQL("CREATE TABLE IF NOT EXISTS officeRankHistory (office_rank_name TEXT,office_rank INTEGER,office_rank_date INTEGER); ");
		db.execSQL("CREATE TABLE IF NOT EXISTS ineUseHistory (ine_use_kind TEXT,item_name TEXT,item_kind TEXT,item_image TEXT,ine INTEGER,current_ine INTEGER,ine_use_date INTEGER); ");
		db.execSQL("CREATE TABLE IF NOT EXISTS mission (mission_id INTEGER PRIMARY KEY, clear_date INTEGER, progress INTEGER, target INTEGER, kind INTEGER); ");
		db.execSQL("CREATE TABLE IF NOT EXISTS defaults (key_name TEXT PRIMARY KEY, val TEXT); ");

		// ボタンをタップした履歴のテーブル
		StringBuilder sb = new StringBuilder()
				.append("CREATE TABLE IF NOT EXISTS ")
				.append("buttonLinkAccessTemp (")
				.append("_id integer PRIMARY KEY AUTOINCREMENT , ")
				.append("buttonName text , ")
				.append("year integer , ")
				.append("month integer , ")
				.append("day integer ")
				.append("); ");
		// The AUTOINCREMENT _id grows with each insert, which is what lets buttonLinkAccessTemp
		// list the newest taps first by ordering on _id.
		db.execSQL(sb.toString());

	}

	/*
	 * SQLiteOpenHelper#onUpgrade(SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Synchronized so two threads cannot each build a helper; only the arguments of the first call
	 * are kept, and later calls return that instance and ignore the context and asset manager they
	 * pass.
	 */
	public static synchronized MyojiSengoku2UserData getInstance(Context context,AssetManager assetManager) {
		if (instance == null) {
			instance = new MyojiSengoku2UserData(context,assetManager);
		}
		return instance;
	}

	// 建物の配置
	public void insertBuilding(Map building,int direction,int x,int y){
		// Adds one placed building; building_kind and item_id are read from the map by key, so a
		// map lacking either key throws a NullPointerException before anything is written.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues();
		// The id goes in as text via toString; because the column is declared INTEGER, SQLite
		// converts numeric text such as "12" to the integer 12 on storage, so later integer
		// comparisons on item_id still match.
		values.put("item_id", building.get("item_id").toString());
		values.put("direction", direction);
		values.put("building_kind", building.get("building_kind").toString());
		values.put("position_x", x);
		values.put("position_y", y);
		// Nothing prevents two rows at the same position and kind; the position-based update and
		// delete methods below would then act on all such rows at once.
		db.insert("building", null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	// 最大人口
	public int getMaxPopulation(){
		int max_population=0;
		// Attaching the master file lets one query join the user's placed buildings with each
		// item's effect code and percentage.
		SQLiteDatabase db = getReadableDatabase();
		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});
		// Sums the effect percentage of every placed building whose master item has effect code 5.
		// SUM over no rows yields NULL, so COALESCE supplies 10: two such buildings at 20 and 30
		// give 50, none gives 10.
		String query = "SELECT COALESCE(SUM(i.item_effect_percent),10) AS max_population"
				+ " FROM building b"
				+ " INNER JOIN sengoku2_db.item i ON b.item_id=i.item_id"
				+ " AND i.item_effect=?"
				;
		// The effect code is bound as the string "5"; SQLite applies the master column's affinity
		// when comparing, so it matches a stored integer 5 as well.
		Cursor c = db.rawQuery(query, new String[]{Integer.toString(5)});
		// An aggregate with no GROUP BY always returns exactly one row, so this loop runs once.
		while (c.moveToNext()) {
			max_population = c.getInt(0);
		}
        if ( c != null ) {
            c.close();
        }
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");
		// The detach above is needed before the next attaching call, because SQLite refuses a
		// second attach under an alias that is still in use.
		return max_population;
	}
	// 内政最大値
	public int getMaxIne(){
		int max_ine = 0;
		SQLiteDatabase db = getReadableDatabase();
		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});
		// Same pattern as getMaxPopulation with effect code 6, but the fallback is 0, so a village
		// with no matching buildings reports 0.
		String query = "SELECT COALESCE(SUM(i.item_effect_percent),0) AS max_ine"
				+ " FROM building b"
				+ " INNER JOIN sengoku2_db.item i ON b.item_id=i.item_id"
				+ " AND i.item_effect=?"
				;
		Cursor c = db.rawQuery(query, new String[]{Integer.toString(6)});
		while (c.moveToNext()) {
			max_ine = c.getInt(0);
		}
        if ( c != null ) {
            c.close();
        }
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");
		return max_ine;
	}
	//来訪下げ
	public double getDecreaseVisit(){
		double decrease_visit=0;
		SQLiteDatabase db = getReadableDatabase();
		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});

		// Sum of effect percentages for placed buildings of effect code 8, returned as a double so
		// fractional percentages survive; 0 when none are placed.
		String query = "SELECT COALESCE(SUM(i.item_effect_percent),0) AS visit"
				+ " FROM building b"
				+ " INNER JOIN sengoku2_db.item i ON b.item_id=i.item_id"
				+ " AND i.item_effect=? "
				;
		Cursor c = db.rawQuery(query, new String[]{Integer.toString(8)});
		// if is enough here because the aggregate produces a single row.
		if (c.moveToNext()) {
			decrease_visit = c.getDouble(0);
		}
        if ( c != null) {
            c.close();
        }
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");

		return decrease_visit;
	}
	//帝下げ
	public double getDecreaseImperial(){
		double decrease_imperial = 0;
		SQLiteDatabase db = getReadableDatabase();
		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});

		// Same sum-by-effect shape as getDecreaseVisit, using effect code 15.
		String query = "SELECT COALESCE(SUM(i.item_effect_percent),0) AS government"
				+ " FROM building b"
				+ " INNER JOIN sengoku2_db.item i ON b.item_id=i.item_id"
				+ " AND i.item_effect=? "
				;
		Cursor c = db.rawQuery(query, new String[]{Integer.toString(15)});
		if (c.moveToNext()) {
			decrease_imperial = c.getDouble(0);
		}
        if ( c != null) {
            c.close();
        }
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");

		return decrease_imperial;
	}
	//神下げ
	public double getDecreaseGod(){
		double decrease_god = 0;
		SQLiteDatabase db = getReadableDatabase();
		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});

		// item_effect_percent is unqualified but only the master item table has that column, so
		// SQLite resolves it to i without ambiguity.
		String query = "SELECT COALESCE(SUM(item_effect_percent),0) AS god"
				+ " FROM building b"
				+ " INNER JOIN sengoku2_db.item i ON b.item_id=i.item_id"
				+ " AND i.item_effect=? "
				;
		// Effect code 7 selects which placed buildings contribute to the sum.
		Cursor c = db.rawQuery(query, new String[]{Integer.toString(7)});
		if (c.moveToNext()) {
			decrease_god = c.getDouble(0);
		}

        if ( c != null) {
            c.close();
        }
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");

		return decrease_god;
	}
	//闘り下げ
	public double getDecreaseBattle(){
		double decrease_battle = 0;
		SQLiteDatabase db = getReadableDatabase();
		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});

		// Unlike the effect-code sums, this one filters on the placed building's own item_id, so
		// only copies of item 669 count; three of them at 5 percent each give 15.
		String query = "SELECT COALESCE(SUM(item_effect_percent),0) AS god"
				+ " FROM building b"
				+ " INNER JOIN sengoku2_db.item i ON b.item_id=i.item_id"
				+ " AND b.item_id =? "
				;
		String[] query_args = new String[]{Integer.toString(669)};
		Cursor c = null;
		// The query runs inside try so that a failure only prints the stack trace and leaves the
		// result at its starting value of 0; the finally block closes the cursor whether or not
		// the query succeeded.
		try {
			c = db.rawQuery(query, query_args);

			if (c.moveToNext()) {
				decrease_battle = c.getDouble(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if ( c != null) {
				c.close();
			}
		}
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");

		return decrease_battle;
	}
	// 立てている建物を返す
	public List getBuilding(){
		// Returns every placed building joined with its master data, one Map per building row; the
		// list is empty when nothing is placed.
		List buildings = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});
		
		// building_kind and building_size come from the master item while direction and position
		// come from the user row, so a placed building's kind here reflects the master definition.
		String query = "SELECT b.item_id, i.item_name, i.item_kind, i.item_text, i.item_image, i.item_effect, i.item_effect_percent,i.item_rare,i.building_kind,i.building_size, b.direction, b.position_x, b.position_y"
				+ " FROM building b"
				+ " INNER JOIN sengoku2_db.item i ON b.item_id=i.item_id"
		;

		Cursor c = db.rawQuery(query, new String[]{
		});
		while (c.moveToNext()) {
			Map buildingMap = new HashMap();
			buildingMap.put("item_id", c.getInt(0));
			buildingMap.put("item_name", c.getString(1));
			buildingMap.put("item_kind", c.getString(2));
			buildingMap.put("item_text", c.getString(3));
			buildingMap.put("item_image", c.getString(4));
			// item_effect is read as a String even though the lookups above bind it as a number;
			// callers comparing it must use the string form such as "5".
			buildingMap.put("item_effect", c.getString(5));
			buildingMap.put("item_effect_percent", c.getDouble(6));
			buildingMap.put("item_rare", c.getString(7));
			buildingMap.put("building_kind", c.getString(8));
			buildingMap.put("building_size", c.getInt(9));
			buildingMap.put("direction", c.getInt(10));
			buildingMap.put("position_x", c.getInt(11));
			buildingMap.put("position_y", c.getInt(12));
			buildings.add(buildingMap);
		}
        if ( c != null ) {
            c.close();
        }
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");
		
		return buildings;
	}
	// 家を返す
	public List getHouse(){
		// Lists placed buildings with effect code 5, the same set whose percentages
		// getMaxPopulation and getBuildingElection sum.
		List houses = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		String[] query_args = new String[]{"5"};

		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});
		
		// Same column layout as getBuilding minus building_kind and building_size, so callers of
		// this method cannot read those keys.
		String query = "SELECT b.item_id, i.item_name, i.item_kind, i.item_text, i.item_image, i.item_effect, i.item_effect_percent,i.item_rare, b.direction, b.position_x, b.position_y"
				+ " FROM building b"
				+ " INNER JOIN sengoku2_db.item i ON b.item_id=i.item_id"
				+ " AND i.item_effect=?"
				;

		Cursor c = db.rawQuery(query, query_args);
		while (c.moveToNext()) {
			Map houseMap = new HashMap();
			houseMap.put("item_id", c.getInt(0));
			houseMap.put("item_name", c.getString(1));
			houseMap.put("item_kind", c.getString(2));
			houseMap.put("item_text", c.getString(3));
			houseMap.put("item_image", c.getString(4));
			houseMap.put("item_effect", c.getString(5));
			houseMap.put("item_effect_percent", c.getDouble(6));
			houseMap.put("item_rare", c.getString(7));
			houseMap.put("direction", c.getInt(8));
			houseMap.put("position_x", c.getInt(9));
			houseMap.put("position_y", c.getInt(10));
			houses.add(houseMap);
		}
        if ( c != null ) {
            c.close();
        }
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");
		
		return houses;
	}
	// 教会を返す
	public List getChurch(){
		List churches = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		// Filters by the fixed item id 693 rather than by effect, so only placed copies of that
		// one item are returned.
		String[] query_args = new String[]{Integer.toString(693)};

		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});
		
		// Only nine columns are selected, so the maps carry no direction, rarity or size keys.
		String query = "SELECT b.item_id, i.item_name, i.item_kind, i.item_text, i.item_image, i.item_effect, i.item_effect_percent, b.position_x, b.position_y"
				+ " FROM building b"
				+ " INNER JOIN sengoku2_db.item i ON b.item_id=i.item_id"
				+ " AND b.item_id=?"
				;
		Cursor c = db.rawQuery(query, query_args);
		while (c.moveToNext()) {
			Map churchMap = new HashMap();
			churchMap.put("item_id", c.getInt(0));
			churchMap.put("item_name", c.getString(1));
			churchMap.put("item_kind", c.getString(2));
			churchMap.put("item_text", c.getString(3));
			churchMap.put("item_image", c.getString(4));
			churchMap.put("item_effect", c.getString(5));
			churchMap.put("item_effect_percent", c.getDouble(6));
			churchMap.put("position_x", c.getInt(7));
			churchMap.put("position_y", c.getInt(8));
			churches.add(churchMap);
		}
        if ( c != null ) {
            c.close();
        }
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");
		
		return churches;
	}

	// レア建物を返す
	public List getRareBuildings(){
		// Lists placed buildings whose master item is flagged rare with the text '1'.
		List buildings = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		String[] query_args = new String[]{
		};

		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});
		
		// The rare filter sits in the ON clause of an inner join, which for an inner join has the
		// same effect as a WHERE filter.
		String query = "SELECT b.item_id, i.item_name, i.item_kind, i.item_text, i.item_image, i.item_effect, i.item_effect_percent, b.position_x, b.position_y"
				+ " FROM building b"
				+ " INNER JOIN sengoku2_db.item i ON b.item_id=i.item_id"
				+ " AND i.item_rare='1'";

		Cursor c = db.rawQuery(query, query_args);
		while (c.moveToNext()) {
			Map buildingsMap = new HashMap();
			buildingsMap.put("item_id", c.getInt(0));
			buildingsMap.put("item_name", c.getString(1));
			buildingsMap.put("item_kind", c.getString(2));
			buildingsMap.put("item_text", c.getString(3));
			buildingsMap.put("item_image", c.getString(4));
			buildingsMap.put("item_effect", c.getString(5));
			buildingsMap.put("item_effect_percent", c.getDouble(6));
			buildingsMap.put("position_x", c.getInt(7));
			buildingsMap.put("position_y", c.getInt(8));
			buildings.add(buildingsMap);
		}
        if ( c != null ) {
            c.close();
        }
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");
		
		return  buildings;
	}
	/**
	 * Looks up the building at one grid cell; the kind filter applies to the master item's
	 * building_kind, while the position filter applies to the user row.
	 */
	public Map getBuilding(int x,int y,String building_kind){
		Map buildingMap = new HashMap();
		SQLiteDatabase db = getReadableDatabase();

		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});
		
		// Also returns max_direction from the master item, which the other building lists do not
		// carry.
		String query = "SELECT b.item_id, i.item_name, i.item_kind, i.item_text, i.item_image, i.item_effect, i.item_effect_percent,i.building_kind,i.building_size, b.direction, b.position_x, b.position_y,i.max_direction"
				+ " FROM building b"
				+ " INNER JOIN sengoku2_db.item i ON b.item_id=i.item_id"
				+ " AND i.building_kind = ?"
				+ " WHERE b.position_x=? AND b.position_y=? "
				;
		Cursor c = db.rawQuery(query, new String[]{
				building_kind,
				Integer.toString(x),
				Integer.toString(y)
		});
		// If several rows match the same cell and kind, each pass overwrites the keys, so the Map
		// ends up holding the last row; no match leaves it empty.
		while (c.moveToNext()) {
			buildingMap.put("item_id", c.getInt(0));
			buildingMap.put("item_name", c.getString(1));
			buildingMap.put("item_kind", c.getString(2));
			buildingMap.put("item_text", c.getString(3));
			buildingMap.put("item_image", c.getString(4));
			buildingMap.put("item_effect", c.getString(5));
			buildingMap.put("item_effect_percent", c.getDouble(6));
			buildingMap.put("building_kind", c.getString(7));
			buildingMap.put("building_size", c.getInt(8));
			buildingMap.put("direction", c.getInt(9));
			buildingMap.put("position_x", c.getInt(10));
			buildingMap.put("position_y", c.getInt(11));
			buildingMap.put("max_direction", c.getInt(12));
		}
        if ( c != null ) {
            c.close();
        }
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");

		return buildingMap;
	}
	/**
	 * True when at least one placed building row has this item id; no attach is needed because
	 * only the user table is read.
	 */
	public boolean isOwnedBuilding(int item_id) {
		boolean result = false;
		SQLiteDatabase db = getReadableDatabase();

		String query = "SELECT item_id FROM building WHERE item_id=? "
				;
		Cursor c = db.rawQuery(query, new String[]{Integer.toString(item_id)});
		while (c.moveToNext()) {
			result = true;
		}
        if ( c != null ) {
            c.close();
        }
		
		return result;
	}
	// 満足度建物の数を返す
	public int getSatisfactionBuildings(){
		int satisfaction=0;
		SQLiteDatabase db = getReadableDatabase();
		String[] query_args = new String[]{
		};

		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});
		
		// Counts placed building rows, not distinct items, whose master effect code is in the
		// listed set; two copies of one qualifying building add 2.
		String query = "SELECT COUNT(*) AS satisfaction FROM building b"
				+ " INNER JOIN sengoku2_db.item i ON b.item_id=i.item_id"
				+ " AND i.item_effect in"
				+ " ('7','8','9','10','4','12','13','28','26','31','32') ";

		Cursor c = db.rawQuery(query, query_args);
		while (c.moveToNext()) {
			satisfaction = c.getInt(0);
		}
        if ( c != null ) {
            c.close();
        }
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");
		
		return  satisfaction;
	}
	

	// 守備建物反映
	public double getBuildingDefense() {
		// Effect code 4 selects the buildings summed here; the same code is used by
		// getFitEffectDefense for equipped items.
		double effect_percent = 0;
		SQLiteDatabase db = getReadableDatabase();
		String[] query_args = new String[]{
				"4"
		};

		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});
		
		// COALESCE turns the NULL of an empty sum into 0, so a village with no such buildings gets
		// 0.0.
		String query = "SELECT COALESCE(SUM(i.item_effect_percent),0) AS fit_effect"
				+ " FROM building b"
				+ " INNER JOIN sengoku2_db.item i ON b.item_id=i.item_id"
				+ " AND i.item_effect=? "
				;
		Cursor c = db.rawQuery(query, query_args);
		while (c.moveToNext()) {
			effect_percent = c.getDouble(0);
		}
        if ( c != null ) {
            c.close();
        }
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");
		
		return effect_percent;
	}

	// 攻撃建物反映
	public double getBuildingOffense() {
		double effect_percent = 0;
		SQLiteDatabase db = getReadableDatabase();
		// Effect code 3 selects the buildings summed here, matching the code getFitEffectOffense
		// uses for equipped items.
		String[] query_args = new String[]{
				"3"
		};

		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});
		
		String query = "SELECT COALESCE(SUM(i.item_effect_percent),0) AS fit_effect"
				+ " FROM building b"
				+ " INNER JOIN sengoku2_db.item i ON b.item_id=i.item_id"
				+ " AND i.item_effect=? "
				;
		Cursor c = db.rawQuery(query, query_args);
		while (c.moveToNext()) {
			effect_percent = c.getDouble(0);
		}
        if ( c != null ) {
            c.close();
        }
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");
		
		return effect_percent;
	}

	// 選挙建物反映
	public double getBuildingElection() {
		double effect_percent = 0;
		SQLiteDatabase db = getReadableDatabase();
		// Effect code 5, the same set getMaxPopulation and getHouse use; the fallback here is 0
		// rather than 10.
		String[] query_args = new String[]{
				"5"
		};

		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});
		
		String query = "SELECT COALESCE(SUM(i.item_effect_percent),0) AS fit_effect"
				+ " FROM building b"
				+ " INNER JOIN sengoku2_db.item i ON b.item_id=i.item_id"
				+ " AND i.item_effect=? "
				;
		Cursor c = db.rawQuery(query, query_args);
		while (c.moveToNext()) {
			effect_percent = c.getDouble(0);
		}
        if ( c != null ) {
            c.close();
        }
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");
		
		return effect_percent;
	}
	// 立てている建物数を返す
	public int getBuildingCount(int item_id){
		// Counts placed rows for one item id from the user table alone; an item never placed gives
		// 0 since COUNT always returns one row.
		int buildings=0;
		SQLiteDatabase db = getReadableDatabase();
		String[] query_args = new String[]{
				Integer.toString(item_id)
		};
		
		String query = "SELECT COUNT(*) AS buildings"
				+ " FROM building"
				+ " WHERE item_id=? "
				;
		Cursor c = db.rawQuery(query, query_args);
		while (c.moveToNext()) {
			buildings = c.getInt(0);
		}
        if ( c != null ) {
            c.close();
        }

		return buildings;
	}
	/**
	 * Removes every building row at the given cell whose own building_kind matches; the integer
	 * coordinates are written into the clause and only the kind is bound.
	 */
	public void deleteBuilding(int x,int y,String building_kind){
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		// This filter uses the user row's building_kind, whereas getBuilding(x,y,kind) matches the
		// master item's building_kind, so both values have to agree for lookup and delete to hit
		// the same row.
		db.delete("building", "position_x="+x+" AND position_y="+y+" AND building_kind=?", new String[]{building_kind});
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	/**
	 * Passes no filter and no arguments, so every placed building is removed in one transaction
	 * while the item inventory stays as it is.
	 */
	public void deleteAllBuilding(){
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		db.delete("building","", null);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	/**
	 * Rewrites direction for every row at the cell with that kind; no range check is made against
	 * max_direction, so callers have to keep the value within it.
	 */
	public void turnBuilding(int x,int y,String building_kind,int direction){
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues();
		values.put("direction", direction);
		db.update("building", values, "position_x="+x+" AND position_y="+y+" AND building_kind=?", new String[]{building_kind});
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	/**
	 * Moves every row at the source cell with that kind; nothing checks whether the target cell is
	 * occupied, so two rows can end up sharing a cell.
	 */
	public void updateBuildingPosition(int from_x,int from_y,String building_kind,int to_x,int to_y){
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues();
		values.put("position_x", to_x);
		values.put("position_y", to_y);
		db.update("building", values, "position_x="+from_x+" AND position_y="+from_y+" AND building_kind=?", new String[]{building_kind});
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	// アイテムを追加する
	public void insertItem(Map item){
		SQLiteDatabase db = getWritableDatabase();
		// 個数取得
		String query;
		// Reads the current count first, outside any transaction, to choose between bumping an
		// existing row and creating a new one.
		query = "SELECT item_count"
		+ " FROM item"
		+ " WHERE item_id = ? ";
		Cursor c = db.rawQuery(query, new String[]{
				item.get("item_id").toString()
		});
		// An existing row is raised by one: a stored count of 3 becomes 4.
		if (c.moveToNext()) {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			int item_count = c.getInt(0) + 1;
			values.put("item_count", item_count);
			// The id is concatenated into the where clause as text; this only matches when
			// toString yields the bare number.
			db.update("item", values,"item_id="+item.get("item_id").toString(), null);
			db.setTransactionSuccessful();
			db.endTransaction();
		} else {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("item_id", item.get("item_id").toString());
			values.put("item_count", 1);
			// New rows start unequipped, the "0" flag that getFitItems and the fit-effect sums
			// exclude since they look for "1".
			values.put("item_fit", "0"); // 0は装備なし
			db.insert("item", null, values);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
        if ( c != null ) {
            c.close();
        }
	}
	// アイテムを指定個数追加する
	public void insertItem(Map item,int product_count){
		// Same insert-or-add logic as insertItem, but adding product_count instead of 1.
		SQLiteDatabase db = getWritableDatabase();
		// 個数取得
		String query;
		query = "SELECT item_count"
		+ " FROM item"
		+ " WHERE item_id = ? ";
		Cursor c = db.rawQuery(query, new String[]{
				item.get("item_id").toString()
		});
		if (c.moveToNext()) {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			// A stored count of 3 with product_count 5 becomes 8; a zero or negative product_count
			// is added as is.
			int item_count = c.getInt(0) + product_count;
			values.put("item_count", item_count);
			db.update("item", values,"item_id="+item.get("item_id").toString(), null);
			db.setTransactionSuccessful();
			db.endTransaction();
		} else {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("item_id", item.get("item_id").toString());
			// A first-time item starts at product_count, so inserting with 0 creates a row holding
			// 0.
			values.put("item_count", product_count);
			values.put("item_fit", "0"); // 0は装備なし
			db.insert("item", null, values);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
        if ( c != null ) {
            c.close();
        }
	}
	// アイテムをつかう
	public void useItem(Map item){
		SQLiteDatabase db = getWritableDatabase();
		// 個数取得
		String query;
		query = "SELECT item_count"
		+ " FROM item"
		+ " WHERE item_id = ? ";
		Cursor c = db.rawQuery(query, new String[]{
				item.get("item_id").toString()
		});
		// When the item is not held at all, nothing is written.
		if (c.moveToNext()) {
			int item_count = c.getInt(0);
			// More than one left: the count drops by one, so 2 becomes 1.
			if(item_count > 1){
				db.beginTransaction();
				ContentValues values = new ContentValues();
				item_count = item_count - 1;
				values.put("item_count", item_count);
				db.update("item", values,"item_id="+item.get("item_id").toString(), null);
				db.setTransactionSuccessful();
				db.endTransaction();
			} else {
				db.beginTransaction();
				db.delete("item", "item_id="+item.get("item_id").toString(), null);
				db.setTransactionSuccessful();
				db.endTransaction();
			}
		}
        if ( c != null ) {
            c.close();
        }
	}

	// アイテム一覧を返す
	public List getItems(String sort,boolean is_rare) {
		// Returns held items joined with master data; the optional rarity filter and sort key are
		// appended to the SQL text.
		List items = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});

		// The query ends inside the ON clause, which is why the rare filter below can be appended
		// with a plain AND.
		String query = "SELECT i.item_id,mi.item_name,i.item_count,mi.item_kind,mi.item_text,mi.item_image,mi.item_effect,mi.item_effect_time,mi.item_effect_percent,mi.item_rare,i.item_fit"
				+ " FROM item i"
				+ " INNER JOIN sengoku2_db.item mi ON mi.item_id=i.item_id "
				;
		String[] query_args = new String[]{};

		if(is_rare){
			query = query
			+ " AND mi.item_rare='1'";
		}
		
		// sort "1" orders by master price, "2" by kind and then id; any other value adds no ORDER
		// BY, leaving the row order up to SQLite.
		if(sort.equals("1")){
			query = query
			+ " order by mi.item_price";
		} else 	if(sort.equals("2")){
			query = query
			+ " order by mi.item_kind,i.item_id";
		}
		Cursor c = db.rawQuery(query, query_args);
		while (c.moveToNext()) {
			Map item = new HashMap();
			item.put("item_id", c.getInt(0));
			item.put("item_name", c.getString(1));
			item.put("item_count", c.getInt(2));
			item.put("item_kind", c.getString(3));
			item.put("item_text", c.getString(4));
			item.put("item_image", c.getString(5));
			item.put("item_effect", c.getString(6));
			item.put("item_effect_time", c.getInt(7));
			item.put("item_effect_percent", c.getDouble(8));
			item.put("item_rare", c.getString(9));
			item.put("item_fit", c.getString(10));
			items.add(item);
		}
        if ( c != null ) {
            c.close();
        }
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");
		
		return items;
	}
	// アイテム一覧を返す
	public List getItems(String item_kind,String sort,boolean is_rare) {
		List items = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});

		// item_kind is unqualified but only the master table has that column, so it resolves to
		// mi.item_kind and the bound argument filters by master kind.
		String query = "SELECT i.item_id,mi.item_name,i.item_count,mi.item_kind,mi.item_text,mi.item_image,mi.item_effect,mi.item_effect_time,mi.item_effect_percent,mi.item_rare,i.item_fit"
				+ " FROM item i"
				+ " INNER JOIN sengoku2_db.item mi ON mi.item_id=i.item_id and item_kind=? "
				;
		String[] query_args = new String[]{
				item_kind
		};

		if(is_rare){
			query = query
			+ " AND mi.item_rare='1'";
		}
		
		if(sort.equals("1")){
			query = query
			+ " order by mi.item_price";
		} else 	if(sort.equals("2")){
			query = query
			+ " order by mi.item_kind,i.item_id";
		}
		Cursor c = db.rawQuery(query, query_args);
		while (c.moveToNext()) {
			Map item = new HashMap();
			item.put("item_id", c.getInt(0));
			item.put("item_name", c.getString(1));
			item.put("item_count", c.getInt(2));
			item.put("item_kind", c.getString(3));
			item.put("item_text", c.getString(4));
			item.put("item_image", c.getString(5));
			item.put("item_effect", c.getString(6));
			item.put("item_effect_time", c.getInt(7));
			item.put("item_effect_percent", c.getDouble(8));
			item.put("item_rare", c.getString(9));
			item.put("item_fit", c.getString(10));
			items.add(item);
		}
        if ( c != null ) {
            c.close();
        }
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");
		
		return items;
	}
	// 対戦アイテムリストを取得する
	public List getBattleItems(String sort,boolean is_rare) {
		List items = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});

		// Restricts to master kinds 2 and 3, the same pair getFitItems uses, here written as
		// numbers rather than quoted strings.
		String query = "SELECT i.item_id,mi.item_name,i.item_count,mi.item_kind,mi.item_text,mi.item_image,mi.item_effect,mi.item_effect_time,mi.item_effect_percent,mi.item_rare,i.item_fit"
				+ " FROM item i"
				+ " INNER JOIN sengoku2_db.item mi ON mi.item_id=i.item_id and item_kind in (2,3) "
				;

		String[] query_args = new String[]{
		};

		if(is_rare){
			query = query
			+ " AND mi.item_rare='1'";
		}

		if(sort.equals("1")){
			query = query
			+ " order by mi.item_price";
		} else 	if(sort.equals("2")){
			query = query
			+ " order by mi.item_kind,i.item_id";
		}
		Cursor c = db.rawQuery(query, query_args);
		while (c.moveToNext()) {
			Map item = new HashMap();
			item.put("item_id", c.getInt(0));
			item.put("item_name", c.getString(1));
			item.put("item_count", c.getInt(2));
			item.put("item_kind", c.getString(3));
			item.put("item_text", c.getString(4));
			item.put("item_image", c.getString(5));
			item.put("item_effect", c.getString(6));
			item.put("item_effect_time", c.getInt(7));
			item.put("item_effect_percent", c.getDouble(8));
			item.put("item_rare", c.getString(9));
			item.put("item_fit", c.getString(10));
			items.add(item);
		}
        if ( c != null ) {
            c.close();
        }
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");
		
		return items;
	}
	// 装着アイテムを返す
	public List getFitItems() {
		List items = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});
		
		// Only held items with the equip flag "1" and master kind 2 or 3, strongest effect
		// percentage first.
		String query = "SELECT i.item_id,mi.item_name,i.item_count,mi.item_kind,mi.item_text,mi.item_image,mi.item_effect,mi.item_effect_time,mi.item_effect_percent,mi.item_rare,i.item_fit"
				+ " FROM item i"
				+ " INNER JOIN sengoku2_db.item mi ON mi.item_id=i.item_id AND mi.item_kind IN ('2','3') where i.item_fit = ? order by mi.item_effect_percent DESC "
				;
		Cursor c = db.rawQuery(query, new String[]{
			"1"
		});
		while (c.moveToNext()) {
			Map item = new HashMap();
			item.put("item_id", c.getInt(0));
			item.put("item_name", c.getString(1));
			item.put("item_count", c.getInt(2));
			item.put("item_kind", c.getString(3));
			item.put("item_text", c.getString(4));
			item.put("item_image", c.getString(5));
			item.put("item_effect", c.getString(6));
			item.put("item_effect_time", c.getInt(7));
			item.put("item_effect_percent", c.getDouble(8));
			item.put("item_rare", c.getString(9));
			item.put("item_fit", c.getString(10));
			items.add(item);
		}
        if ( c != null ) {
            c.close();
        }
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");
		
		return items;
	}

	// アイテムの個数を減らす
	public void changeItem(int position,int item_count) {
		// 個数取得
		String query;
		// Subtracts item_count from the held amount of the item whose id is passed as position.
		SQLiteDatabase db = getWritableDatabase();
		query = "SELECT item_count"
		+ " FROM item"
		+ " WHERE item_id = ? ";
		Cursor c = db.rawQuery(query, new String[]{
				Integer.toString(position)
		});
		if (c.moveToNext()) {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			// Unlike useItem, the row is kept even when the result reaches 0 or goes below, e.g. 3
			// minus 5 stores -2.
			int change_item_count = c.getInt(0) - item_count;
			values.put("item_count", change_item_count);
			db.update("item", values,"item_id="+position, null);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
        if ( c != null ) {
            c.close();
        }
	}
	/**
	 * Sets the equip flag on the item row; only the value "1" is counted by getFitItems and the
	 * fit-effect sums.
	 */
	public void fitItem(int item_id,String fit_flg) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues();
		values.put("item_fit", fit_flg);
		db.update("item", values, "item_id="+item_id, null);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	// 装備攻撃効果
	public double getFitEffectOffense() {
		double effect_percent = 0;
		SQLiteDatabase db = getReadableDatabase();
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});
		String[] query_args = new String[]{
				Integer.toString(3)
		};
		
		// Multiplies each equipped item's master percentage by how many the player holds: one item
		// at 5 percent held twice plus one at 3 percent held once gives 13. Items not equipped, or
		// with another effect code, add nothing.
		String query = "SELECT COALESCE(SUM(mi.item_effect_percent*i.item_count),0) AS fit_effect"
				+ " FROM item i"
				+ " INNER JOIN sengoku2_db.item mi ON mi.item_id=i.item_id"
				+ " AND mi.item_effect=? WHERE i.item_fit='1' "
				;
		Cursor c = db.rawQuery(query, query_args);
		while (c.moveToNext()) {
			effect_percent = c.getDouble(0);
		}
        if ( c != null ) {
            c.close();
        }
		db.execSQL("detach database sengoku2_db");
		
		return effect_percent;
	}
	// 装備守備効果
	public double getFitEffectDefense() {
		double effect_percent = 0;
		SQLiteDatabase db = getReadableDatabase();
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});
		String[] query_args = new String[]{
				Integer.toString(4)
		};
		
		// Same count-weighted sum as getFitEffectOffense with effect code 4, matching the code
		// getBuildingDefense sums for buildings.
		String query = "SELECT COALESCE(SUM(mi.item_effect_percent*i.item_count),0) AS fit_effect"
				+ " FROM item i"
				+ " INNER JOIN sengoku2_db.item mi ON mi.item_id=i.item_id"
				+ " AND mi.item_effect=? WHERE i.item_fit='1' "
				;
		Cursor c = db.rawQuery(query, query_args);
		while (c.moveToNext()) {
			effect_percent = c.getDouble(0);
		}
        if ( c != null ) {
            c.close();
        }
		db.execSQL("detach database sengoku2_db");
		
		return effect_percent;
	}
	

	// アイテムの種類ごとに返す
	public List getItemsByKind(String item_kind){
		List items = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});
		String[] query_args = new String[]{
				item_kind
		};
		
		// Held items filtered only by master kind, with no rarity filter and no ORDER BY.
		String query = "SELECT i.item_id,mi.item_name,i.item_count,mi.item_kind,mi.item_text,mi.item_image,mi.item_effect,mi.item_effect_time,mi.item_effect_percent,mi.item_rare,i.item_fit"
				+ " FROM item i"
				+ " INNER JOIN sengoku2_db.item mi ON mi.item_id=i.item_id"
				+ " AND mi.item_kind=?"
				;

		Cursor c = db.rawQuery(query, query_args);
		while (c.moveToNext()) {
			Map item = new HashMap();
			item.put("item_id", c.getInt(0));
			item.put("item_name", c.getString(1));
			item.put("item_count", c.getInt(2));
			item.put("item_kind", c.getString(3));
			item.put("item_text", c.getString(4));
			item.put("item_image", c.getString(5));
			item.put("item_effect", c.getString(6));
			item.put("item_effect_time", c.getInt(7));
			item.put("item_effect_percent", c.getDouble(8));
			item.put("item_rare", c.getString(9));
			item.put("item_fit", c.getString(10));
			items.add(item);
		}
        if ( c != null ) {
            c.close();
        }
		db.execSQL("detach database sengoku2_db");
		
		return items;
	}

	// レアアイテム一覧を返す
	public List getRareItems(){
		List items = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
                // myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});
		String[] query_args = new String[]{};
		
		// Held items whose master rarity flag is '1', with no kind filter or sort.
		String query = "SELECT i.item_id,mi.item_name,i.item_count,mi.item_kind,mi.item_text,mi.item_image,mi.item_effect,mi.item_effect_time,mi.item_effect_percent,mi.item_rare,i.item_fit"
				+ " FROM item i"
				+ " INNER JOIN sengoku2_db.item mi ON mi.item_id=i.item_id"
				+ " AND mi.item_rare='1'"
				;

		Cursor c = db.rawQuery(query, query_args);
		while (c.moveToNext()) {
			Map item = new HashMap();
			item.put("item_id", c.getInt(0));
			item.put("item_name", c.getString(1));
			item.put("item_count", c.getInt(2));
			item.put("item_kind", c.getString(3));
			item.put("item_text", c.getString(4));
			item.put("item_image", c.getString(5));
			item.put("item_effect", c.getString(6));
			item.put("item_effect_time", c.getInt(7));
			item.put("item_effect_percent", c.getDouble(8));
			item.put("item_rare", c.getString(9));
			item.put("item_fit", c.getString(10));
			items.add(item);
		}
        if ( c != null ) {
            c.close();
        }
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");

		
		return items;
	}
	
	// ユーザーがアイテムを持っているかどうか返す
	public boolean isOwnedItem(int item_id) {
		boolean result = false;
		SQLiteDatabase db = getReadableDatabase();

		// True as soon as a row exists for the id, even one whose count has been driven to 0 by
		// changeItem.
		String query = "SELECT item_id FROM item WHERE item_id=? "
				;
		Cursor c = db.rawQuery(query, new String[]{Integer.toString(item_id)});
		while (c.moveToNext()) {
			result = true;
		}
        if ( c != null ) {
            c.close();
        }
		
		return result;
	}
	
	// 持っているアイテムの数を返す
	public int getItemCount(int item_id) {
		// Returns the stored count, or 0 when the item has no row.
		int result = 0;
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT item_count FROM item WHERE item_id=? "
				;
		Cursor c = db.rawQuery(query, new String[]{Integer.toString(item_id)});
		while (c.moveToNext()) {
			result = c.getInt(0);
		}
        if ( c != null ) {
            c.close();
        }
		
		return result;
	}
	// アイテム削除
	public void deleteItem(int item_id){
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		String query;
		// The int id is concatenated directly into the statement; all rows with that id go in one
		// transaction.
		query = "DELETE FROM item WHERE item_id= " + item_id;
		db.execSQL(query);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/*
	 * 使用アイテム関連
	 */
	// 使用アイテム追加
	public void insertUsedItem(Map item) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues();
		// parseInt throws NumberFormatException when the map value is not a plain integer, before
		// any row is written.
		int item_id = Integer.parseInt(item.get("item_id").toString());
		values.put("item_id", item_id);
		// item_from records the use time in epoch milliseconds; the active-item queries below add
		// the effect duration to this value.
		values.put("item_from", System.currentTimeMillis());
		db.insert("used_item", null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	// 使用済みアイテムを返す
	public List getUsedItems() {
		List used_items = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});
		
		// An item is active while item_from plus item_effect_time seconds lies in the future: used
		// at T ms with a 3600 second effect, it stays listed until T plus 3,600,000 ms.
		// strftime('%s','now') gives epoch seconds, hence the *1000 to compare in milliseconds.
		String query = "SELECT ui.item_id,i.item_name,i.item_kind,i.item_text,i.item_image,i.item_effect,i.item_effect_time,i.item_effect_percent,ui.item_from"
				+ " FROM used_item ui"
				+ " INNER JOIN sengoku2_db.item i ON ui.item_id=i.item_id"
				+ " AND ui.item_from + i.item_effect_time*1000 > strftime('%s', 'now')*1000"
				;
		String[] query_args = new String[]{};
		
		Cursor c = db.rawQuery(query, query_args);
		while (c.moveToNext()) {
			Map item = new HashMap();
			item.put("item_id", c.getInt(0));
			item.put("item_name", c.getString(1));
			item.put("item_kind", c.getString(2));
			item.put("item_text", c.getString(3));
			item.put("item_image", c.getString(4));
			item.put("item_effect", c.getString(5));
			item.put("item_effect_time", c.getInt(6));
			item.put("item_effect_percent", c.getDouble(7));
			// item_from is read as a double here, while getIncreaseItems reads it as a long, so
			// callers of the two methods get different boxed types under the same key.
			item.put("item_from", c.getDouble(8));
			used_items.add(item);
		}
        if ( c != null ) {
            c.close();
        }
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");
		
		return used_items;
	}
	// 内政アイテムを返す
	public List getIncreaseItems() {
		List items = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});
		
		// Active used items restricted to effect codes 1, 2 and 30, with the same time window as
		// getUsedItems.
		String query = "SELECT ui.item_id,i.item_name,i.item_kind,i.item_text,i.item_image,i.item_effect,i.item_effect_time,i.item_effect_percent,ui.item_from"
				+ " FROM used_item ui"
				+ " INNER JOIN sengoku2_db.item i ON ui.item_id=i.item_id"
				+ " AND ui.item_from + i.item_effect_time*1000 > strftime('%s', 'now')*1000"
				+ " AND i.item_effect in (?,?,?) "
				;
		Cursor c = db.rawQuery(query, new String[]{
				"1",
				"2",
				"30"
				});
		while (c.moveToNext()) {
			Map item = new HashMap();
			item.put("item_id", c.getInt(0));
			item.put("item_name", c.getString(1));
			item.put("item_kind", c.getString(2));
			item.put("item_text", c.getString(3));
			item.put("item_image", c.getString(4));
			item.put("item_effect", c.getString(5));
			item.put("item_effect_time", c.getInt(6));
			item.put("item_effect_percent", c.getDouble(7));
			// Read as a long, so callers cast this value to Long rather than Double.
			item.put("item_from", c.getLong(8));
			items.add(item);
		}
        if ( c != null ) {
            c.close();
        }
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");
		
		return items;
	}
	/**
	 * Same as getIncreaseItems but also admits effect code 3, and returns item_from as a double.
	 */
	public List getIncreaseItemsForDialog() {
		List items = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});
		
		String query = "SELECT ui.item_id,i.item_name,i.item_kind,i.item_text,i.item_image,i.item_effect,i.item_effect_time,i.item_effect_percent,ui.item_from"
				+ " FROM used_item ui"
				+ " INNER JOIN sengoku2_db.item i ON ui.item_id=i.item_id"
				+ " AND ui.item_from + i.item_effect_time*1000 > strftime('%s', 'now')*1000"
				+ " AND i.item_effect IN (?,?,?,?) "
				;
		Cursor c = db.rawQuery(query, new String[]{
				"1",
				"2",
				"3",
				"30"
		});
		while (c.moveToNext()) {
			Map item = new HashMap();
			item.put("item_id", c.getInt(0));
			item.put("item_name", c.getString(1));
			item.put("item_kind", c.getString(2));
			item.put("item_text", c.getString(3));
			item.put("item_image", c.getString(4));
			item.put("item_effect", c.getString(5));
			item.put("item_effect_time", c.getInt(6));
			item.put("item_effect_percent", c.getDouble(7));
			item.put("item_from", c.getDouble(8));
			items.add(item);
		}
        if ( c != null ) {
            c.close();
        }
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");
		
		return items;
	}
	// 再収穫を返す
	public List getSecondHarvest() {
		List items = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});
		
		// Active used items with effect code 24 only.
		String query = "SELECT ui.item_id,i.item_name,i.item_kind,i.item_text,i.item_image,i.item_effect,i.item_effect_time,i.item_effect_percent,ui.item_from"
				+ " FROM used_item ui"
				+ " INNER JOIN sengoku2_db.item i ON ui.item_id=i.item_id"
				+ " AND ui.item_from + i.item_effect_time*1000 > strftime('%s', 'now')*1000"
				+ " AND i.item_effect=? "
				;
		Cursor c = db.rawQuery(query, new String[]{"24"});
		while (c.moveToNext()) {
			Map item = new HashMap();
			item.put("item_id", c.getInt(0));
			item.put("item_name", c.getString(1));
			item.put("item_kind", c.getString(2));
			item.put("item_text", c.getString(3));
			item.put("item_image", c.getString(4));
			item.put("item_effect", c.getString(5));
			item.put("item_effect_time", c.getInt(6));
			item.put("item_effect_percent", c.getDouble(7));
			item.put("item_from", c.getDouble(8));
			items.add(item);
		}
        if ( c != null ) {
            c.close();
        }
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");
		
		return items;
	}
	// 満足度アイテムの効果を返す
	public int getSatisfactionItem(){
		int satisfaction=0;
		SQLiteDatabase db = getReadableDatabase();
		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});

		// Sums percentages over every used_item row of effect 26 or 27 with no time window, so
		// expired uses still count. Without COALESCE, SUM yields NULL when nothing matches.
		String query = "SELECT SUM(i.item_effect_percent) AS satisfaction FROM used_item ui"
				+ " INNER JOIN sengoku2_db.item i ON ui.item_id=i.item_id"
				+ " AND i.item_effect in ('26','27') ";

		Cursor c = db.rawQuery(query, new String[]{});
		while (c.moveToNext()) {
			satisfaction = c.getInt(0);
		}
        if ( c != null ) {
            c.close();
        }
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");

		return satisfaction;
	}

	
	/*
	 * 人口
	 */
	// 人口追加
	public void insertResident(String myoji, int population, String comming_kind, String resident_kind, String own_flg) {
		SQLiteDatabase db = getWritableDatabase();
		String query;
		// Looks up any earlier arrival rows for this surname so the new row can inherit their
		// settings.
		query = "SELECT myoji, population, comming_kind, resident_kind, own_flg, comming_date"
			+ " FROM resident"
			+ " WHERE myoji = ? ";
		Cursor c = db.rawQuery(query, new String[]{myoji});
		// When the surname already exists, the stored resident_kind and own_flg of the first row
		// found replace the arguments. This keeps every row of one surname in a single group for
		// the GROUP BY myoji, resident_kind, own_flg queries, so population sums are not split.
		if (c.moveToNext()) {
			String r_k = c.getString(3);
			if(!r_k.equals(resident_kind)){
				resident_kind = c.getString(3);
			}
			String o_f = c.getString(4);
			if(!o_f.equals(own_flg)){
				own_flg = c.getString(4);
			}
		}
        if ( c != null ) {
            c.close();
        }
		// A new row is inserted for each arrival rather than updating a total, so the table keeps
		// each arrival's population and timestamp and the population readers have to sum it.
		db.beginTransaction();
		ContentValues values = new ContentValues();
		values.put("myoji", myoji);
		values.put("population", population);
		values.put("comming_kind", comming_kind);
		values.put("resident_kind", resident_kind);
		values.put("own_flg", own_flg);
		values.put("comming_date", System.currentTimeMillis());
		db.insert("resident", null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	// 人口を返す
	public int getPopulation() {
		int population = 0;
		SQLiteDatabase db = getReadableDatabase();
		// Total across all arrival rows with a surname; SUM gives NULL rather than 0 when the
		// table is empty.
		String query = "SELECT SUM(population) AS population"
				+ " FROM resident"
				+ " WHERE myoji IS NOT NULL"
				;
		Cursor c = db.rawQuery(query, new String[]{});
		while (c.moveToNext()) {
			population = c.getInt(0);
		}
        if ( c != null ) {
            c.close();
        }
		return population;
	}public List getResident() {
		List residents = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		// Sums each surname's arrival rows into one entry, listing own_flg in descending text
		// order first and then larger populations first.
		String query = "SELECT myoji, SUM(population) as population, resident_kind, own_flg"
				+ " FROM resident"
				+ " WHERE myoji IS NOT NULL"
				+" GROUP BY myoji, resident_kind, own_flg"
				+" ORDER BY own_flg DESC, population DESC "
				;

		Cursor c = db.rawQuery(query, new String[]{});
		while (c.moveToNext()) {
			Map resident = new HashMap();
			resident.put("myoji", c.getString(0));
			resident.put("population", c.getInt(1));
			resident.put("resident_kind", c.getString(2));
			resident.put("own_flg", c.getString(3));
			residents.add(resident);
		}
        if ( c != null ) {
            c.close();
        }

		return residents;
	}// 人口を返す
	/**
	 * Like getResident but without the own_flg ordering, and with a per-row population filter.
	 */
	public List getResident2() {
		List residents = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		// The population >= 2 test applies to each arrival row before grouping: rows of 1, 1 and 3
		// for one surname sum to 3, not 5, and a surname with only single arrivals disappears.
		String query = "SELECT myoji, SUM(population) as population, resident_kind, own_flg"
				+ " FROM resident where population >= 2 "
				+ " AND myoji IS NOT NULL"
				+ " GROUP BY myoji, resident_kind, own_flg"
				+ " ORDER BY population DESC "
				;

		Cursor c = db.rawQuery(query, new String[]{});
		while (c.moveToNext()) {
			Map resident = new HashMap();
			resident.put("myoji", c.getString(0));
			resident.put("population", c.getInt(1));
			resident.put("resident_kind", c.getString(2));
			resident.put("own_flg", c.getString(3));
			residents.add(resident);
		}
        if ( c != null ) {
            c.close();
        }

		return residents;
	}
	// 一揆が起きそうな人口をランダムで返す
	public String getRevolutionResident() {
		// Stays empty when no group qualifies, so callers get an empty string rather than null.
		String myoji = "";
		// Totals each surname group first, then keeps groups whose resident_kind is not 0 and
		// whose total exceeds 5, and picks one at random; a group totalling exactly 5 is excluded.
		String query = "SELECT myoji, population, resident_kind, own_flg FROM (SELECT myoji, SUM(population) as population, resident_kind, own_flg FROM resident GROUP BY myoji, resident_kind, own_flg)"
			+ " WHERE resident_kind<>0"
			+ " AND population>5"
			+ " AND myoji IS NOT NULL"
			+ " ORDER BY RANDOM() LIMIT 1"
		;
		SQLiteDatabase db = getReadableDatabase();

		Cursor c = db.rawQuery(query, new String[]{});
		if(c.moveToNext()){
			myoji = c.getString(0);
		}
        if ( c != null ) {
            c.close();
        }
		return myoji;
	}
	// 村を出る人口をランダムで返す
	public Map getAwayResident() {
		Map resident = new HashMap();
		// Picks one random surname group whose own_flg is not "1"; the Map is left empty when
		// every group has that flag.
		String query = "SELECT myoji, SUM(population) as population, resident_kind, own_flg FROM resident"
			+ " WHERE own_flg<>?"
			+ " AND myoji IS NOT NULL"
			+ " GROUP BY myoji, resident_kind, own_flg"
			+ " ORDER BY RANDOM() LIMIT 1"
		;
		SQLiteDatabase db = getReadableDatabase();

		Cursor c = db.rawQuery(query, new String[]{"1"});
		while(c.moveToNext()){
			resident.put("myoji", c.getString(0));
			resident.put("population", c.getInt(1));
			resident.put("resident_kind", c.getString(2));
			resident.put("own_flg", c.getString(3));
		}
        if ( c != null ) {
            c.close();
        }
		return resident;
	}
	// 苗字ごとの人口を返す
	public int getMyojiPopulation(String myoji) {
		int population = 0;
		SQLiteDatabase db = getReadableDatabase();
		// With WHERE on one surname the GROUP BY yields at most one row; an unknown surname leaves
		// the result at 0.
		String query = "SELECT SUM(population) as population"
			+ " FROM resident"
			+ " WHERE myoji=?"
			+ " GROUP BY myoji";
			;
		Cursor c = db.rawQuery(query, new String[]{myoji});
		while (c.moveToNext()) {
			population = c.getInt(0);
		}
        if ( c != null ) {
            c.close();
        }

		return population;
	}
	
	// 人口を削除する
	public void deleteAllRegident(){
		// Removes every arrival row in one transaction, so getPopulation falls back to its empty
		// result afterwards.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		db.execSQL("DELETE FROM resident");
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	// 苗字削除
	public void deleteMyoji(String myoji){
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		// Deletes all arrival rows of the surname; the value is bound, not concatenated.
		db.execSQL("DELETE FROM resident WHERE myoji= ?", new Object[]{myoji});
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	// 苗字ごとの人口を取得する
	public List getResident(String myoji) {
		List populations = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		// Returns each arrival row of one surname, oldest first, with comming_date read as a
		// double.
		String query = "SELECT myoji, population, comming_kind, resident_kind, own_flg, comming_date"
			+ " FROM resident"
			+ " WHERE myoji = ? "
			+ " ORDER BY comming_date "
			;
		Cursor c = db.rawQuery(query, new String[]{myoji});
		while (c.moveToNext()) {
			Map resident = new HashMap();
			resident.put("myoji", c.getString(0));
			resident.put("population", c.getInt(1));
			resident.put("comming_kind", c.getString(2));
			resident.put("resident_kind", c.getString(3));
			resident.put("own_flg", c.getString(4));
			resident.put("comming_date", c.getDouble(5));
			populations.add(resident);
		}
        if ( c != null ) {
            c.close();
        }
		
		return populations;
	}
	// 国
	public Map getCountry(int country_id) {
		Map country = new HashMap();
		SQLiteDatabase db = getReadableDatabase();

		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});
		
		// Only the relationship kind comes from the user row; name, area and head come from the
		// master country, so the stored country_name and area are not read here.
		String query = "SELECT c.country_id,cm.country_name,c.kind,cm.area,cm.head_name"
			+ " FROM country c"
			+ " INNER JOIN sengoku2_db.country cm ON c.country_id=cm.country_id"
			+ " WHERE c.country_id=?"
			;
		Cursor c = db.rawQuery(query, new String[]{Integer.toString(country_id)});
		// An id the player has no relationship with yields an empty Map.
		if (c.moveToNext()) {
			country.put("country_id", c.getInt(0));
			country.put("country_name", c.getString(1));
			country.put("kind", c.getString(2));
			country.put("area", c.getInt(3));
			country.put("head_name", c.getString(4));
		}
        if ( c != null ) {
            c.close();
        }
		

		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");
		
		return country;
	}
	// 従属数を返す
	public int getUnderControllCountry(){
		int country = 0;
		SQLiteDatabase db = getReadableDatabase();
		// Counts relationship rows with kind '2'; with no WHERE on area it spans every area.
		String query = "SELECT COUNT(*) AS countries FROM country"
			+ " WHERE kind='2'"
			+ " ";
		Cursor c = db.rawQuery(query, new String[]{});
		
		while (c.moveToNext()) {
			country = c.getInt(0);
		}
        if ( c != null ) {
            c.close();
        }
		
		return country;
	}
	// 同盟数を返す
	public int getAllianceCountry(){
		int country = 0;
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT COUNT(*) AS countries FROM country"
			+ " WHERE kind='3'"
			+ " ";
		Cursor c = db.rawQuery(query, new String[]{});
		
		while (c.moveToNext()) {
			country = c.getInt(0);
		}
        if ( c != null ) {
            c.close();
        }
		
		return country;
	}
	/**
	 * Same count as the no-argument overload, restricted to one area value stored at insert time.
	 */
	public int getUnderControllCountry(int area){
		int country = 0;
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT COUNT(*) AS countries FROM country"
			+ " WHERE kind='2' AND area=? "
			;
		Cursor c = db.rawQuery(query, new String[]{Integer.toString(area)});
		
		while (c.moveToNext()) {
			country = c.getInt(0);
		}
        if ( c != null ) {
            c.close();
        }
		
		return country;
	}
	public int getAllianceCountry(int area){
		int country = 0;
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT COUNT(*) AS countries FROM country"
			+ " WHERE kind='3' AND area=?  "
			;
		Cursor c = db.rawQuery(query, new String[]{Integer.toString(area)});
		
		while (c.moveToNext()) {
			country = c.getInt(0);
		}
        if ( c != null ) {
            c.close();
        }
		
		return country;
	}
	/**
	 * Returns a random kind '3' country id in the area, or 0 when there is none.
	 */
	public int getRandomAllianceCountry(int area){
		int country_id = 0;
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT country_id FROM country"
		+ " WHERE kind='3' AND area=? "
		+ " ORDER BY RANDOM() LIMIT 1 "
		;
		Cursor c = db.rawQuery(query, new String[]{Integer.toString(area)});
		
		while (c.moveToNext()) {
			country_id = c.getInt(0);
		}
        if ( c != null ) {
            c.close();
        }
		
		return country_id;
	}
	// 従属や同盟などの関係を追加する
	public void insertCountry(int country_id,String country_name,String kind,int area){
		SQLiteDatabase db = getWritableDatabase();
		String query;
		query = "SELECT * FROM country"
		+ " WHERE country_id = ? ";
		Cursor c = db.rawQuery(query, new String[]{
				Integer.toString(country_id)
		});
		// An existing relationship only has its kind changed; the stored name and area stay as
		// first inserted.
		if (c.moveToNext()) {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("kind", kind);
			db.update("country", values,"country_id=?", new String[]{Integer.toString(country_id)});
			db.setTransactionSuccessful();
			db.endTransaction();
		} else {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("country_id", Integer.toString(country_id));
			values.put("country_name", country_name);
			values.put("kind", kind);
			values.put("area", Integer.toString(area));
			db.insert("country", null, values);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
        if ( c != null ) {
            c.close();
        }
	}
	
	// 村の履歴を取得する
	public List getVillageHistory(){
		List histories = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		// Every history entry, newest first by insert time in milliseconds.
		String query = "SELECT message,history_kind,history_time"
			+ " FROM villageHistory"
			+ " ORDER BY history_time DESC "
			;
		Cursor c = db.rawQuery(query, new String[]{
		});
		while (c.moveToNext()) {
			Map history = new HashMap();
			history.put("message", c.getString(0));
			history.put("history_kind",c.getString(1));
			history.put("history_time", c.getLong(2));
			histories.add(history);
		}
        if ( c != null ) {
            c.close();
        }

		return histories;
	}
	// 村の履歴を取得する
	public List getVillageHistory(String history_kind){
		List histories = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		// One kind's entries in ascending time order, the reverse of the unfiltered overload.
		String query = "SELECT message,history_kind,history_time"
			+ " FROM villageHistory"
			+ " WHERE history_kind=?"
			+ " ORDER BY history_time "
			;
		Cursor c = db.rawQuery(query, new String[]{
				history_kind
		});
		while (c.moveToNext()) {
			Map history = new HashMap();
			history.put("message", c.getString(0));
			history.put("history_kind",c.getString(1));
			history.put("history_time", c.getLong(2));
			histories.add(history);
		}
        if ( c != null ) {
            c.close();
        }

		return histories;
	}
	// 村の履歴を追加する
	public void insertVillageHistory(String message,String history_kind){
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues();
		values.put("message", message);
		values.put("history_kind",history_kind);
		// history_time is epoch milliseconds, which both history readers sort on.
		values.put("history_time", System.currentTimeMillis());
		db.insert("villageHistory", null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	// 内政の履歴を取得する
	public List getIneHistory() {
		List inehistories = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		// One row per kind, since ine_kind is the primary key; the count is read as a long.
		String query = "SELECT ine_kind,ine_count"
			+ " FROM ineHistory"
			+ " ORDER BY ine_kind "
			;
		Cursor c = db.rawQuery(query, new String[]{
		});
		while (c.moveToNext()) {
			Map inehistory = new HashMap();
			inehistory.put("ine_kind", c.getString(0));
			inehistory.put("ine_count",c.getLong(1));
			inehistories.add(inehistory);
		}
        if ( c != null ) {
            c.close();
        }

		return inehistories;
	}
	// 内政の履歴を追加する
	public void insertIneHistory(String ine_kind) {
		SQLiteDatabase db = getWritableDatabase();
		// The existence check and the write share one transaction so the pair runs as one unit on
		// this connection.
		db.beginTransaction();
		try {
			String query = "SELECT ine_count FROM ineHistory WHERE ine_kind=?";
			Cursor c=db.rawQuery(query,new String[]{ine_kind});
			//対象の内政記録が存在しない場合はinsert、存在する場合はupdate
			boolean isExist=c.moveToNext();
            if ( c != null ) {
                c.close();
            }
			if(isExist){
				query = "UPDATE ineHistory SET ine_count = ine_count+1 WHERE ine_kind = ?";
				db.execSQL(query, new Object[]{ine_kind});
			}else{
				ContentValues values = new ContentValues();
				values.put("ine_kind", ine_kind);
				values.put("ine_count", 1);
				db.insert("ineHistory", null, values);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// This runs after the catch block, so the transaction is marked successful and committed
		// even when an exception was printed above.
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	// 内政の履歴をupdateする
	public void updateIneHistory(String ine_kind, long ine_count) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues();
		String query;

		values.put("ine_kind", ine_kind);
		values.put("ine_count",ine_count);
		// ine_kind is the primary key, so inserting an existing kind fails and insert returns -1
		// instead of a row id.
		long inserted_row_id=db.insert("ineHistory", null, values);
		// On that failure the amount is added to the stored count: an existing 4 plus ine_count 3
		// becomes 7. The long is concatenated into the SQL, while the kind is bound.
		if(inserted_row_id<1){
			//対象の内政記録が既に存在してinsertできなかった場合は加算する
			query = "UPDATE ineHistory SET ine_count = ine_count+"+ine_count+" WHERE ine_kind = ?";
			db.execSQL(query, new Object[]{ine_kind});
		}

		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	// 官位の履歴を取得する
	public List getOfficeRankHistory(){
		List ranks = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT office_rank_name,office_rank,office_rank_date"
			+ " FROM officeRankHistory"
			+ " ORDER BY office_rank_date DESC "
			;
		Cursor c = db.rawQuery(query, new String[]{
		});
		while (c.moveToNext()) {
			Map rank = new HashMap();
			rank.put("office_rank_name", c.getString(0));
			rank.put("office_rank", c.getInt(1));
			// office_rank_date is read as a double here but as a long in the single-rank overload.
			rank.put("office_rank_date", c.getDouble(2));
			ranks.add(rank);
		}
        if ( c != null ) {
            c.close();
        }

		return ranks;
	}
	// 官位の履歴を取得する
	public Map getOfficeRankHistory(int office_rank) {
		Map rank = new HashMap();
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT office_rank_name,office_rank,office_rank_date"
			+ " FROM officeRankHistory"
			+ " WHERE office_rank=? "
			;
		Cursor c = db.rawQuery(query, new String[]{
				Integer.toString(office_rank)
		});
		// If the rank was recorded more than once, the Map ends with the last row returned; an
		// unrecorded rank gives an empty Map.
		while (c.moveToNext()) {
			rank.put("office_rank_name", c.getString(0));
			rank.put("office_rank", c.getInt(1));
			rank.put("office_rank_date", c.getLong(2));
		}
        if ( c != null ) {
            c.close();
        }

		return rank;
	}
	// 官位の履歴を追加する
	public void insertOfficeRankHistory(String office_rank_name,int office_rank){
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues();
		values.put("office_rank_name", office_rank_name);
		values.put("office_rank", office_rank);
		values.put("office_rank_date", System.currentTimeMillis());
		db.insert("officeRankHistory", null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	// 内政アイテム使用履歴を取得する
	public List getIneUseHistory(){
		List inehistories = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		// Newest 1000 entries that have an item name; older rows stay in the table but are not
		// returned.
		String query = "SELECT ine_use_kind,item_name,item_kind,item_image,ine,current_ine,ine_use_date"
			+ " FROM ineUseHistory"
			+ " WHERE item_name IS NOT NULL"
			+ " ORDER BY ine_use_date DESC "
			+ " LIMIT 1000"
			;
		Cursor c = db.rawQuery(query, new String[]{
		});
		while (c.moveToNext()) {
			Map inehistory = new HashMap();
			inehistory.put("ine_use_kind", c.getString(0));
			inehistory.put("item_name", c.getString(1));
			inehistory.put("item_kind", c.getString(2));
			inehistory.put("item_image", c.getString(3));
			inehistory.put("ine", c.getInt(4));
			inehistory.put("current_ine",c.getInt(5));
			inehistory.put("ine_use_date", c.getDouble(6));
			inehistories.add(inehistory);
		}
        if ( c != null ) {
            c.close();
        }

		return inehistories;
	}
	// 内政アイテム使用履歴を追加する
	public void insertIneUseHistory(String ine_use_kind,String item_name,
			String item_kind,String item_image,long ine,long current_ine){
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues();
		values.put("ine_use_kind", ine_use_kind);
		values.put("item_name",item_name);
		values.put("item_kind",item_kind);
		values.put("item_image",item_image);
		values.put("ine",ine);
		values.put("current_ine",current_ine);
		// ine_use_date is epoch milliseconds, which getIneUseHistory sorts on.
		values.put("ine_use_date", System.currentTimeMillis());
		db.insert("ineUseHistory", null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	
	// ミッションを取得する
	public List getChallengeMission(){
		List missions = new ArrayList();

		SQLiteDatabase db = getReadableDatabase();
		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});
		
		// Uncleared missions are those with clear_date 0, joined with the master for name, dates,
		// target and reward. The target comes from the master, not from the user row. If progress
		// and target are both stored as integers, SQLite divides them as integers, so 3/5 sorts as
		// 0 and 5/5 as 1, with ties broken by mission id.
		String query = "SELECT mm.mission_id,mm.mission_name,mm.start_date,mm.limit_date,m.clear_date,m.progress,mm.target,mm.item_id,mm.ine,mm.kind"
				+ " FROM sengoku2_db.missionMaster mm"
				+ " INNER JOIN mission m ON mm.mission_id=m.mission_id"
				+ " AND m.clear_date = 0"
				+ " ORDER BY m.progress/mm.target DESC, mm.mission_id ASC "
				;
		Cursor c = db.rawQuery(query, new String[]{
		});
		while (c.moveToNext()) {
			Map mission = new HashMap();
			mission.put("mission_id", c.getInt(0));
			mission.put("mission_name", c.getString(1));
			mission.put("start_date", c.getDouble(2));
			mission.put("limit_date", c.getDouble(3));
			mission.put("clear_date", c.getDouble(4));
			mission.put("progress", c.getInt(5));
			mission.put("target", c.getInt(6));
			mission.put("item_id", c.getInt(7));
			mission.put("ine", c.getInt(8));
			mission.put("kind", c.getInt(9));
			missions.add(mission);
		}
        if ( c != null ) {
            c.close();
        }
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");
		
		return missions;
	}
	// ミッションを取得する
	public List getClearMission(){
		List missions = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		// myojiSengoku2.db attach
		db.execSQL("attach database ? as sengoku2_db",new String[]{context.getDatabasePath(MYOJI_SENGOKU2_DB).getPath()});
		
		// Cleared missions, most recent clear first; any non-zero clear_date counts as cleared.
		String query = "SELECT mm.mission_id,mm.mission_name,mm.start_date,mm.limit_date,m.clear_date,m.progress,mm.target,mm.item_id,mm.ine,mm.kind"
				+ " FROM sengoku2_db.missionMaster mm"
				+ " INNER JOIN mission m ON mm.mission_id=m.mission_id"
				+ " AND m.clear_date <> 0"
				+ " ORDER BY m.clear_date DESC, mm.mission_id ASC "
				;
		Cursor c = db.rawQuery(query, new String[]{
		});
		while (c.moveToNext()) {
			Map mission = new HashMap();
			mission.put("mission_id", c.getInt(0));
			mission.put("mission_name", c.getString(1));
			mission.put("start_date", c.getDouble(2));
			mission.put("limit_date", c.getDouble(3));
			mission.put("clear_date", c.getDouble(4));
			mission.put("progress", c.getInt(5));
			mission.put("target", c.getInt(6));
			mission.put("item_id", c.getInt(7));
			mission.put("ine", c.getInt(8));
			mission.put("kind", c.getInt(9));
			missions.add(mission);
		}
        if ( c != null ) {
            c.close();
        }
		// myojiSengoku2 dettach
        db.execSQL("detach database sengoku2_db");
		
		return missions;
	}
	// ミッションを返す
	public Map getMission(int mission_id) {
		// Reads only the user row, so master fields are absent; an unknown id gives an empty Map.
		Map mission = new HashMap();
		SQLiteDatabase db = getReadableDatabase();

		String query = "SELECT mission_id,clear_date,progress"
			+ " FROM mission"
			+ " WHERE mission_id=? "
			;
		Cursor c = db.rawQuery(query, new String[]{
				Integer.toString(mission_id)
		});
		while (c.moveToNext()) {
			mission.put("mission_id", c.getInt(0));
			mission.put("clear_date", c.getDouble(1));
			mission.put("progress", c.getInt(2));
		}
        if ( c != null ) {
            c.close();
        }

		return mission;
	}
	// ミッション開始
	public void insertMission(int mission_id,int target,int kind){
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues();
		values.put("mission_id", mission_id);
		values.put("clear_date", 0);
		values.put("progress", 0);
		values.put("target", target);
		values.put("kind", kind);
		// mission_id is the primary key, so inserting an already started mission fails, insert
		// returns -1, and the existing progress is kept.
		db.insert("mission", null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	// ミッションをクリア
	public void clearMission(int mission_id,long clear_date) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues();
		values.put("clear_date", clear_date);
		// Any non-zero clear_date moves the mission from the challenge list to the clear list.
		db.update("mission", values, "mission_id="+mission_id, null);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	// ミッション更新
	public void updateMission(int kind) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		String query;
		// Advances every uncleared mission of the kind by one, but only while progress is below
		// the user row's target, so progress stops at the target: with target 3, progress 3 stays
		// 3.
		query = "UPDATE mission SET progress = progress+1 WHERE kind = "+ kind+ " and progress<target and clear_date=0 ";
		db.execSQL(query);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	// 設定を取得する
	public String getDefaults(String key){
		String query = "SELECT val FROM defaults WHERE key_name = ? ";
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(query, new String[]{
		key
		});
		// Stays null when the key was never stored, so callers have to handle null.
		String val = null;
		while (c.moveToNext()) {
			val = c.getString(0);
		}
        if ( c != null ) {
            c.close();
        }
		
		return val;
	}
	// 設定を追加する
	public void insertDefaults(String key,String val){
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		
		ContentValues values = new ContentValues();
		
		values.put("key_name", key);
		values.put("val", val);
		
		// key_name is the primary key, so CONFLICT_REPLACE overwrites an existing value rather
		// than failing: storing "a" then "b" under one key leaves "b".
		db.insertWithOnConflict("defaults", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * ボタンをタップした履歴をtableから取得する
	 * @return List 登録されているすべての値
	 */
	public List buttonLinkAccessTemp(){
		List linkAPIAccessList = new ArrayList();
		// Ordering by _id descending lists the newest taps first, since AUTOINCREMENT ids only
		// grow.
		StringBuilder sbSelect = new StringBuilder()
				.append("SELECT _id, buttonName, year, month, day ")
				.append("FROM buttonLinkAccessTemp ")
				.append("ORDER BY _id DESC");

		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(sbSelect.toString(), new String[]{});

		while (c.moveToNext()) {
			Map linkAccessMap = new HashMap();
			linkAccessMap.put("_id", c.getLong(0));
			linkAccessMap.put("buttonName", c.getString(1));
			// year, month and day are stored as integers but read back as strings, so callers get
			// "2" rather than 2.
			linkAccessMap.put("year", c.getString(2));
			linkAccessMap.put("month", c.getString(3));
			linkAccessMap.put("day", c.getString(4));
			linkAPIAccessList.add(linkAccessMap);
		}
		if ( c != null ) {
			c.close();
		}

		return linkAPIAccessList;
	}

	/**
	 * ボタンをタップした履歴をtableに登録する
	 * @param url ボタン名
	 * @param year タップした年
	 * @param month タップした月
	 * @param day タップした日
	 * @return 常にtrue
	 */
	public boolean insertButtonLinkAccessTemp(String url, final int year, final int month, final int day){
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues();
		values.put("buttonName", url);
		values.put("year", year);
		values.put("month", month);
		values.put("day", day);
		// The row keeps no link to any other table; _id is assigned by AUTOINCREMENT.
		db.insert("buttonLinkAccessTemp", null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
		return true;
	}

	/**
	 * ボタンをタップした履歴をtableから削除する
	 */
	public boolean deleteButtonLinkAccessTemp(final int id){
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		// Deletes by the AUTOINCREMENT id; an id with no row deletes nothing.
		db.delete("buttonLinkAccessTemp", "_id="+ id, null);
		db.setTransactionSuccessful();
		db.endTransaction();
		// Returns false whether or not a row was removed, so the result carries no information
		// about the delete.
		return false;
	}
}
