/*
 * Shows a bundled HTML guide about surname charms. It keeps the surname passed in its arguments so
 * the next screen can use it. Tapping a link whose address contains "omamori.html" replaces this
 * fragment in R.id.container with MyojiOmamoriSelectFragment and adds it to the back stack,
 * carrying myojiKanji along. All other links are swallowed, and the action bar title is set once
 * the activity exists.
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
 * 名字御守の使い方を表示するフラグメント
 */
public class HowToUseMyojiOmamoriFragment extends Fragment {
    private static final String ARG_PARAM1 = "myojiKanji";

    String myojiKanji = "";

    private OnFragmentInteractionListener mListener;

    public HowToUseMyojiOmamoriFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Bundle.getString returns null for a missing key, so with arguments but no surname
            // this becomes null rather than "".
            myojiKanji = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        
        View view = inflater.inflate(R.layout.howtouse_myoji_omamori, container, false);

        // HowTo呼び表示
        WebView webView = (WebView)view.findViewById(R.id.howToUseWebView);
        // Loaded from the app's assets, so no network is needed.
        webView.loadUrl("file:///android_asset/html/howToUseMyojiOmamori.html");
        // JavaScript の実行許可
        webView.getSettings().setJavaScriptEnabled(true);

        // 外部からリンクを開く設定
        webView.setWebViewClient(new WebViewClient(){
            public boolean shouldOverrideUrlLoading(WebView view, String url){

                if(url == null) return true;
                // 「omamori.html」リンククリックの場合
                if(url.contains("omamori.html")){
                    /**
                     * 「名字御守り選ぶ」ボタンリスナー
                     */
                    // フラグメントトランザクション
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putString("myojiKanji", myojiKanji);
                    MyojiOmamoriSelectFragment nextFragment = new MyojiOmamoriSelectFragment();
                    nextFragment.setArguments(bundle);
                    transaction.replace(R.id.container, nextFragment);
                    // Adding to the back stack lets the back button return to this guide.
                    transaction.addToBackStack(null);
                    transaction.commit();

                    return true;
                }
                // Returning true stops the WebView from following any other link.
                return true;
            }
        });

        return view;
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
    	
    	// ActionBarにタイトルをセット
        try {
        	// With no action bar, this call fails; the exception is only printed and the title
        	// stays unset.
        	getActivity().getActionBar().setTitle("名字御守について");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
    }

    /**
     * A callback type a host activity can implement to receive a Uri.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
