package net.obdefen.myojiSengoku2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * 全画面の基底クラス。設定(prefs_name)とそのエディタを用意し、Calligraphy のフォントを効かせる。
 */
public class TemplateActivity extends AppCompatActivity {
	protected SharedPreferences settings;
	protected SharedPreferences.Editor editor;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		editor = settings.edit();
	}
}
