/*
 * Lets the user type a surname, pick a warlord crest and choose one of eight omamori designs, then
 * opens SengokuOmamoriPreviewFragment with those choices. onCreate reads an optional surname and
 * comeFamousId from the arguments. onCreateView prefills the text field and builds one tappable
 * row per entry of bushoNames plus eight design rows from assets. A warlord tap sets bushoId and
 * refreshes the large crest and caption; a design tap reads bushoId and the current text at that
 * moment, so the warlord must be chosen first. When comeFamousId is non-zero the warlord list is
 * hidden and the crest comes from the comeFamous assets.
 */
package net.obdefen.myojiSengoku2;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;

public class SengokuOmamoriSelectFragment extends Fragment {
    /**
     * Read in onCreate; callers may leave either key out.
     */
    private static final String ARG_PARAM1 = "myojiKanji";
    private static final String ARG_PARAM2 = "comeFamousId";

    private OnFragmentInteractionListener mListener;

    private ProgressDialog progressDialog;
    MyojiSengoku2Data myojiSengoku2Data;

    int comeFamousId = 0;

    private String myojiKanji = "";
    /**
     * 1-based index into bushoNames and the busho_NN.png assets; stays 1 until a warlord row is
     * tapped.
     */
    private int bushoId = 1;
    String selectId = "0";
    /**
     * Entry at index k pairs with asset busho_(k+1).png, e.g. index 0 with busho_01.png, and the
     * loop below creates one row per entry, so a name added here needs its matching asset.
     */
    String[] bushoNames = {"織田信長", "武田信玄" , "上杉謙信" , "徳川家康" , "豊臣秀吉" ,
            "伊達政宗" , "真田信繁" , "黒田官兵衛" , "直江兼続" , "毛利元就" ,
            "島津貴久" , "北条氏康" , "大友宗麟" , "長宗我部元親" , "龍造寺隆信"};

    String str;
    String yuraiStr;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SengokuOmamoriSelectFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Each value is taken only when present; get() is used for the id because getInt
            // cannot tell a missing key from a stored 0.
            if(getArguments().getString(ARG_PARAM1) != null) myojiKanji = getArguments().getString(ARG_PARAM1);
            if(getArguments().get(ARG_PARAM2) != null) comeFamousId = getArguments().getInt(ARG_PARAM2);
        }

        myojiSengoku2Data = MyojiSengoku2Data.getInstance(getActivity(), getResources().getAssets());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // ActionBarのアイコンを使う
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.sengoku_omamori_select, container, false);

        EditText etTemp = (EditText)v.findViewById(R.id.myojiKanjiEditText);
        // Prefills only a non-empty surname, so the layout's own text or hint stays otherwise.
        if(myojiKanji != null && myojiKanji.length() != 0) etTemp.setText(myojiKanji);
        etTemp.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Enter on key down hides the keyboard and returns true, so the field does not
                // receive it; every other key returns false and is handled normally.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    // Enter key action
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            // キーボードを隠す
                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            return true;
                    }
                }
                return false;
            }
        });

        Button historyButton;
        historyButton = (Button)v.findViewById(R.id.historyButton);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment omamoriHistoryFragment = new OmamoriHistoryFragment();
                // The tag lets the history fragment be found by name later, and the back stack
                // entry makes back return to this screen.
                ft.replace(R.id.container, omamoriHistoryFragment, "OmamoriHistoryFragment");
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        InputStream in;
        Bitmap result_bitmap;
        ImageView imageView;
        // Rows are inflated without a parent and then attached with addView.
        LayoutInflater inf = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout ll = (LinearLayout)v.findViewById(R.id.linearLayout2);

        if(comeFamousId == 0) {
            // Counting from 1 makes i match both the asset number and bushoId, e.g. i = 15 loads
            // busho_15.png and its caption uses bushoNames[14].
            for (int i = 1; i <= bushoNames.length; i++) {
                View v1 = inf.inflate(R.layout.sengoku_omamori_select_list, null);
                imageView = (ImageView) v1.findViewById(R.id.sengokuOmamoriImageView);
                try {
                    in = getResources().getAssets().open("sengoku_omamori/busho_" + String.format("%02d", i) + ".png");
                    result_bitmap = BitmapFactory.decodeStream(in);
                    SoftReference srBitmap = new SoftReference(result_bitmap); // 下の行のBitmapImageViewに渡す値を、引数に受け取ったBitmap型のbitmapオブジェクトではなく、SoftReference型のオブジェクトにする
                    imageView.setImageBitmap((Bitmap) srBitmap.get()); // (Bitmap)がないとエラーが出る
                    in.close();
                } catch (Exception e) {
                }

                // The loop variable changes each pass and cannot be captured by the listener, so
                // each row keeps its own copy.
                int finalI = i;
                v1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The outer v is the fragment's root view from onCreateView, not the
                        // tapped row, so the large crest and caption are updated in place.
                        bushoId = finalI;
                        InputStream in;
                        Bitmap bitmap;
                        ImageView imageView = (ImageView)v.findViewById(R.id.kamonImageView);
                        try{
                            in = getResources().getAssets().open("sengoku_omamori/busho_" + String.format("%02d", bushoId) + ".png");
                            bitmap = BitmapFactory.decodeStream(in);
                            SoftReference srBitmap = new SoftReference(bitmap); // 下の行のBitmapImageViewに渡す値を、引数に受け取ったBitmap型のbitmapオブジェクトではなく、SoftReference型のオブジェクトにする
                            imageView.setImageBitmap((Bitmap) srBitmap.get()); // (Bitmap)がないとエラーが出る
                            in.close();
                        } catch (Exception e) {}

                        TextView textView = (TextView)v.findViewById(R.id.bushoTextView);
                        textView.setText("選択中の武将：" + bushoNames[bushoId -1]);
                    }
                });

                ll.addView(v1);
            }
        }else{
            // With a non-zero comeFamousId the warlord cannot be changed, and bushoId stays 1 when
            // it is passed on.
            ll.setVisibility(View.GONE);
        }

        LinearLayout ll2 = (LinearLayout)v.findViewById(R.id.linearLayout1);
        // Eight design rows use the list images sengoku_img_01.png to sengoku_img_08.png; the
        // number becomes omamoriId, and the preview then loads sengoku_img_NN_preview.png.
        for(int i = 1; i <= 8; i++) {
            View v1 = inf.inflate(R.layout.kamon_omamori_select_list, null);
            imageView = (ImageView) v1.findViewById(R.id.omamoriImageView);
            try {
                in = getResources().getAssets().open("sengoku_omamori/sengoku_img_" + String.format("%02d", i) + ".png");
                result_bitmap = BitmapFactory.decodeStream(in);
                SoftReference srBitmap = new SoftReference(result_bitmap); // 下の行のBitmapImageViewに渡す値を、引数に受け取ったBitmap型のbitmapオブジェクトではなく、SoftReference型のオブジェクトにする
                imageView.setImageBitmap((Bitmap) srBitmap.get()); // (Bitmap)がないとエラーが出る
                in.close();
            } catch (Exception e) {
            }

            int finalI = i;
            v1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // キーボードを隠す
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    // Read at tap time through getView(), so edits made after prefilling are
                    // passed on; an empty field passes "".
                    EditText etText = (EditText)getView().findViewById(R.id.myojiKanjiEditText);

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment sengokuOmamoriPreviewFragment = new SengokuOmamoriPreviewFragment();
                    Bundle args = new Bundle();
                    args.putInt("bushoId", bushoId);
                    args.putString("myojiKanji", etText.getText().toString());
                    // The tapped row's own number, e.g. the third row sends omamoriId 3.
                    args.putInt("omamoriId", finalI);
                    args.putInt("comeFamousId", comeFamousId);
                    sengokuOmamoriPreviewFragment.setArguments(args);
                    ft.replace(R.id.container, sengokuOmamoriPreviewFragment, "SengokuOmamoriPreviewFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });

            ll2.addView(v1);
        }

        imageView = (ImageView) v.findViewById(R.id.kamonImageView);
        try {
            // Same image rule as the preview screen, so the crest shown here matches the one it
            // will show.
            if(comeFamousId == 0) {
                in = getResources().getAssets().open("sengoku_omamori/busho_" + String.format("%02d", bushoId) + ".png");
                result_bitmap = BitmapFactory.decodeStream(in);
                SoftReference srBitmap = new SoftReference(result_bitmap); // 下の行のBitmapImageViewに渡す値を、引数に受け取ったBitmap型のbitmapオブジェクトではなく、SoftReference型のオブジェクトにする
                imageView.setImageBitmap((Bitmap) srBitmap.get()); // (Bitmap)がないとエラーが出る
                in.close();
            } else {
                in = getResources().getAssets().open("comeFamous/comeFamous" + comeFamousId + ".png");
                result_bitmap = BitmapFactory.decodeStream(in);
                SoftReference srBitmap = new SoftReference(result_bitmap); // 下の行のBitmapImageViewに渡す値を、引数に受け取ったBitmap型のbitmapオブジェクトではなく、SoftReference型のオブジェクトにする
                imageView.setImageBitmap((Bitmap) srBitmap.get()); // (Bitmap)がないとエラーが出る
                in.close();
            }
        } catch (Exception e) {
        }
        TextView textView = (TextView)v.findViewById(R.id.bushoTextView);
        if(comeFamousId == 0) {
            // bushoId is 1-based, so the name is at bushoId - 1; with the initial value 1 this is
            // the first entry.
            textView.setText("選択中の武将：" + bushoNames[bushoId - 1]);
        } else {
            textView.setText("");
        }

        return v;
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
            // ActionBarのタイトルを変更
            getActivity().getActionBar().setTitle("武将御守を作る");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
