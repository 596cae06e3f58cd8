package com.android.busstop.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.busstop.R;
import com.android.busstop.Utils.MyAsyncInterface.MyAsyncInterface;
import com.android.busstop.Utils.MyConnection.MyConnectionClass;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Old, new and confirmed password. All three are required and the new one must match its
 * confirmation; the server checks the old one and its message is shown.
 */
public class ChangePasswordFragment extends SettingsBaseFragment {
    EditText et_old, et_new, et_confirm;
    Button btn_change;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle("Change Password");
        View v = inflater.inflate(R.layout.fragment_change_password, container, false);
        et_old = (EditText) v.findViewById(R.id.old_password);
        et_new = (EditText) v.findViewById(R.id.new_password);
        et_confirm = (EditText) v.findViewById(R.id.confirm_password);
        btn_change = (Button) v.findViewById(R.id.btn_change_password);
        btn_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePassword();
            }
        });
        return v;
    }

    public void changePassword() {
        String oldPassword = et_old.getText().toString();
        String newPassword = et_new.getText().toString();
        if (oldPassword.isEmpty() || newPassword.isEmpty() || et_confirm.getText().toString().isEmpty()) {
            showAlert("Please fill in all fields!");
            return;
        }
        if (!newPassword.equals(et_confirm.getText().toString())) {
            showAlert("New password and confirmation do not match!");
            return;
        }
        Uri uri = Uri.parse(getResources().getString(R.string.server_name) + getResources().getString(R.string.api_change_password)).buildUpon()
                .appendQueryParameter("userID", getActivity().getApplicationContext().getSharedPreferences("myprefs", Context.MODE_PRIVATE).getString("userId", ""))
                .appendQueryParameter("oldPassword", oldPassword)
                .appendQueryParameter("newPassword", newPassword)
                .build();
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.show();
        new MyConnectionClass(new MyAsyncInterface() {
            @Override
            public void processFinish(String output) {
                // A screen that was closed or recreated meanwhile has no activity left to show the answer.
                if (getActivity() == null) return;
                dialog.dismiss();
                try {
                    showAlert(new JSONObject(output).getJSONObject("response").getString("message"));
                } catch (JSONException e) {
                    Log.e("ChangePassword", output);
                }
            }
        }).execute(uri);
    }

    public void showAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }
}
