/*
 * Shows the omamori history rows from SqliteUserData, each with its creation time, name and image,
 * and lets the user copy a row's image out. A tap first checks write-storage permission. Without
 * it, the tap either requests permission once or, after an earlier request or denial, points the
 * user to the app settings page. With permission, a confirmation dialog calls saveImage. saveImage
 * decodes the app-private image, re-encodes it as JPEG and passes the new file to the media
 * scanner, falling back to private storage when external storage isn't mounted; a dialog then
 * reports the outcome.
 */
package net.obdefen.myojiSengoku2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class OmamoriHistoryFragment extends Fragment {
    ListView listView;

    /**
     * Replaced in onCreateView by getOmamoriHistory. The adapter reads "createdDate", "namae" and
     * "imageName" from each row map.
     */
    List<Map<String, Object>> omamoriHistory = new ArrayList<>();
    SqliteUserData sqliteUserData;

    static final int REQUEST_CODE = 1;
    /**
     * Return codes of sdcardWriteReady, used by saveImage to choose where the copy goes.
     */
    private static final int SAVE_TO_SD = 0;
    private static final int SAVE_TO_LOCAL = 1;

    private OnFragmentInteractionListener mListener;
    private ProgressDialog progressDialog;

    public OmamoriHistoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Must be set before onCreateView reads the history from it.
        sqliteUserData = SqliteUserData.getInstance(getActivity(), getResources().getAssets());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.omamori_history, container, false);

        // Reloaded each time the view is created, so the list matches the database at that moment.
        omamoriHistory = sqliteUserData.getOmamoriHistory();

        listView = (ListView)rootView.findViewById(R.id.list);
        //アダプター
        final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each call inflates a new row instead of reusing convertView.
                View view = layoutInflater.inflate(R.layout.omamori_history_list, null);
                // A bad row (missing key, non-numeric date, unreadable image) is logged, and the
                // partly filled row is still returned so the list keeps working.
                try {
                    TextView textView = (TextView)view.findViewById(R.id.textView);
                    // createdDate holds seconds and Date wants milliseconds, so a stored 60
                    // becomes 60000.
                    Date d = new Date( Long.parseLong(omamoriHistory.get(position).get("createdDate").toString()) * 1000 );
                    textView.setText("作成日時：" + new SimpleDateFormat("yyyy/MM/dd HH:mm").format(d) + "\n名前：" + omamoriHistory.get(position).get("namae").toString());

                    ImageView imageView = (ImageView)view.findViewById(R.id.imageView);

                    File imageFile = new File(getActivity().getFilesDir(), omamoriHistory.get(position).get("imageName").toString());
                    // When the file is missing, the ImageView is left empty instead of letting
                    // openFileInput throw.
                    if(imageFile.exists() == true){
                        imageView.setImageBitmap(decodePrivateImage(omamoriHistory.get(position).get("imageName").toString()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return view;
            }

            @Override
            public Object getItem(int position) {
                return omamoriHistory.get(position);
            }

            @Override
            public int getCount() {
                return omamoriHistory.size();
            }

            @Override
            public long getItemId(int position) {
                return position;
            }
        };

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Without write access this handler only deals with the permission and returns, so
                // after granting it the user must tap the row again to copy.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // After a denial, the user is sent to the app's settings page, because the
                    // request dialog may no longer appear. A denial with "don't ask again" shows no
                    // rationale, so an earlier request counts as a denial too.
                    SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            || prefs.getBoolean("storagePermissionRequested", false)) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("お知らせ")
                                .setMessage("ストレージへのアクセスを許可してください")
                                .setNegativeButton("キャンセル", null)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.parse("package:"+getActivity().getPackageName());
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                })
                                .show();
                    }else{
                        // The flag is written before the request, so the next tap without
                        // permission goes to the settings dialog even when no rationale is
                        // offered.
                        prefs.edit().putBoolean("storagePermissionRequested", true).commit();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                    }
                    return;
                }
                // Declared final so the positive button's listener, which runs later, copies this
                // row's image.
                final Map omamoriInfo = omamoriHistory.get(i);
                new AlertDialog.Builder(getActivity())
                        .setTitle("画像をコピー")
                        .setMessage("アルバムに画像をコピーすると、待ち受け画面などで画像が利用できるようになります")
                        .setNegativeButton("キャンセル", null)
                        .setPositiveButton("画像をコピー", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The boolean from saveImage decides which of the two result
                                // dialogs appears.
                                if(saveImage(omamoriInfo.get("imageName").toString()) == true){
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("フォトアルバムへ保存しました")
                                            .setPositiveButton("OK", null)
                                            .show();
                                }else{
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("お知らせ")
                                            .setMessage("画像を保存できませんでした")
                                            .setPositiveButton("OK", null)
                                            .show();
                                }
                            }
                        })
                        .show();
            }
        });
        return rootView;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart(){
        super.onStart();
        try{
            if(isAdded() == false){
                return;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        try{
            // getActionBar can return null; the resulting exception is logged and the title stays
            // unset.
            getActivity().getActionBar().setTitle("御守履歴");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
        // Hides the close item while this history list is shown.
        menu.findItem(R.id.menu_close).setVisible(false);
    }

    private boolean saveImage(String fileName) {
        // When external storage is mounted, the copy goes into a shared folder under its root;
        // otherwise it goes to the app's private files directory.
        if (sdcardWriteReady() == SAVE_TO_SD) {
            File saveDir = new File(Environment.getExternalStorageDirectory().getPath() + "/myojiOmamori/");
            if (!saveDir.exists()) {
                // If creating the folder fails, opening the output stream below throws and the
                // method returns false.
                saveDir.mkdir();
            }
            String filePath = saveDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
            File savefile = new File(filePath);

            // Files are named by the current millisecond. The loop keeps reading the clock until
            // the name is unused, so two saves in the same millisecond don't overwrite each other.
            while (savefile.exists()) {
                filePath = saveDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
                savefile = new File(filePath);
            }

            FileOutputStream fos1 = null;
            try {
                fos1 = new FileOutputStream(savefile);
                Bitmap mImageBitmap = decodePrivateImage(fileName);
                // Always re-encodes as JPEG at quality 70. If the source can't be decoded,
                // decodeStream returns null and this call throws, which ends in false.
                mImageBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos1);
                fos1.flush();
                fos1.close();
                // Nulling the stream after the close tells the catch block nothing is open, so a
                // later failure doesn't delete the finished file.
                fos1 = null;

                String[] paths = new String[]{filePath};
                String[] mimeType = new String[]{"image/jpeg"};
                // The scan makes the new JPEG visible to gallery apps; its completion is only
                // logged.
                MediaScannerConnection.scanFile(getActivity().getApplicationContext(), paths, mimeType, mScanCompletedListener);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                if (fos1 != null) {
                    try {
                        fos1.close();
                    } catch (IOException ignored) {
                    }
                    // Deletes only a file whose stream was still open, which removes a partial
                    // write.
                    savefile.delete();
                }
                return false;
            }
        } else if (sdcardWriteReady() == SAVE_TO_LOCAL) {
            // Fallback copy in private storage, named by the current millisecond with no check for
            // an existing name.
            String filePath = new File(getActivity().getFilesDir(), System.currentTimeMillis() + ".jpg").getAbsolutePath();
            File savefile = new File(filePath);

            try {
                FileOutputStream fos2 = new FileOutputStream(savefile);
                Bitmap mImageBitmap = decodePrivateImage(fileName);
                mImageBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos2);
                fos2.flush();
                fos2.close();

                String[] paths = new String[]{filePath};
                String[] mimeType = new String[]{"image/jpeg"};
                MediaScannerConnection.scanFile(getActivity().getApplicationContext(), paths, mimeType, mScanCompletedListener);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return true;
        }
    }

    MediaScannerConnection.OnScanCompletedListener mScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(String path, Uri uri) {
            Log.v("OnScanCompletedListener", "Scan completed: path = " + path);
        }
    };

    /**
     * Reads by name from the app-private files directory, and closes the stream in finally even
     * when decoding throws. openFileInput throws FileNotFoundException for a missing file.
     */
    private Bitmap decodePrivateImage(String fileName) throws IOException {
        FileInputStream fis = getActivity().openFileInput(fileName);
        try {
            return BitmapFactory.decodeStream(fis, null, null);
        } finally {
            fis.close();
        }
    }

    private int sdcardWriteReady() {
        // Any other state, including a read-only mount, selects private storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return SAVE_TO_SD;
        } else {
            return SAVE_TO_LOCAL;
        }
    }
}
