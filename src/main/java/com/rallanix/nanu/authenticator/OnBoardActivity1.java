/*
 * Runs the first onboarding screen. It records the screen size and the current step, lists the
 * languages the device supports in a spinner, copies bundled asset files to internal storage once,
 * and on Android M and later hides the language picker until the runtime permissions are granted.
 * init builds the permission snapshot and the language rows that checkPermissions,
 * createRequestPermissions and the spinner listener read later, so it must run before them.
 * Permission outcomes switch between two posted runnables that toggle the same three views.
 * Picking a language stores it, applies it to the resources and moves on to OnBoardActivity2,
 * while returning from the system settings screen restarts this activity so the permission
 * snapshot is rebuilt.
 */
package com.rallanix.nanu.authenticator;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.rallanix.nanu.R;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.utils.GifMovieView;
import com.rallanix.nanu.utils.NanuService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Locale;

public class OnBoardActivity1 extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_PERMISSIONS = 0;

    private SettingsManager settingsManager = null;
    private Spinner spnSpinner = null;
    private LinearLayout askPhonePermissionLayout = null;
    private GifMovieView gif1 = null;
    private int screenWidth;
    private int screenHeight;
    /**
     * Grant states captured once in init, index-aligned with MANIFEST_PERMISSIONS. They are not
     * refreshed after the user answers a permission dialog, so a fresh snapshot needs a new init,
     * which onActivityResult gets by restarting the activity.
     */
    private int [] CHK_PERMISSION_KEYS;
    /**
     * Permission names that are requested together; keep the same order as CHK_PERMISSION_KEYS so
     * an index refers to the same permission in both arrays.
     */
    private String [] MANIFEST_PERMISSIONS;
    /**
     * Language rows of the form {label, language code}. Row 0 is the prompt with an empty code, so
     * spinner position i maps directly to records[i].
     */
    String[][] records;
    String[] languageArray = null;
    /**
     * Main-thread handler used to post the view-visibility runnables; deinit nulls it, so no new
     * posts happen after destroy.
     */
    private Handler permissionHandler = null;

    private View rootView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Layout inflation, settings access and init are guarded against OutOfMemoryError; if it
        // is thrown, the rest of onCreate still runs with whatever fields were set by then.
        try {
            setContentView(R.layout.activity_onboard1);
            rootView = findViewById(android.R.id.content);
            settingsManager = new SettingsManager(OnBoardActivity1.this);
            init();
            initScreenSize();
        }catch (java.lang.OutOfMemoryError err){
            err.printStackTrace();
        }

        // Runtime permissions exist only from M on. Below that they are granted at install, so
        // init sends the install tracking directly instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        }

        final Button btnAllow = (Button) findViewById(R.id.btnAllow);
        btnAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the whole permission set; the answers arrive in
                // onRequestPermissionsResult.
                createRequestPermissions();
            }
        });

    }

    @Override
    protected void onResume(){
        super.onResume();
    }


    /**
     * init
     */
    private void init(){
        // Records in settings that the user is on onboarding step 1.
        settingsManager.putInt("prefCurrentActivity", 1);
        settingsManager.commit();

        spnSpinner = (Spinner) findViewById(R.id.spnLanguage);
        askPhonePermissionLayout = (LinearLayout) findViewById(R.id.askPhonePermissionLayout);

        gif1 = (GifMovieView) findViewById(R.id.gif);
        gif1.setMovieResource(R.drawable.hello);
        permissionHandler = new Handler(Looper.getMainLooper());



        // The checkSelfPermission results are taken now; later checks read these stored values,
        // not the live permission state.
        CHK_PERMISSION_KEYS = new int[]{
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE),
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS),
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS),
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO),
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        };

        MANIFEST_PERMISSIONS = new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        };

        boolean isLocaleSupported_en = false;
        boolean isLocaleSupported_de = false;
        boolean isLocaleSupported_es = false;
        boolean isLocaleSupported_fr = false;
        boolean isLocaleSupported_hi = false;
        boolean isLocaleSupported_in = false;
        boolean isLocaleSupported_it = false;
        boolean isLocaleSupported_ja = false;
        boolean isLocaleSupported_ko = false;
        boolean isLocaleSupported_pt = false;
        boolean isLocaleSupported_ru = false;
        boolean isLocaleSupported_th = false;
        boolean isLocaleSupported_vi = false;
        boolean isLocaleSupported_zh = false;

        // Marks which of the fourteen app languages appear among the locales the runtime reports.
        // A language counts once however many country variants it has.
        Locale[] availableLocaleList = Locale.getAvailableLocales();
        for(int i=0;i<availableLocaleList.length;i++){
            if (availableLocaleList[i].getLanguage().equals("en")) {
                isLocaleSupported_en = true;
            }
            if (availableLocaleList[i].getLanguage().equals("de")) {
                isLocaleSupported_de = true;
            }
            if (availableLocaleList[i].getLanguage().equals("es")) {
                isLocaleSupported_es = true;
            }
            if (availableLocaleList[i].getLanguage().equals("fr")) {
                isLocaleSupported_fr = true;
            }
            if (availableLocaleList[i].getLanguage().equals("hi")) {
                isLocaleSupported_hi = true;
            }
            if (availableLocaleList[i].getLanguage().equals("in")) {
                isLocaleSupported_in = true;
            }
            if (availableLocaleList[i].getLanguage().equals("it")) {
                isLocaleSupported_it = true;
            }
            if (availableLocaleList[i].getLanguage().equals("ja")) {
                isLocaleSupported_ja = true;
            }
            if (availableLocaleList[i].getLanguage().equals("ko")) {
                isLocaleSupported_ko = true;
            }
            if (availableLocaleList[i].getLanguage().equals("pt")) {
                isLocaleSupported_pt = true;
            }
            if (availableLocaleList[i].getLanguage().equals("ru")) {
                isLocaleSupported_ru = true;
            }
            if (availableLocaleList[i].getLanguage().equals("th")) {
                isLocaleSupported_th = true;
            }
            if (availableLocaleList[i].getLanguage().equals("vi")) {
                isLocaleSupported_vi = true;
            }
            if (availableLocaleList[i].getLanguage().equals("zh")) {
                isLocaleSupported_zh = true;
            }
        }

        // Counts the supported languages so the table can be sized exactly: one row for each, plus
        // the prompt row.
        int totalSupportedLocale = 0;
        if (isLocaleSupported_en) {
            totalSupportedLocale++;
        }
        if (isLocaleSupported_de) {
            totalSupportedLocale++;
        }
        if (isLocaleSupported_es) {
            totalSupportedLocale++;
        }
        if (isLocaleSupported_fr) {
            totalSupportedLocale++;
        }
        if (isLocaleSupported_hi) {
            totalSupportedLocale++;
        }
        if (isLocaleSupported_in) {
            totalSupportedLocale++;
        }
        if (isLocaleSupported_it) {
            totalSupportedLocale++;
        }
        if (isLocaleSupported_ja) {
            totalSupportedLocale++;
        }
        if (isLocaleSupported_ko) {
            totalSupportedLocale++;
        }
        if (isLocaleSupported_pt) {
            totalSupportedLocale++;
        }
        if (isLocaleSupported_ru) {
            totalSupportedLocale++;
        }
        if (isLocaleSupported_th) {
            totalSupportedLocale++;
        }
        if (isLocaleSupported_vi) {
            totalSupportedLocale++;
        }
        if (isLocaleSupported_zh) {
            totalSupportedLocale++;
        }

        // Next free row; it starts at 1 because row 0 holds the prompt.
        int localeIndex = 1;

        // Array.newInstance with {n + 1, 2} builds a rectangular String[n + 1][2]. For example,
        // with only en and de supported the table has 3 rows: the prompt, {"english", "en"} and
        // {"deutsch", "de"}.
        int[] dimensions = new int[]{totalSupportedLocale + 1, 2};
        records = (String[][]) Array.newInstance(String.class, dimensions);
        records[0][0] = getString(R.string.select_language);
        records[0][1] = "";

        // Rows are filled in this fixed order and unsupported languages are skipped, so
        // localeIndex ends equal to records.length. Each label is the language's name in that
        // language itself, lowercased.
        if (isLocaleSupported_en) {
            Locale locale_supported = new Locale("en");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex++;
        }
        if (isLocaleSupported_de) {
            Locale locale_supported = new Locale("de");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex++;
        }
        if (isLocaleSupported_es) {
            Locale locale_supported = new Locale("es");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex++;
        }
        if (isLocaleSupported_fr) {
            Locale locale_supported = new Locale("fr");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex++;
        }
        if (isLocaleSupported_hi) {
            Locale locale_supported = new Locale("hi");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex++;
        }
        if (isLocaleSupported_in) {
            Locale locale_supported = new Locale("in");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex++;
        }
        if (isLocaleSupported_it) {
            Locale locale_supported = new Locale("it");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex++;
        }
        if (isLocaleSupported_ja) {
            Locale locale_supported = new Locale("ja");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex++;
        }
        if (isLocaleSupported_ko) {
            Locale locale_supported = new Locale("ko");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex++;
        }
        if (isLocaleSupported_pt) {
            Locale locale_supported = new Locale("pt");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex++;
        }
        if (isLocaleSupported_ru) {
            Locale locale_supported = new Locale("ru");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex++;
        }
        if (isLocaleSupported_th) {
            Locale locale_supported = new Locale("th");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex++;
        }
        if (isLocaleSupported_vi) {
            Locale locale_supported = new Locale("vi");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported).toLowerCase();
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex++;
        }
        if (isLocaleSupported_zh) {
            Locale locale_supported = new Locale("zh");
            records[localeIndex][0] = locale_supported.getDisplayLanguage(locale_supported);
            records[localeIndex][1] = locale_supported.getLanguage();
            localeIndex++;
        }

        // Labels handed to the adapter, in the same order as records so a spinner position indexes
        // both.
        String[] languageArray = new String[records.length];
        for (int i = 0; i < records.length; i++) {
            languageArray[i] = records[i][0];
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(OnBoardActivity1.this, R.layout.dropdown_language, languageArray);
        dataAdapter.setDropDownViewResource(R.layout.dropdown_item_language);
        spnSpinner.setAdapter(dataAdapter);
        spnSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                // Position 0 is the prompt row and is ignored. Any other position looks up its
                // code in records, and the code falls back to "en" if that lookup fails.
                if (i > 0) {
                    String localeCode = "en";
                    try{
                        if (records != null) {
                            localeCode = records[i][1];
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                    try{
                        // The choice is stored under "locale" before it is applied so it lasts
                        // beyond this activity; setLocale only affects later resource lookups.
                        settingsManager.putString("locale", localeCode);
                        settingsManager.commit();
                        setLocale(localeCode);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                    // Leaves this screen for the next onboarding step once a language has been
                    // chosen.
                    saveLanguage();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The "installed" flag in the default shared preferences is set only when every file and
        // folder was copied, so a partial failure makes the copy run again on the next launch.
        if(!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("installed", false)){
            if (copyAssetFolder(getAssets(), "files", "/data/data/com.rallanix.nanu/files")) {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("installed", true).commit();
            }
        }

        // Below M there is no permission step, so install tracking is sent here; from M on it is
        // sent once READ_PHONE_STATE is granted. Each call has its own try, so a failure in the
        // first does not skip the second.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            try{
                NanuService.sendInstallationTrackEvent(OnBoardActivity1.this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try{
                NanuService.sendInstallationTrackInstall(OnBoardActivity1.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Recursively copies an asset directory into a filesystem path, creating the directories as
     * needed. Names containing a dot are copied as files and the rest are treated as subfolders.
     * res is ANDed with each child's result, so one failed child makes the whole call return false
     * while the remaining children are still copied. An empty listing returns true, and any
     * exception while listing returns false.
     */
    private static boolean copyAssetFolder(AssetManager assetManager, String fromAssetPath, String toPath) {
        try {
            String[] files = assetManager.list(fromAssetPath);
            boolean res = true;

            new File(toPath).mkdirs();

            for (String file : files)
                if (file.contains("."))
                    res &= copyAsset(assetManager, fromAssetPath + "/" + file, toPath + "/" + file);
                else
                    res &= copyAssetFolder(assetManager, fromAssetPath + "/" + file, toPath + "/" + file);

            return res;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Copies one asset to toPath. An existing file is overwritten because FileOutputStream
     * truncates it. Any exception returns false, which lets copyAssetFolder report the failure.
     */
    private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
        try {
            InputStream in;
            OutputStream out;
            in = assetManager.open(fromAssetPath);
            new File(toPath).createNewFile();
            out = new FileOutputStream(toPath);
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();

            return true;
        } catch(Exception e) {
            e.printStackTrace();

            return false;
        }
    }



    /**
     * Streams the data in 1 KB chunks until read returns -1 and writes only the count actually
     * read, so a final partial chunk of, say, 300 bytes writes 300 bytes. Neither stream is closed
     * here; the caller closes them.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * init screen size
     */
    private void initScreenSize(){
        // Stores the default display size in pixels under prefDeviceWidth and prefDeviceHeight in
        // settings.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        settingsManager.putInt("prefDeviceWidth", screenWidth);
        settingsManager.putInt("prefDeviceHeight", screenHeight);
        settingsManager.commit();
    }

    /**
     * saveLanguage
     */
    private void saveLanguage(){
        if(spnSpinner.getSelectedItemPosition() != spnSpinner.getAdapter().getCount()){
            // finish is called before OnBoardActivity2 starts, so Back does not return to this
            // step.
            finish();
            Intent i = new Intent(OnBoardActivity1.this, OnBoardActivity2.class);
            startActivity(i);
        }
    }


    /**
     * Sets the given language code as the locale of the Resources configuration, in place. Text
     * already on screen is not reloaded by this call; only later resource lookups see the new
     * locale.
     */
    public void setLocale(String lang) {
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }

    private void checkPermissions() {
        int count = 0;

        for (int check : CHK_PERMISSION_KEYS) {
            if (check == PackageManager.PERMISSION_GRANTED) {
                count += 1;
            }
        }

        // If every snapshot entry is granted, the language picker is shown; otherwise the
        // permission request layout is shown. The change is posted, so it runs on the main thread
        // after onCreate returns.
        if (count == CHK_PERMISSION_KEYS.length) {
            if(permissionHandler != null){
                permissionHandler.post(displayOnboardActivity1Runnable);
            }
        } else {
            if(permissionHandler != null){
                permissionHandler.post(displayPermissionsRequestRunnable);
            }
        }
    }

    /**
     * State for when the permissions are granted: the request layout is hidden and the spinner and
     * animation are shown. The try absorbs failures such as the views being null when the runnable
     * runs after deinit.
     */
    private final Runnable displayOnboardActivity1Runnable = new Runnable() {
        @Override
        public void run() {
            try{
                askPhonePermissionLayout.setVisibility(View.GONE);
                spnSpinner.setVisibility(View.VISIBLE);
                gif1.setVisibility(View.VISIBLE);
            } catch (Exception err){
                err.printStackTrace();
            }
        }
    };

    /**
     * The opposite state to displayOnboardActivity1Runnable: only the request layout is visible.
     */
    private final Runnable displayPermissionsRequestRunnable = new Runnable() {
        @Override
        public void run() {
            try{
                askPhonePermissionLayout.setVisibility(View.VISIBLE);
                spnSpinner.setVisibility(View.GONE);
                gif1.setVisibility(View.GONE);
            } catch (Exception err){
                err.printStackTrace();
            }
        }
    };

    /**
     * At the first snapshot entry that is not granted, it requests every permission in
     * MANIFEST_PERMISSIONS in one call and returns. If the snapshot shows all of them granted,
     * nothing is requested.
     */
    private void createRequestPermissions(){
        int count = 1;
        for(int check : CHK_PERMISSION_KEYS) {
            if(check != PackageManager.PERMISSION_GRANTED) {
                if(count++ <= CHK_PERMISSION_KEYS.length) {
                    ActivityCompat.requestPermissions(OnBoardActivity1.this, MANIFEST_PERMISSIONS, PERMISSION_REQUEST_PERMISSIONS);
                    return;
                }
            }
        }
    }

    /**
     * Used when a permission is denied and the system will no longer show its request dialog. OK
     * opens this app's details page in system settings with request code 0, which onActivityResult
     * handles.
     */
    private void showPermissionSettingsDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(OnBoardActivity1.this).create();
        alertDialog.setMessage("For Nanu to work properly. Go to Settings and please enable all permissions to use the app.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                intent.putExtra("finishActivityOnSaveCompleted", true);
                startActivityForResult(intent, 0);
            }
        });

        alertDialog.show();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case PERMISSION_REQUEST_PERMISSIONS: {
                // Results are handled in order and each reaction is posted, so the last runnable
                // posted decides what is visible. For example, READ_PHONE_STATE granted and then
                // CAMERA denied with a rationale posts the picker state and then the request
                // state, which leaves the request layout shown.
                for (int i = 0, len = permissions.length; i < len; i++) {
                    String permission = permissions[i];

                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        // After a denial, a false rationale flag means the system will not ask
                        // again, so the user is sent to settings and the loop stops at this
                        // permission.
                        boolean showRationale = shouldShowRequestPermissionRationale(permission);
                        if (!showRationale) {
                            showPermissionSettingsDialog();
                            break;
                        } else {
                            // Denied, but the system can still ask again: the request layout is
                            // shown so the user can press Allow once more.
                            for(String perm : MANIFEST_PERMISSIONS){
                                if(perm.equals(permission)){
                                    if(permissionHandler != null){
                                        permissionHandler.post(displayPermissionsRequestRunnable);
                                    }
                                    break;
                                }
                            }
                        }
                    } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                        try{
                            NanuService.sendInstallationTrackEvent(OnBoardActivity1.this);
                        }catch (Exception err){
                            err.printStackTrace();
                        }

                        try{
                            NanuService.sendInstallationTrackInstall(OnBoardActivity1.this);
                        }catch (Exception err){
                            err.printStackTrace();
                        }

                        for(String perm : MANIFEST_PERMISSIONS){
                            if(permission.equals(perm)){
                                if(permissionHandler != null){
                                    permissionHandler.post(displayOnboardActivity1Runnable);
                                }
                            }
                        }
                    }
                }
            }

            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the settings screen opened by showPermissionSettingsDialog. The
        // activity is finished and started fresh so that init takes a new permission snapshot.
        switch (requestCode) {
            case 0:
                finish();
                Intent refreshIntent = new Intent(getApplicationContext(), OnBoardActivity1.class);
                startActivity(refreshIntent);
                break;
        }
    }

    @Override
    protected void onDestroy(){
        // deinit runs before super.onDestroy. Runnables already queued can still run afterwards
        // and rely on their try blocks.
        deinit();
        super.onDestroy();
        Runtime.getRuntime().gc();
    }

    /**
     * Recursively detaches background drawable callbacks and removes every child view below the
     * given view, then clears rootView.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }

        rootView = null;
    }

    /**
     * deinit
     */
    public void deinit(){
        settingsManager = null;
        askPhonePermissionLayout = null;
        spnSpinner = null;
        gif1 = null;
        languageArray = null;
        permissionHandler = null;
    }
}
