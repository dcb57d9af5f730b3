/*
 * Shows an about screen: a WebView with a bundled HTML page, plus three buttons. Two buttons each
 * build a fixed block of text and show it in a MyDialogFragment, and the third closes the
 * activity. The activity implements MyDialogFragment.Callback so those dialogs report back to it.
 * Background music follows the lifecycle: onResume starts a track through BgmManager, onPause
 * records a STOP_REQUESTED mode, and onStop issues playSound(-1) only if that mode is still set.
 */
package net.obdefen.myojiSengoku2;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import net.obdefen.util.widget.MyDialogFragment;

/**
 * Implements the dialog callback so both dialogs, which share request code 100, report their
 * outcome to this activity rather than to a separate handler.
 */
public class AboutActivity extends TemplateActivity implements MyDialogFragment.Callback {
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, otherwise they find no views
		// and the casts and setOnClickListener calls would fail.
		setContentView(R.layout.about);

		WebView wv = (WebView) findViewById(R.id.aboutWebView);
		wv.loadUrl("file:///android_asset/html/about.html");

		// The listener fields are initialized when the instance is constructed, which happens
		// before onCreate, so they are already non-null here.
		Button pbtn = (Button) findViewById(R.id.privacyButton);
		pbtn.setOnClickListener(privacyListener);

		Button tbtn = (Button) findViewById(R.id.termsButton);
		tbtn.setOnClickListener(termsListener);

		Button btn = (Button) findViewById(R.id.closeButton);
		btn.setOnClickListener(this.closeListener);
	}

	/**
	 * finish() ends the activity, which leads through onPause and onStop, so the music stop
	 * request below is raised by closing as well.
	 */
	View.OnClickListener closeListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	View.OnClickListener privacyListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The text is rebuilt on every click. Adjacent literals joined with + are combined at
			// compile time, and each section header is preceded by an extra "\n" so a blank line
			// separates sections.
			StringBuilder fb = new StringBuilder()
					.append("【基本理念】").append("\n")
					.append("エグザンプル商会（以下「当社」といいます）は、シ" +
							"ステム・アプリ開発や名字、名前、家系図、寺社サービ" +
							"ス事業における最先を担う事業活動を推進するにあたり" +
							"、顧客情報をはじめとする個人情報を適正に管理保護す" +
							"ることが、「２５０年企業となり、愛と平和で公明正大" +
							"に地球上の多くの人間を豊かにする」というビジョン達" +
							"成や経営理念である「人間を豊かにする」「正義（正法" +
							"則）を貫く」「三つの喜び（買う喜び・売る喜び・つく" +
							"る喜び）」の貫徹、業界の発展、また社会的信用の維持" +
							"向上において極めて重要であると理解しております。\n")
					.append("そのため、この理念のもと、個人情報保護の重要性" +
							"を十分認識し、顧客満足・社内管理システム向上のため" +
							"に、以下に個人情報保護方針を定め、これを実行し、個" +
							"人情報保護マネジメントシステムを推進して参ります。\n")

					.append("\n").append("【個人情報の利用目的】\n")
					.append("当社は、個人情報を利用目的達成に必要な範囲内に" +
							"限り利用いたします。利用目的を超えて個人情報を利用" +
							"する際は、あらかじめご本人の同意を得るなど適切に実" +
							"施いたします。\n")

					.append("\n").append("【個人情報の取り扱いに関する法令、指針および" +
							"その他の規範の遵守】\n")
					.append("当社は、個人情報の取り扱いに関する法令、国が定" +
							"める指針およびその他の規範を遵守いたします。\n")

					.append("\n").append("【個人情報保護マネジメントシステムの継続的改" +
							"善】\n")
					.append("当社は､個人情報の漏洩､紛失､毀損および改竄の防" +
							"止､その他の個人情報の安全管理が計られるよう､適切" +
							"な情報セキュリティ対策ならびに従業員に対する必要か" +
							"つ適切な監督を行います。\n")

					.append("\n").append("【個人情報の苦情および相談対応】\n")
					.append("当社は、個人情報の取り扱いに関するご本人または代理人からの苦情、相談を受けつけ、適切かつ迅速に対応いたします。\n")

					.append("\n").append("【継続的改善】\n")
					.append("当社は、個人情報保護体制を適切に維持する為、コンプライアンス・プログラムを定期的に見直し、その改善に努めます。\n")

					.append("\n").append("【個人情報の取得】\n")
					.append("当社は、個人情報の利用目的などを明確にし、通知または公表いたします。また書面により、ご本人から直接個人情報を取得する場合は、ご本人の同意を得た上で取得いたします。不正の手段により取得することはございません。\n")

					.append("\n").append("【個人情報の第三者への提供】\n")
					.append("当社が保有するお客様の個人情報の全部または一部を､利用目的遂行のために外部に委託する場合は､委託先の選定に配慮するとともに､個人情報保護に関する契約を締結した上行います｡当社は､予めお客様の同意を得ずに､個人情報を第三者に提供いたしません｡ただし､法令に定める場合､国の機関もしくは公共団体またはその委託を受けた者から協力の要請があった場合はその限りではございません。\n")

					.append("\n").append("【個人情報保護に関する社内教育の徹底】\n")
					.append("当社は、全ての従業者に対する教育と率先垂範を行い、本方針の周知徹底ならびに個人情報保護意識の向上を図ります。\n")

					.append("\n").append("【お問い合わせ窓口】\n")
					.append("個人情報保護管理者\n")
					.append("事業開発グループ　グループマネージャー\n")
					.append("電話番号 000-000-0000\n")

					.append("\n").append("2007年1月4日制定・施行\n")
					.append("2017年8月9日最終改訂\n")
					.append("エグザンプル商会\n")
					.append("代表取締役　山田 太郎 \n");

			// AboutActivity.this is needed because a plain this inside the anonymous listener
			// refers to the listener, not the activity. This dialog offers only a negative button.
			new MyDialogFragment.Builder(AboutActivity.this)
					.title("プライバシーポリシー")
					.message(fb.toString())
					.requestCode(100)
					.negative("キャンセル")
					.show();
		}
	};


	View.OnClickListener termsListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Each clause is appended as its own line ending in "\n", so clause numbering and
			// sub-items appear one per line in the dialog message.
			StringBuilder fb = new StringBuilder()
					.append("戦国村を作ろう2とは、エグザンプル商会(以下「当社」)が運営するサイト及びアプリです。ユーザー「利用規約（以下「本規約」という）」を以下の通り定めます。\n")
					.append("戦国村を作ろう2は本規約に基づき運営され、戦国村を作ろう2の各サービスの利用を希望し、かつ本規約に同意した方（以下「ユーザー」という）に対して各サービスを提供します。また、ユーザーは各サービスを利用したことにより、本規約の内容を承諾したものとみなします。\n")
					.append("1.本則の適用範囲および変更\n")
					.append("(1)本則は、全ての戦国村を作ろう2の利用に関し適用されるものとします。\n")
					.append("(2)当社が必要と判断した場合には、ユーザーに通知することなくいつでも本規約の内容を改定することができるものとします。変更後の本規約の内容は本ページ上にアップロードされた時点より有効となります。ご利用の際には本ページに掲載されております最新の利用規約を参照してください。\n")
					.append("2.個人情報の考え方\n")
					.append("個人情報保護法に基づき、以下の通り個人情報保護ポリシーを制定いたします。\n")
					.append("(1)個人情報に関する法令及びその他の規範を遵守いたします。\n")
					.append("(2)収集した個人情報は、本サービス(戦国村を作ろう2)でのみ利用いたします。\n")
					.append("(3)法令に定める場合を除き、個人情報を、本人の同意を得ることなく、第三者に提供いたしません。\n")
					.append("3.IDならびにパスワードの管理\n")
					.append("(1)ユーザーは、IDならびにパスワードの管理責任を負うものとします。\n")
					.append("(2)ユーザーによるIDならびにパスワードの管理不十分、使用上の過誤、第三者の使用等による損害はユーザーが負担するものとし、当社は一切責任を負わないものとします。\n")
					.append("(3)ユーザーは、IDならびにパスワードが第三者に使用されていることが判明した場合、直ちに当社にその旨連絡するとともに、当社からの指示がある場合にはこれに従うものとします。\n")
					.append("(4)ユーザーが、IDならびにパスワードを当社に無断で第三者に提供し、これを第三者が利用した場合、ユーザーに通知することなくアカウントを削除し、サービスの利用を禁止します。\n")
					.append("4.登録の削除\n")
					.append("当社は、ユーザーが以下のいずれかに該当すると判断した場合、ユーザーに通知することなくアカウントを削除し、サービスの利用を禁止することができるものとします。\n")
					.append("(1) 過去に本規約違反などによりユーザー登録の抹消処分を受けていることが判明した場合。\n")
					.append("(2) ユーザーが本規約に違反したと当社が判断した場合。\n")
					.append("5.設備等の準備\n")
					.append("(1)ユーザーは、携帯電話、通信機器、その他これらに付随して必要となる全ての機器の準備、設置、接続および設定、回線、利用契約の締結ならびに携帯電話サービス、インターネット接続サービスへの加入、その他ユーザー自身の利用する戦国村を作ろう2のサービスを利用するために必要な準備を、ユーザー自身の費用と責任において行うものとします\n")
					.append("6.禁止事項\n")
					.append("ユーザーは戦国村を作ろう2の利用にあたって以下の行為を行ってはならないものとします。\n")
					.append("(1)サービスまたはサービスに接続しているサーバーもしくはネットワークを妨害したり、混乱させたりすること、あるいはサービスに接続しているネットワークの使用条件、操作手順、諸規約、規定に従わないこと。\n")
					.append("(2)法令、裁判所の判決、決定もしくは命令、または法令上拘束力のある行政措置に違反すること。\n")
					.append("(3)公の秩序または善良の風俗を害するおそれのあること(過度に暴力的な表現、露骨な性的表現、その他反社会的な内容を含み他人に不快感を与える表現を投稿、掲載、公開、送信する行為などを含みます。)。\n")
					.append("(4)当社または第三者になりすますこと、または意図的に虚偽の情報を流布させること。\n")
					.append("(5)当社の事前の同意を得ずに営利を目的として本サービスを利用すること、異性との出会い、交際等を希望することが主な目的と認められること、その他本サービスが予定している利用目的と異なる目的で本サービスを利用すること。\n")
					.append("(6)反社会的勢力に対する利益供与その他協力すること。\n")
					.append("(7)宗教活動または宗教団体へ勧誘すること。\n")
					.append("(8)当社および利用者に無断で、利用者の個人情報、登録情報、利用履歴情報などを収集、開示または提供すること。\n")
					.append("(9)当社による本サービスの運営または他の利用者による本サービスの利用を妨害し、これらに支障を与えること。\n")
					.append("(10)サイト内に蓄積された情報を不正に書き換え、又は消去すること。\n")
					.append("(11)上記(1)から(10)のいずれかに該当する行為を援助または助長すること。\n")
					.append("(12)その他、当社が不適当と判断したこと。\n")
					.append("7.サービスの利用\n")
					.append("(1)ユーザーが戦国村を作ろう2を利用する際は、その利用に関する一切の責任とリスク（不利益を被るなど）をユーザー自身が負担することを承知したうえで行うことに同意するものとします。\n")
					.append("(2)当社は、必要に応じてユーザーのサービスの利用に関する諸規定を作成し、利用の制約をする権利を保有しています。\n")
					.append("(3)当社は、ユーザーの通信内容やサービス上のコンテンツを削除すること、または保存しなかったことについて一切責任を負いません。\n")
					.append("8.サービスの変更等\n")
					.append("当社は、ユーザーに予告無くサービス内容を変更する場合があります。\n")
					.append("変更した場合にも、ユーザーに対しては一切責任を負わないものとします。\n")
					.append("9.当社の責任の免除\n")
					.append("(1)当社は、本サービスに起因して利用者に生じたあらゆる損害について一切の責任を負いません。ただし、本サービスに関する当社と利用者との間の契約(本規約を含みます。)が消費者契約法に定める消費者契約となる場合、本項の免責規定は適用されません。\n")
					.append("(2)前項ただし書に定める場合であっても、当社は、当社の過失(重過失を除きます。以下、本項において同じ。)による債務不履行または不法行為により利用者に生じた損害のうち特別な事情から生じた損害(当社または利用者が損害発生につき予見し、または予見し得た場合を含みます。)について一切の責任を負いません。また、当社の過失による債務不履行または不法行為により利用者に生じた損害の賠償は利用者から当該損害が発生した月に受領した利用料の額を上限とします。\n")
					.append("10.補償\n")
					.append("(1)以下に起因または関連して生じたすべてのクレームや請求については、ユーザーの費用と責任で解決するものとします。\n")
					.append("1)ユーザーの本規約違反\n")
					.append("2)ユーザーがサービス中に送信および発信したコンテンツ\n")
					.append("3)ユーザーによるサービスの利用、またはこれに関連した一切の行動\n")
					.append("4)ユーザーによる第三者の権利侵害\n")
					.append("(2)(1)のクレームや請求への対応に関連して当社に費用が発生した場合または賠償金等の支払いを行った場合については、ユーザーは当該費用および賠償金等(当社が支払った弁護士費用を含む)を負担するものとします。\n")
					.append("(3)ユーザーが他人の名誉を毀損した場合、プライバシー権を侵害した場合、許諾なく第三者の個人情報を開示した場合、著作権法（昭和45年法律第48号）に違反する行為を行った場合その他他人の権利を侵害した場合には、当該ユーザーは自身の責任と費用において解決しなければならず、当社は一切の責任を負いません。\n")
					.append("11.リンクの扱いについて\n")
					.append("第三者が、サービス上から他のウェブサイトやリソースへのリンクを提供することがありますが、当社はこれらの外部リソースの有用性に対して一切責任を負いません。\n")
					.append("ユーザーは、当該サイトやリソースの利用について、ユーザー自身の責任において行うものとします。\n")
					.append("12.財産権\n")
					.append("(1)ユーザーが送信および発信したものを含め、サービスのすべてのページに関する財産権は当社が所有しています。\n")
					.append("(2)サービスに関連して使用されるすべてのソフトウェアは、知的財産権に関する法令等により保護されている財産権および営業秘密を包含しています。\n")
					.append("(3)サービス内のコンテンツは、著作権法、商標法、意匠法等により保護されています。\n")
					.append("13.安全\n")
					.append("当社は、当ウェブサイトの安全の確保に全力を尽くしますが、それを保証することはできません。当ウェブサイトの安全を保つには、皆様のご協力が不可欠です。\n")
					.append("(1)当ウェブサイトで不正な商用メッセージ(迷惑メールなど)を投稿することはできません。\n")
					.append("(2)利用者は他の人のコンテンツまたは情報を収集することはできません。また、弊社から事前に許可を得ることなく、自動化された手段(情報収集ボット、ロボット、スパイダー、スクレーパーなど)を使用して、当ウェブサイトにアクセスすることはできません。\n")
					.append("(3)当ウェブサイトで、ピラミッド商法など、非合法なマルチ商法を行うことはできません。\n")
					.append("(4)ウイルスまたはその他の悪質なコードをアップロードしないものとします。\n")
					.append("(5)他の人のログイン情報を求めたり、他の人のアカウントにアクセスすることはできません。\n")
					.append("(6)他の利用者に対するいじめ、脅迫、嫌がらせに当たる行為は禁止します。\n")
					.append("(7)次のようなコンテンツを投稿することはできません。差別的、脅迫的、またはわいせつなコンテンツや、暴力を誘発するようなコンテンツ、ヌード、露骨な、あるいは根拠のない暴力の描写が含まれるコンテンツ。\n")
					.append("(8)適切な年齢制限を設けることなく、アルコール関連、出会い目的、またはその他の成人向けコンテンツ(広告を含む)を含む外部のアプリケーションを開発または運営することはできません。\n")
					.append("(9)当ウェブサイトを使用して、非合法な行為、誤解を招く行為、悪質な行為、差別的な行為を行わないものとします。\n")
					.append("(10)本規約または当社ポリシーの違反を助長または推奨しないものとします。\n")
					.append("14.準拠法、裁判管轄\n")
					.append("ウェブサイトの利用ならびに本利用規定の解釈および適用は、他に別段の定めのない限り、日本国法に準拠するものとします。また、このウェブサイトの利用に関わる全ての紛争については、他に別段の定めのない限り、東京地方裁判所を第一審の専属管轄裁判所とします。\n")
					.append("15.利用規約違反について\n")
					.append("ユーザーが、本利用規約に違反するような行為等を発見された場合には当社までご連絡ください。\n")
					.append("2012年12月1日制定\n")
					.append("2017年1月4日最終改訂\n");

			// Uses the same request code 100 as the privacy dialog, so a callback cannot tell the
			// two dialogs apart by code; this one offers only a positive button.
			new MyDialogFragment.Builder(AboutActivity.this)
					.title("利用規約")
					.message(fb.toString())
					.requestCode(100)
					.positive("OK")
					.show();
		}
	};


	/**
	 * Both dialogs land here on a button press under request code 100; nothing in the activity
	 * changes as a result.
	 */
	@Override
	public void onMyDialogSucceeded(int requestCode, int which, Bundle values) {

	}

	/**
	 * Called on cancellation of either dialog; like the success callback it leaves the activity as
	 * it is.
	 */
	@Override
	public void onMyDialogCancelled(int requestCode, Bundle values) {

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A BgmManager is obtained through newIntance on each lifecycle call rather than kept in a
		// field, and the track is requested every time the activity returns to the foreground,
		// including after coming back from another screen.
		BgmManager bm = BgmManager.newIntance(this);
		bm.playSound( R.raw.game_maoudamashii_7_event09b );
	}

	@Override
	protected void onPause() {
		super.onPause();
		BgmManager bm = BgmManager.newIntance(this);
		// Only the mode is changed here; the playSound(-1) call waits until onStop, so nothing
		// further is sent while the activity is paused but may still be visible.
		bm.setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// playSound(-1) is sent only when the mode is still STOP_REQUESTED, so if anything changed
		// the mode between onPause and onStop, this call is skipped. For example, pause sets
		// STOP_REQUESTED, stop finds it unchanged, and -1 is passed instead of a raw resource id.
		if( BgmManager.newIntance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED ){
			BgmManager.newIntance(this).playSound( -1 );
		}
	}

}
