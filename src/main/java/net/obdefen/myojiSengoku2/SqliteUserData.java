/*
 * Keeps one shared helper over the sqliteUser.db database. Its single omamoriHistory table is
 * created the first time the database is opened. Callers get the helper through getInstance, add
 * rows with insertOmamoriHistory, and read them back with getOmamoriHistory, which returns them
 * newest first.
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

public class SqliteUserData extends SQLiteOpenHelper{

    AssetManager assetManager;

    /** インスタンス */
    private static SqliteUserData instance;

    /**
     * コンストラクタ(SQLiteOpenHelperのコンストラクタを呼び出す)
     *
     * @param context
     */
    private SqliteUserData(Context context, AssetManager assetManager) {

        // 引数：コンテキスト、DB名、カーソルファクトリ、バージョン
        // 第3引数はカーソルをカスタムしたい場合に設定する。通常はnull
        super(context, "sqliteUser.db", null, 1);
        this.assetManager = assetManager;

    }

    /**
     * Runs only when the database file does not yet exist. IF NOT EXISTS keeps the statement
     * harmless if the table is already there.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQL文に使う文字列
        StringBuilder sb;

        // お守りテーブル作成
        sb = new StringBuilder();
        // IF NOT EXISTS→同じテーブルがあった場合、CREATEに失敗しエラーがでるため、ないときだけ作成する
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("omamoriHistory (");
        // テーブルの中身
        sb.append("HISTORYID INTEGER NOT NULL UNIQUE PRIMARY KEY AUTOINCREMENT, ");
        sb.append("NAMAE TEXT, ");
        sb.append("OMAMORIID INTEGER, ");
        sb.append("PRODUCTID TEXT, ");
        sb.append("IMAGENAME TEXT, ");
        sb.append("CREATEDDATE INTEGER ");
        sb.append("); ");
        // 実行
        db.execSQL(sb.toString());
    }

    /**
     * Version is 1 and this body is empty, so a version bump would leave the existing table
     * untouched.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Synchronized so concurrent first calls cannot build two helpers. Only the context and asset
     * manager of the first call are kept; later arguments are ignored.
     */
    public static synchronized SqliteUserData getInstance(Context context, AssetManager assetManager) {
        if(instance == null) {
            instance = new SqliteUserData(context, assetManager);
        }
        return instance;
    }

    /**
     * お守り履歴取得処理
     *
     * @return お守り履歴一覧(作成日の新しい順に最大100件)
     */
    public List getOmamoriHistory(){

        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();;

        //データベースからデータを取得
        SQLiteDatabase db = this.getReadableDatabase();
        //SELECT文の作成
        final String SQL = "SELECT HISTORYID,NAMAE,OMAMORIID,PRODUCTID,IMAGENAME,CREATEDDATE FROM omamoriHistory order by CREATEDDATE DESC LIMIT 100";
        //クエリ発行
        Cursor cursor = db.rawQuery(SQL, new String[] {});

        // Each row becomes a map keyed in camel case (historyId, namae, omamoriId, productId,
        // imageName, createdDate). An empty table gives an empty list, never null.
        while(cursor.moveToNext()) {
            final Map<String,Object> map = new HashMap();
            map.put("historyId", cursor.getInt(0));
            map.put("namae", cursor.getString(1));
            map.put("omamoriId", cursor.getInt(2));
            map.put("productId", cursor.getString(3));
            map.put("imageName", cursor.getString(4));
            map.put("createdDate", cursor.getLong(5));
            list.add(map);
        }
        cursor.close();

        // Closes the helper's database after reading, so the next call to either method reopens
        // it.
        close();

        return list;

    }

    /**
     * お守り履歴追加処理
     *
     * @return 常にfalse
     */
    public boolean insertOmamoriHistory(
        String namae, int omamoriId, String productId, String imageName, long createdDate
    ){

        // The single insert runs inside a transaction that is always marked successful. The result
        // of insert is not checked, so the call ends normally even when no row is written.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        ContentValues val = new ContentValues();
        val.put("NAMAE", namae);
        val.put("OMAMORIID", omamoriId);
        val.put("PRODUCTID", productId);
        val.put("IMAGENAME", imageName);
        val.put("CREATEDDATE", createdDate);
        db.insert("omamoriHistory", null, val);

        db.setTransactionSuccessful();
        db.endTransaction();

        // The result carries no outcome: callers always get false, whether or not the row was
        // stored.
        return false;
    }

}
