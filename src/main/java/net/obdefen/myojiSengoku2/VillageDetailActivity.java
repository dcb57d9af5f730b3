package net.obdefen.myojiSengoku2;

import android.os.Bundle;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obdefen.util.string.IneCrypt;

/**
 * 村詳細: the player's own village, in the fields RankingDetailActivity shows for other players,
 * from the local data. Started by the menu bar's village detail button.
 */
public class VillageDetailActivity extends TemplateGameMainActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.village_detail);
		NumberFormat number = NumberFormat.getNumberInstance();

		((TextView) findViewById(R.id.titleTextView)).setText(settings.getString("myoji", "") + "村");
		int officeRank = settings.getInt("officeRank", 0);
		((TextView) findViewById(R.id.officeRankTextView)).setText("官位 " + (officeRank == 0 ? "なし" : myojiSengoku2Data.getByRank(officeRank)));
		((TextView) findViewById(R.id.populationTextView)).setText("村人数" + number.format(myojiSengoku2UserData.getPopulation()));
		((TextView) findViewById(R.id.pointsTextView)).setText(number.format(IneCrypt.getInePoints(this)) + "稲");
		// Households: the distinct surnames among the residents.
		Set<Object> myojiKinds = new HashSet<Object>();
		for (Object resident : myojiSengoku2UserData.getResident()) myojiKinds.add(((Map) resident).get("myoji"));
		((TextView) findViewById(R.id.myojiKindsTextView)).setText("村人の名字" + number.format(myojiKinds.size()) + "家");
		((TextView) findViewById(R.id.itemCountsTextView)).setText("レアアイテム" + number.format(myojiSengoku2UserData.getRareItems().size()));
		((TextView) findViewById(R.id.countriesTextView)).setText("制圧数" + number.format(myojiSengoku2UserData.getUnderControllCountry()));
		int satisfaction = myojiSengoku2UserData.getSatisfactionBuildings() + myojiSengoku2UserData.getSatisfactionItem();
		((TextView) findViewById(R.id.satisfactionTextView)).setText("村人の満足度 レベル" + satisfaction / 100 + " : " + satisfaction % 100 + "%");

		findViewById(R.id.villageHistoryButton).setOnClickListener(villageHistoryListener);

		// メニューバー
		findViewById(R.id.menuMoveButton).setOnClickListener(menuMoveListener);
		findViewById(R.id.menuVillageDetailButton).setOnClickListener(menuVillageDetailListener);
		findViewById(R.id.menuRankingButton).setOnClickListener(menuRankingListener);
		findViewById(R.id.menuChargeButton).setOnClickListener(menuChargeListener);
		findViewById(R.id.menuVillageButton).setOnClickListener(menuVillageListener);
		findViewById(R.id.menuBbsButton).setOnClickListener(menuBbsListener);
	}
}
