/*
 * Guides the user to one of two vendor-specific system settings pages, chosen by the
 * "MANUFACTURER" intent extra. onStart picks the button label and an assets picture for that
 * value. The button launches the settings screen through the result launcher. On return, whatever
 * the outcome, the FON_DA flag in SONGFILE is set and the screen closes.
 */
package ru.fenrivel.remind_task;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class HelpFonActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Compared with two fixed lowercase strings; any other value shows no picture and leaves the
     * button doing nothing.
     */
    String manufacturer;
    TextView tv_Info;
    Button button_next;
    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_fon);
        manufacturer = getIntent().getStringExtra("MANUFACTURER");
        tv_Info = findViewById(R.id.helpik_tv);
        button_next = findViewById(R.id.but_open_setfon);
        button_next.setOnClickListener(this);
        imageView = findViewById(R.id.imv_helpfon);

    }
    /**
     * Runs on every start, so label and picture are set again after returning from another screen.
     * A null value toasts and finishes, yet the two setText calls below still run.
     */
    @Override
    protected void onStart(){
        super.onStart();
        String infoStr = getString(R.string.open_setting);
        if (manufacturer==null) {
            Toast.makeText(HelpFonActivity.this,getString(R.string.unexpexterror),Toast.LENGTH_SHORT).show();
            finish();
        }else {
            switch (manufacturer) {
                case "huawei":
                    infoStr = getString(R.string._ponyal);
                    loadImage("hu");
                    break;
                case "xiaomi":
                    infoStr = getString(R.string.open_setting);
                    loadImage("xi");
                    break;
            }
        }
        tv_Info.setText(getString(R.string.esag_help));
        button_next.setText(infoStr);
    }
    /**
     * Builds the asset name as prefix_lang.png, e.g. "hu_ru.png". A language outside the seven
     * listed, such as "de", falls back to "en".
     */
    private void loadImage(String prefix) {
        String lang = Locale.getDefault().toString().substring(0,2);
        if (!lang.equals("en") & !lang.equals("es") & !lang.equals("fr")
                & !lang.equals("pt") & !lang.equals("ru") & !lang.equals("tr") & !lang.equals("uk") ) lang="en";
        String imagName = prefix +"_"+lang+".png";
        try {
            InputStream inputStream = getAssets().open(imagName);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            imageView.setImageBitmap(bitmap);
            inputStream.close();
        } catch (IOException e) {
            Toast.makeText(HelpFonActivity.this,"Error load Image",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * One value opens this package's app-details settings page; the other opens a named component
     * of a system manager app. Both go through backMainActivity so the return is noticed.
     */
    @Override
    public void onClick(View v) {
        switch (manufacturer) {
            case "xiaomi":
                Intent xiaomiFon = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                xiaomiFon.setData(uri);
                backMainActivity.launch(xiaomiFon);
                break;
            case "huawei":
                Intent huaweiFon = new Intent();
                huaweiFon.setComponent(new ComponentName("com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                backMainActivity.launch(huaweiFon);
                break;
        }
    }
    /**
     * Registered in a field initializer, before the activity starts, as the result API requires.
     * The result code is ignored, so even a cancelled visit sets FON_DA and closes this screen.
     */
    ActivityResultLauncher<Intent> backMainActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                SharedPreferences sh = getSharedPreferences("SONGFILE",MODE_PRIVATE);
                SharedPreferences.Editor editSH = sh.edit();
                editSH.putBoolean("FON_DA", true);
                editSH.apply();
                finish();
            });

}
