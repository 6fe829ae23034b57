/*
 * Runs the sign-in flow shown before the main screen, using four panels (code, login, register,
 * create family) of which step() keeps exactly one visible. The user first enters a family code;
 * checkCode asks the auth endpoint whether it exists, then either moves to the create panel or
 * stores the code in familyCode, fills the name suggestions from the returned members and shows
 * the login panel. Login and register send that stored familyCode. Register and create-family send
 * multipart forms that may carry a QR image picked through the content picker. Any successful
 * submit ends the activity with RESULT_OK.
 */
package com.example.shareb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Set only after check_code reports the code exists, so login or register before that sends an
     * empty string as the code.
     */
    private String familyCode = "";
    /**
     * Image files picked on the register and create panels; null until picked, and passed as-is to
     * postForm under the field "pay_qr".
     */
    private File regQrFile;
    private File createQrFile;

    /**
     * Registered in field initializers so registration happens during construction, before the
     * activity starts, as registerForActivityResult requires.
     */
    private final ActivityResultLauncher<String> regQrPicker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                // A cancelled pick delivers a null uri, which takeQrFile turns into null, dropping
                // any earlier choice.
                regQrFile = takeQrFile(uri, findViewById(R.id.reg_qr_preview));
            });

    private final ActivityResultLauncher<String> createQrPicker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                createQrFile = takeQrFile(uri, findViewById(R.id.create_qr_preview));
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_login);
        // Pads the root content by the system bar insets, since edge-to-edge lets content draw
        // under the bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        findViewById(R.id.btn_check_code).setOnClickListener(v -> checkCode());
        findViewById(R.id.link_create_family).setOnClickListener(v -> step(R.id.step_create));
        findViewById(R.id.link_back_code).setOnClickListener(v -> step(R.id.step_code));
        findViewById(R.id.link_back_code2).setOnClickListener(v -> step(R.id.step_code));
        findViewById(R.id.link_register).setOnClickListener(v -> step(R.id.step_register));
        findViewById(R.id.link_back_login).setOnClickListener(v -> step(R.id.step_login));

        findViewById(R.id.btn_login).setOnClickListener(v -> login());
        findViewById(R.id.btn_register).setOnClickListener(v -> register());
        findViewById(R.id.btn_create_family).setOnClickListener(v -> createFamily());

        findViewById(R.id.btn_reg_pick_qr).setOnClickListener(v -> regQrPicker.launch("image/*"));
        findViewById(R.id.btn_create_pick_qr).setOnClickListener(v -> createQrPicker.launch("image/*"));

        step(R.id.step_code);
    }

    /**
     * Shows the panel with the given id and hides the other three; an id outside the list hides
     * all four.
     */
    private void step(int stepId) {
        int[] steps = {R.id.step_code, R.id.step_login, R.id.step_register, R.id.step_create};
        for (int id : steps) {
            findViewById(id).setVisibility(id == stepId ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only the four submit buttons are disabled while a request is pending; the panel links and QR
     * pick buttons stay clickable.
     */
    private void busy(boolean busy) {
        findViewById(R.id.login_progress).setVisibility(busy ? View.VISIBLE : View.GONE);
        setButtonsEnabled(!busy);
    }

    private void setButtonsEnabled(boolean enabled) {
        int[] ids = {R.id.btn_check_code, R.id.btn_login, R.id.btn_register, R.id.btn_create_family};
        for (int id : ids) {
            findViewById(id).setEnabled(enabled);
        }
    }

    /**
     * Trimmed text of an EditText; passwords are read directly instead, so their spaces are kept.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    /**
     * Resolves the picked uri to a file through Ui.uriToFile. The preview becomes visible whenever
     * a file is returned, even if it does not decode as a bitmap. A decodable image is shown
     * scaled to 104×104, ignoring its aspect ratio. The file is returned either way.
     */
    private File takeQrFile(Uri uri, ImageView preview) {
        if (uri == null) return null;
        File file = Ui.uriToFile(this, uri);
        if (file != null) {
            Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
            preview.setVisibility(View.VISIBLE);
            if (bmp != null) {
                preview.setImageBitmap(Bitmap.createScaledBitmap(bmp, 104, 104, true));
            }
        }
        return file;
    }

    private void checkCode() {
        // Upper-cased before the length check, so "ab12" is sent as "AB12"; fewer than 4
        // characters are rejected without a request.
        String code = text(R.id.input_code).toUpperCase();
        if (code.length() < 4) {
            Ui.toast(this, "请输入家庭代码");
            return;
        }
        // JSONObject.put can throw JSONException, so the request is built in a try whose catch
        // clears the busy state.
        busy(true);
        try {
            JSONObject body = new JSONObject().put("action", "check_code").put("code", code);
            Api.postJson("api/auth.php", body, new Api.Cb<JSONObject>() {
                @Override
                public void ok(JSONObject d) {
                    busy(false);
                    // A missing "exists" flag counts as false and sends the user to the create
                    // panel.
                    if (!d.optBoolean("exists", false)) {
                        Ui.toast(LoginActivity.this, "代码不存在，可创建新家庭");
                        step(R.id.step_create);
                        return;
                    }
                    // Stores the upper-cased code that was checked, not the current field text,
                    // which may have changed since.
                    familyCode = code;
                    String fname = d.optString("family_name", "");
                    ((TextView) findViewById(R.id.login_family_name)).setText("家庭：" + fname);
                    ((TextView) findViewById(R.id.reg_family_name)).setText("加入家庭：" + fname);
                    // Member names for the login dropdown; a member without a name contributes an
                    // empty string.
                    List<String> names = new ArrayList<>();
                    JSONArray arr = d.optJSONArray("members");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            names.add(arr.optJSONObject(i).optString("name", ""));
                        }
                    }
                    AutoCompleteTextView nameInput = findViewById(R.id.input_login_name);
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(LoginActivity.this,
                            android.R.layout.simple_dropdown_item_1line, names);
                    nameInput.setAdapter(adapter);
                    // The adapter is replaced and the field cleared on each successful check, so
                    // suggestions belong to the family just checked.
                    nameInput.setText("");
                    nameInput.requestFocus();
                    step(R.id.step_login);
                }
                @Override
                public void fail(String msg) {
                    busy(false);
                    Ui.toast(LoginActivity.this, msg);
                }
            });
        } catch (Exception e) {
            busy(false);
        }
    }

    private void login() {
        String name = text(R.id.input_login_name);
        // The password is not trimmed and only needs to be non-empty.
        String pass = ((EditText) findViewById(R.id.input_login_password)).getText().toString();
        if (name.isEmpty() || pass.isEmpty()) {
            Ui.toast(this, "请输入昵称和密码");
            return;
        }
        busy(true);
        try {
            // Uses familyCode from the last successful check_code.
            JSONObject body = new JSONObject().put("action", "login")
                    .put("code", familyCode).put("name", name).put("password", pass);
            Api.postJson("api/auth.php", body, new Api.Cb<JSONObject>() {
                @Override
                public void ok(JSONObject d) {
                    busy(false);
                    Ui.toast(LoginActivity.this, "登录成功");
                    // Marks the sign-in as successful for the caller and closes this screen.
                    finishOk();
                }
                @Override
                public void fail(String msg) {
                    busy(false);
                    Ui.toast(LoginActivity.this, msg);
                }
            });
        } catch (Exception e) {
            busy(false);
        }
    }

    private void register() {
        String name = text(R.id.input_reg_name);
        String pass = ((EditText) findViewById(R.id.input_reg_password)).getText().toString();
        if (name.isEmpty() || pass.isEmpty()) {
            Ui.toast(this, "请填写昵称和密码");
            return;
        }
        busy(true);
        // A LinkedHashMap keeps the form fields in insertion order.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("action", "register");
        fields.put("code", familyCode);
        fields.put("name", name);
        fields.put("password", pass);
        // regQrFile may be null when no image was picked.
        Api.postForm("api/auth.php", fields, regQrFile, "pay_qr", new Api.Cb<JSONObject>() {
            @Override
            public void ok(JSONObject d) {
                busy(false);
                Ui.toast(LoginActivity.this, "欢迎加入家庭");
                // Ends the activity with RESULT_OK, the same as login.
                finishOk();
            }
            @Override
            public void fail(String msg) {
                busy(false);
                Ui.toast(LoginActivity.this, msg);
            }
        });
    }

    private void createFamily() {
        String familyName = text(R.id.input_family_name);
        String name = text(R.id.input_create_name);
        String pass = ((EditText) findViewById(R.id.input_create_password)).getText().toString();
        // All three fields are required; the family name and nickname are trimmed, the password is
        // not.
        if (familyName.isEmpty() || name.isEmpty() || pass.isEmpty()) {
            Ui.toast(this, "请填写家庭名称、昵称和密码");
            return;
        }
        busy(true);
        Map<String, String> fields = new LinkedHashMap<>();
        // No family code is sent; the server's reply is read for one below.
        fields.put("action", "create_family");
        fields.put("family_name", familyName);
        fields.put("name", name);
        fields.put("password", pass);
        Api.postForm("api/auth.php", fields, createQrFile, "pay_qr", new Api.Cb<JSONObject>() {
            @Override
            public void ok(JSONObject d) {
                busy(false);
                // A null reply or a missing "family_code" leaves the code empty in the toast.
                String code = d != null ? d.optString("family_code", "") : "";
                Ui.toast(LoginActivity.this, "家庭创建成功，代码：" + code);
                finishOk();
            }
            @Override
            public void fail(String msg) {
                busy(false);
                Ui.toast(LoginActivity.this, msg);
            }
        });
    }

    /**
     * RESULT_OK is what the caller waits for to treat the user as signed in.
     */
    private void finishOk() {
        setResult(RESULT_OK);
        finish();
    }
}
