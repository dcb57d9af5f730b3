package net.obdefen.myojiSengoku2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;

import net.obdefen.util.billing.IabHelper;
import net.obdefen.util.billing.IabResult;
import net.obdefen.util.billing.Purchase;

/**
 * Chooses a myoji charm design (assets myoji_omamori/myoji_img_01..08.png) for the surname typed.
 * A chosen design is bought through IabHelper as the warlord charm is in
 * SengokuOmamoriPreviewFragment (storage permission, purchase, consume, "御守を購入しました。"), then
 * MyojiOmamoriCreatedFragment draws it. There is no preview step.
 */
public class MyojiOmamoriSelectFragment extends Fragment {
    static final String SKU_OMAMORI = "23203";
    private static final String BILLING_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    static final int RC_REQUEST = 10001;
    static final int REQUEST_CODE = 1;

    String myojiKanji = "";
    private IabHelper mBillingHelper;

    public MyojiOmamoriSelectFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // HowToUseMyojiOmamoriFragment may pass null.
        if (getArguments() != null && getArguments().getString("myojiKanji") != null) {
            myojiKanji = getArguments().getString("myojiKanji");
        }
        mBillingHelper = new IabHelper(getActivity(), BILLING_PUBLIC_KEY);
        mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        final View v = inflater.inflate(R.layout.myoji_omamori_select, container, false);
        ((EditText) v.findViewById(R.id.myojiKanjiEditText)).setText(myojiKanji);

        v.findViewById(R.id.historyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open(new OmamoriHistoryFragment());
            }
        });

        LinearLayout designs = (LinearLayout) v.findViewById(R.id.linearLayout1);
        for (int i = 1; i <= 8; i++) {
            final int omamoriId = i;
            View row = inflater.inflate(R.layout.kamon_omamori_select_list, designs, false);
            try {
                InputStream in = getResources().getAssets().open("myoji_omamori/myoji_img_" + String.format("%02d", i) + ".png");
                ((ImageView) row.findViewById(R.id.omamoriImageView)).setImageBitmap(BitmapFactory.decodeStream(in));
                in.close();
            } catch (Exception e) {
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmPurchase(((EditText) v.findViewById(R.id.myojiKanjiEditText)).getText().toString(), omamoriId);
                }
            });
            designs.addView(row);
        }

        return v;
    }

    void confirmPurchase(final String name, final int omamoriId) {
        new AlertDialog.Builder(getActivity())
                .setTitle("名字御守を作成")
                .setMessage("名字御守を作成しますか？(300円)")
                .setPositiveButton("作成する", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The created charm is saved to storage, so it is asked for first; the player taps again.
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                            return;
                        }
                        mBillingHelper.flagEndAsync();
                        mBillingHelper.launchPurchaseFlow(getActivity(), SKU_OMAMORI, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
                            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                // Only a paid purchase makes the charm.
                                if (result.isFailure()) return;
                                mBillingHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                                    }
                                });
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("完了")
                                        .setMessage("御守を購入しました。")
                                        .setCancelable(false)
                                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Bundle args = new Bundle();
                                                args.putString("myojiKanji", name);
                                                args.putInt("omamoriId", omamoriId);
                                                args.putString("productId", SKU_OMAMORI);
                                                Fragment created = new MyojiOmamoriCreatedFragment();
                                                created.setArguments(args);
                                                open(created);
                                            }
                                        })
                                        .show();
                            }
                        });
                    }
                })
                .setNegativeButton("キャンセル", null)
                .show();
    }

    void open(Fragment next) {
        getFragmentManager().beginTransaction().replace(R.id.container, next).addToBackStack(null).commit();
    }

    // The host activity hands the purchase result on to its fragments.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mBillingHelper == null || !mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBillingHelper != null) mBillingHelper.dispose();
        mBillingHelper = null;
    }
}
