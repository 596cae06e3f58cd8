package com.android.busstop.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.android.busstop.R;
import com.android.busstop.Utils.MyAsyncInterface.MyAsyncInterface;
import com.android.busstop.Utils.MyConnection.MyConnectionClass;
import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the profile picture (extra "avatar", a URL or "") full size. The button picks another
 * image and uploads it; on success the screen closes and ProfileFragment refetches the new avatar.
 */
public class FullImageActivity extends AppCompatActivity {
    static final int PICK_IMAGE = 1;
    ImageView imageView;
    Button btn_change;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_image);
        setTitle("Profile Picture");
        imageView = (ImageView) findViewById(R.id.full_image);
        btn_change = (Button) findViewById(R.id.btn_change_image);

        String avatar = getIntent().getStringExtra("avatar");
        if (avatar != null && !avatar.isEmpty()) {
            Glide.with(this).load(avatar).into(imageView);
        }
        btn_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        byte[] image;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            image = out.toByteArray();
        } catch (IOException e) {
            Log.e("FullImageActivity", String.valueOf(e.getMessage()));
            return;
        }
        Uri uri = Uri.parse(getResources().getString(R.string.server_name) + getResources().getString(R.string.api_upload_avatar)).buildUpon()
                .appendQueryParameter("userID", getApplicationContext().getSharedPreferences("myprefs", MODE_PRIVATE).getString("userId", ""))
                .build();
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.show();
        new MyConnectionClass(new MyAsyncInterface() {
            @Override
            public void processFinish(String output) {
                dialog.dismiss();
                try {
                    if (new JSONObject(output).getJSONObject("response").getString("status").equals("1")) {
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (JSONException e) {
                    Log.e("FullImageActivity", output);
                }
            }
        }, image).execute(uri);
    }
}
