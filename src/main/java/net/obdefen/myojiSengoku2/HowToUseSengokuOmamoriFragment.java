/*
 * Shows the bundled usage page for the warlord charm feature in a WebView and turns a tap on a
 * charm link into a switch to the charm selection screen. onCreate copies the surname and ID from
 * the fragment arguments into fields, which default to "" and 0. The WebViewClient installed in
 * onCreateView passes those same two fields on as arguments to a new SengokuOmamoriSelectFragment.
 * That fragment replaces the container view and is pushed on the back stack. onActivityCreated
 * sets the action bar title.
 */
package net.obdefen.myojiSengoku2;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 武将御守の使い方をWebViewで表示するFragment
 */
public class HowToUseSengokuOmamoriFragment extends Fragment {
    /**
     * These are the argument keys read in onCreate; the same strings are written literally when
     * the values are passed on.
     */
    private static final String ARG_PARAM1 = "myojiKanji";
    private static final String ARG_PARAM2 = "comeFamousId";

    String myojiKanji = "";
    int comeFamousId = 0;

    private OnFragmentInteractionListener mListener;

    public HowToUseSengokuOmamoriFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().getString(ARG_PARAM1) !=  null) {
                myojiKanji = getArguments().getString(ARG_PARAM1);
            }
            // get() is used to test for the key because getInt alone would return 0 both for a
            // missing key and for a stored 0.
            if (getArguments().get(ARG_PARAM2) !=  null) {
                comeFamousId = getArguments().getInt(ARG_PARAM2);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // メニュー表示指示
    	setHasOptionsMenu(true);
        // Inflate the layout for this fragment
        View V = inflater.inflate(R.layout.howtouse_sengoku_omamori, container, false);

        //使い方のHTMLを表示（assets/html/howToUseSengokuOmamori.html）
        final WebView webView = (WebView) V.findViewById(R.id.howToUseWebView);
        webView.loadUrl("file:///android_asset/html/howToUseSengokuOmamori.html");
        webView.getSettings().setJavaScriptEnabled(true);
        //リンク遷移を横取りし、御守リンクなら御守選択画面へ
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL is swallowed with no navigation.
                if (url == null) {
                    return true;
                } else if (url.contains("omamori.html")) {

                    // The transaction runs on this fragment's manager, so the new screen takes
                    // R.id.container in the same activity.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        // 引数を設定
                    Bundle bundle = new Bundle();
                    bundle.putString("myojiKanji", myojiKanji);
                    bundle.putInt("comeFamousId", comeFamousId);
                    // Fragmentの生成
                    SengokuOmamoriSelectFragment hogeFragment = new SengokuOmamoriSelectFragment();
                    hogeFragment.setArguments(bundle);
                    // Fragmentの置換
                    transaction.replace(R.id.container, hogeFragment);
                        // 変更を反映
                    transaction.addToBackStack(null);
                    // Because of addToBackStack, pressing Back returns to this usage page.
                    transaction.commit();

                    return true;
                }
                // Every other URL is also claimed, so the WebView never leaves the usage page;
                // only links containing "omamori.html" do anything.
                return true;
            }
        });
        return V;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
        	// getActionBar() returns null when the activity has no action bar, and the resulting
        	// exception is caught and printed so the screen still opens.
        	getActivity().getActionBar().setTitle("武将御守について");

        }catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
