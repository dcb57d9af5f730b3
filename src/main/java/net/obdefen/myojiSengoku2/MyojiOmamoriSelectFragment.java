package net.obdefen.myojiSengoku2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import net.obdefen.util.billing.IabHelper;
import net.obdefen.util.billing.IabResult;
import net.obdefen.util.billing.Purchase;

/**
 * Chooses a myoji charm design (assets myoji_omamori/myoji_img_NN.png). A chosen design is bought
 * through IabHelper as the warlord charm is in SengokuOmamoriPreviewFragment, then
 * MyojiOmamoriCreatedFragment draws it. Minimal for now: no preview step.
 */
public class MyojiOmamoriSelectFragment extends Fragment {
    static final String SKU_OMAMORI = "23203";
    private static final String BILLING_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    static final int RC_REQUEST = 10001;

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

        String[] names = new String[0];
        try {
            names = getResources().getAssets().list("myoji_omamori");
        } catch (IOException e) {
        }
        Arrays.sort(names);
        LinearLayout designs = (LinearLayout) v.findViewById(R.id.linearLayout1);
        for (String name : names) {
            if (!name.matches("myoji_img_\\d\\d\\.png")) continue;
            final int omamoriId = Integer.parseInt(name.substring(10, 12));
            View row = inflater.inflate(R.layout.kamon_omamori_select_list, designs, false);
            try (InputStream in = getResources().getAssets().open("myoji_omamori/" + name)) {
                ((ImageView) row.findViewById(R.id.omamoriImageView)).setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (IOException e) {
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
                        mBillingHelper.flagEndAsync();
                        mBillingHelper.launchPurchaseFlow(getActivity(), SKU_OMAMORI, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
                            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                // Only a paid purchase makes the charm.
                                if (result.isFailure()) return;
                                mBillingHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                                    }
                                });
                                Bundle args = new Bundle();
                                args.putString("myojiKanji", name);
                                args.putInt("omamoriId", omamoriId);
                                args.putString("productId", SKU_OMAMORI);
                                Fragment created = new MyojiOmamoriCreatedFragment();
                                created.setArguments(args);
                                open(created);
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
