package net.obdefen.myojiSengoku2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Map;

/**
 * 茶会 (VillageActivity dialog 118), after NoActivity: the first tap raises the villagers'
 * satisfaction, the second records lastEventTime and returns to the village.
 */
public class TeaActivity extends TemplateGameMainActivity {
	/** Tea buildings; VillageActivity offers the event when any of them is placed. */
	static final int[] TEA_BUILDINGS = {647, 648, 649, 650, 699, 700, 701, 702};

	MediaPlayer shortSoundWin;
	int scene = 1;
	/** Satisfaction before the event, compared with the value after the first tap. */
	int satisfaction = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tea);
		findViewById(R.id.nextButton).setOnClickListener(nextListener);
		shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);

		((TextView) findViewById(R.id.commentsTextView)).setText(settings.getString("myoji", "") + "さま。本日は村で茶会を催します。一期一会の心でおもてなしいたします・・・");

		satisfaction = myojiSengoku2UserData.getSatisfactionBuildings() + myojiSengoku2UserData.getSatisfactionItem();

		// Used item 912 with its effect percent scaled by the number of tea buildings, as NoActivity does with 911.
		Map itemInfo = myojiSengoku2Data.getItem(912);
		int buildingCount = 0;
		for (int buildingId : TEA_BUILDINGS) buildingCount += myojiSengoku2UserData.getBuildingCount(buildingId);
		itemInfo.put("item_effect_percent", (int) (Double.parseDouble(itemInfo.get("item_effect_percent").toString()) * buildingCount));
		myojiSengoku2UserData.insertUsedItem(itemInfo);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (shortSoundWin != null) {
			shortSoundWin.release();
			shortSoundWin = null;
		}
	}

	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (scene == 1) {
				if (shortSoundWin != null && settings.getString("music", "1").equals("1")) shortSoundWin.start();
				((TextView) findViewById(R.id.commentsTextView)).setText("茶会により、村人の満足度が上がりました");
				((Button) findViewById(R.id.nextButton)).setText("OK");
				findViewById(R.id.shareButton).setVisibility(View.VISIBLE);
				findViewById(R.id.shareButton).setOnClickListener(shareListener);

				myojiSengoku2UserData.insertVillageHistory("村で茶会が開かれました", "27");

				int newSatisfaction = myojiSengoku2UserData.getSatisfactionBuildings() + myojiSengoku2UserData.getSatisfactionItem();
				int level = newSatisfaction / 100;
				if (satisfaction / 100 != level) {
					// One mission update per level gained.
					for (int i = satisfaction / 100; i < level; i++) myojiSengoku2UserData.updateMission(10);

					String message;
					// A gift (items 17-22) on a new multiple-of-3 level, or on a jump of 3 levels or more.
					if (level % 3 == 0 && level > settings.getInt("satisfactionLevel", 0) || satisfaction / 100 <= level - 3) {
						Map randomItem = myojiSengoku2Data.getItem((int) (6 * Math.random()) + 17);
						myojiSengoku2UserData.insertItem(randomItem);
						message = "村人の満足度レベルが" + level + "に上がり、" + randomItem.get("item_name") + "を手に入れました！";

						final Dialog resultDialog = new Dialog(TeaActivity.this);
						resultDialog.setContentView(R.layout.result_dialog);
						((TextView) resultDialog.findViewById(R.id.titleTextView)).setText("");
						((TextView) resultDialog.findViewById(R.id.messageTextView)).setText(message);
						try {
							// Kinds 2 and 3 share /item/2/; kind 4 shows the "_1.png" variant.
							String kind = randomItem.get("item_kind").toString();
							String folder = kind.equals("2") || kind.equals("3") ? "/item/2/" : kind.matches("[145]") ? "/item/" + kind + "/" : "";
							String image = randomItem.get("item_image").toString();
							if (kind.equals("4")) image = image.replace(".png", "_1.png");
							Picasso.with(TeaActivity.this).load(new File(getFilesDir() + folder + image)).fit().centerInside().into((ImageView) resultDialog.findViewById(R.id.imageView));
						} catch (Exception e) {
						}
						resultDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								resultDialog.dismiss();
							}
						});
						resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
						resultDialog.show();
					} else {
						message = "村人の満足度レベルが" + level + "に上がりました！";
						new AlertDialog.Builder(new ContextThemeWrapper(TeaActivity.this, R.style.MyDialogTheme))
								.setTitle("満足度")
								.setMessage(message)
								.setNegativeButton("OK", null)
								.show().setCanceledOnTouchOutside(false);
					}
					editor.putInt("satisfactionLevel", level);
					editor.commit();
					myojiSengoku2UserData.insertVillageHistory(message, "20");
				}
			} else {
				editor.putLong("lastEventTime", System.currentTimeMillis());
				editor.commit();
				startActivity(new Intent(TeaActivity.this, VillageActivity.class));
				finish();
			}
			scene++;
		}
	};

	View.OnClickListener shareListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String shareText = "【" + getText(R.string.app_name) + "】" + settings.getString("myoji", "") + "村で茶会が開かれました。";
			ShareCompat.IntentBuilder.from(TeaActivity.this)
					.setChooserTitle("共有")
					.setSubject(shareText)
					.setText(shareText + " https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2")
					.setType("text/plain")
					.startChooser();
		}
	};
}
