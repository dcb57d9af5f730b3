package net.obdefen.myojiSengoku2;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Map;

/**
 * 杏の木の収穫 (VillageActivity dialog 134 for tree 672), after OrangeActivity/PeachActivity: the
 * first tap gives the gift once per apricot tree, the second records lastEventTime and returns to
 * the village.
 */
public class ApricotActivity extends TemplateGameMainActivity {
	/** The apricot tree building. */
	static final int APRICOT_TREE = 672;
	/** The gift item (orange 838, peach 841). */
	static final int APRICOT_ITEM = 844;

	int scene = 1;
	MediaPlayer shortSound2;
	/** Filled by the first tap and read by shareListener. */
	Map treasureMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apricot);
		findViewById(R.id.nextButton).setOnClickListener(nextListener);
		shortSound2 = MediaPlayer.create(this, R.raw.jump09);
		((TextView) findViewById(R.id.commentsTextView)).setText(settings.getString("myoji", "") + "さま。いつも村の運営ありがとうございます。日頃の感謝の印として村の杏の木で採れたものをお持ちしました。");
	}

	@Override
	public void onDestroy() {
		if (shortSound2 != null) {
			shortSound2.release();
			shortSound2 = null;
		}
		super.onDestroy();
	}

	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (scene == 1) {
				treasureMap = myojiSengoku2Data.getItem(APRICOT_ITEM);
				int insertCount = myojiSengoku2UserData.getBuildingCount(APRICOT_TREE);
				for (int i = 0; i < insertCount; i++) myojiSengoku2UserData.insertItem(treasureMap);
				String message = "村人から" + treasureMap.get("item_name") + "をもらいました！";
				((TextView) findViewById(R.id.commentsTextView)).setText(message);
				((Button) findViewById(R.id.nextButton)).setText("OK");
				findViewById(R.id.shareButton).setVisibility(View.VISIBLE);
				findViewById(R.id.shareButton).setOnClickListener(shareListener);

				final Dialog dialog = new Dialog(ApricotActivity.this);
				dialog.setContentView(R.layout.result_dialog);
				((TextView) dialog.findViewById(R.id.titleTextView)).setText("");
				((TextView) dialog.findViewById(R.id.messageTextView)).setText(message);
				try {
					// Kinds 2 and 3 share /item/2/; kind 4 shows the "_1.png" variant.
					String kind = treasureMap.get("item_kind").toString();
					String folder = kind.equals("2") || kind.equals("3") ? "/item/2/" : kind.matches("[145]") ? "/item/" + kind + "/" : "";
					String image = treasureMap.get("item_image").toString();
					if (kind.equals("4")) image = image.replace(".png", "_1.png");
					Picasso.with(ApricotActivity.this).load(new File(getFilesDir() + folder + image)).fit().centerInside().into((ImageView) dialog.findViewById(R.id.imageView));
				} catch (Exception e) {
				}
				dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				dialog.show();
				if (shortSound2 != null && settings.getString("music", "1").equals("1")) shortSound2.start();
				myojiSengoku2UserData.insertVillageHistory(message, "15");
			} else {
				editor.putLong("lastEventTime", System.currentTimeMillis());
				editor.commit();
				startActivity(new Intent(ApricotActivity.this, VillageActivity.class));
				finish();
			}
			scene++;
		}
	};

	View.OnClickListener shareListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String shareMessage = "【" + getText(R.string.app_name) + "】村人から" + treasureMap.get("item_name") + "をもらいました！";
			ShareCompat.IntentBuilder.from(ApricotActivity.this)
					.setChooserTitle("共有")
					.setSubject(shareMessage)
					.setText(shareMessage + " https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2")
					.setType("text/plain")
					.startChooser();
		}
	};
}
