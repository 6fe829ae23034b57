/*
 * Shows the signed-in user's own profile editor and the family member list, both filled from
 * AppState and redrawn whenever it reports a change while the fragment is resumed. Edits to the
 * own profile are held as a local draft in meDirty, meQrFile and meRemoveQr, so a refresh does not
 * overwrite typed text or a pending QR choice. Saving sends that draft as one form to
 * api/members.php. The member list is a RecyclerView adapter whose add and edit buttons open a
 * dialog; every dialog shares the dialogQrPicker launcher and the dialogQrFile/dialogQrPreview
 * fields. Each successful post ends with a forced AppState.refresh, which drives onStateChanged to
 * redraw.
 */
package com.example.shareb;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MembersFragment extends Fragment implements AppState.Listener {

    /**
     * Picker for the user's own QR image, registered as a field initialiser, so it is created
     * during construction before the fragment starts. A picked file replaces any pending removal,
     * marks the draft dirty and is previewed at once.
     */
    private final ActivityResultLauncher<String> qrPicker = registerForActivityResult(
            new ActivityResultContracts.GetContent(), uri -> {
                // A cancelled pick delivers a null uri; the view check skips preview work once the
                // view has been destroyed.
                if (uri == null || getView() == null) return;
                File f = Ui.uriToFile(requireContext(), uri);
                // When Ui.uriToFile returns null, the existing draft is left exactly as it was.
                if (f != null) { meQrFile = f; meRemoveQr = false; meDirty = true; showMeQrPreview(); }
            });

    // 个人信息草稿：
    //   meDirty    —— 个人资料（昵称/密码）是否被用户改动过；改过后 render 不再覆盖输入框
    //   meQrFile   —— 待提交的二维码新文件（本地选择的图片）
    //   meRemoveQr —— 待提交的"移除二维码"标记
    private boolean meDirty = false;
    /**
     * Sent as the "pay_qr" file part on save, and cleared only after a successful save.
     */
    private File meQrFile = null;
    private boolean meRemoveQr = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inf, @Nullable ViewGroup c, @Nullable Bundle b) {
        return inf.inflate(R.layout.fragment_members, c, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle b) {
        super.onViewCreated(v, b);

        // 下拉刷新
        SwipeRefreshLayout swipe = v.findViewById(R.id.swipe);
        // Pull-to-refresh forces a refresh. Both callbacks stop the spinner, but only a failure
        // shows a toast, and that toast is guarded by isAdded because the fragment may be detached
        // by the time the reply arrives.
        swipe.setColorSchemeColors(requireContext().getColor(R.color.primary));
        swipe.setOnRefreshListener(() -> AppState.refresh(true, new Api.Cb<Void>() {
            @Override public void ok(Void d) { swipe.setRefreshing(false); }
            @Override public void fail(String m) { swipe.setRefreshing(false); if (isAdded()) Ui.toast(requireContext(), m); }
        }));

        // 个人信息编辑联动
        EditText[] meInputs = {
                v.findViewById(R.id.me_name), v.findViewById(R.id.me_oldpwd),
                v.findViewById(R.id.me_pwd), v.findViewById(R.id.me_pwd2)
        };
        // Any edit to the name or password fields marks the draft dirty, so that renderMyProfile
        // stops refilling the name field.
        for (EditText e : meInputs) {
            e.addTextChangedListener(new SimpleTextWatcher() {
                @Override public void onTextChanged(CharSequence s, int a, int b2, int cnt) { meDirty = true; }
            });
        }
        v.findViewById(R.id.me_qr_upload).setOnClickListener(x -> qrPicker.launch("image/*"));
        // 删除付款码：仅做"待移除"标记，点保存时才真正提交
        v.findViewById(R.id.me_qr_remove).setOnClickListener(x -> {
            // A removal and a new file are mutually exclusive. Setting the flag drops any picked
            // file, just as picking a file clears the flag.
            meRemoveQr = true; meQrFile = null; meDirty = true;
            TextView ph = v.findViewById(R.id.me_qr_placeholder);
            ImageView img = v.findViewById(R.id.me_qr_img);
            img.setVisibility(View.GONE); ph.setVisibility(View.VISIBLE);
            ph.setTextColor(requireContext().getColor(R.color.danger));
            ph.setText("已标记为移除\n保存后生效");
            v.findViewById(R.id.me_qr_remove).setVisibility(View.GONE);
        });
        v.findViewById(R.id.me_save).setOnClickListener(x -> saveMyProfile());

        // 成员列表
        v.findViewById(R.id.btn_add_member).setOnClickListener(x -> openMemberDialog(null));
        RecyclerView list = v.findViewById(R.id.member_list);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        // memberAdapter must exist before the onStateChanged call at the end of this method,
        // because that call renders into it.
        memberAdapter = new MemberAdapter();
        list.setAdapter(memberAdapter);

        // 对话框里选择成员付款码用的图片选择器
        dialogQrPicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri == null) return;
            File f = Ui.uriToFile(requireContext(), uri);
            if (f == null) return;
            dialogQrFile = f;
            Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
            if (dialogQrPreview != null) {
                dialogQrPreview.setVisibility(View.VISIBLE);
                if (bmp != null) dialogQrPreview.setImageBitmap(bmp);
            }
        });

        // Draws the current state once, even before the listener is registered in onResume.
        onStateChanged();
    }

    /**
     * The listener is registered only between onResume and onPause. Changes made while paused are
     * picked up by the onStateChanged call here when the fragment resumes.
     */
    @Override public void onResume() { super.onResume(); AppState.addListener(this); onStateChanged(); }
    @Override public void onPause() { super.onPause(); AppState.removeListener(this); }

    @Override
    public void onStateChanged() {
        // Skips the redraw when there is no view or when AppState.state.changed is false.
        if (getView() == null || !AppState.state.changed) return;
        renderMyProfile();
        memberAdapter.render(AppState.state.members);
    }

    // ----------------------------------------------------------------
    // 个人信息
    // ----------------------------------------------------------------
    private void renderMyProfile() {
        // Refills the name field only while it is not dirty, then lays out the QR area. A pending
        // new file or a pending removal takes precedence over the server's QR.
        View v = getView();
        Models.Member me = AppState.me();
        if (v == null || me == null) return;
        if (!meDirty) {                       // 未脏时，用刷新回来的真实数据回填输入框
            ((EditText) v.findViewById(R.id.me_name)).setText(AppState.state.meName);
            meDirty = false;                  // setText 会触发输入监听，回填不算用户改动
        }
        // 二维码展示
        if (meQrFile != null) { showMeQrPreview(); return; }       // 有待提交的新图
        // The placeholder already shows the removal text set by the remove click handler, and
        // returning here keeps it on screen.
        if (meRemoveQr) return;                                    // 标记移除中
        TextView ph = v.findViewById(R.id.me_qr_placeholder);
        ImageView img = v.findViewById(R.id.me_qr_img);
        if (me.hasQr) {
            ph.setVisibility(View.GONE); img.setVisibility(View.VISIBLE);
            Ui.bindQr(v, me.payQr, R.id.me_qr_img, R.id.me_qr_placeholder, me.name);
            v.findViewById(R.id.me_qr_remove).setVisibility(View.VISIBLE);
            img.setOnClickListener(x -> Ui.showImageDialog(requireContext(), me.payQr, me.name + " 的付款码"));
        } else {
            img.setVisibility(View.GONE); ph.setVisibility(View.VISIBLE);
            ph.setTextColor(requireContext().getColor(R.color.text_light));
            ph.setText("📷\n还没有上传\n点击「更换/上传」添加");
            v.findViewById(R.id.me_qr_remove).setVisibility(View.GONE);
            img.setOnClickListener(null);
        }
    }

    /**
     * Both callers reach this only with meQrFile set, since the picker callback and
     * renderMyProfile check for it first. The local file is decoded straight into the image view.
     */
    private void showMeQrPreview() {
        if (getView() == null) return;
        TextView ph = getView().findViewById(R.id.me_qr_placeholder);
        ImageView img = getView().findViewById(R.id.me_qr_img);
        ph.setVisibility(View.GONE); img.setVisibility(View.VISIBLE);
        Bitmap bmp = BitmapFactory.decodeFile(meQrFile.getAbsolutePath());
        if (bmp != null) img.setImageBitmap(bmp);
        getView().findViewById(R.id.me_qr_remove).setVisibility(View.VISIBLE);
        img.setOnClickListener(x -> Ui.showImageDialog(requireContext(), null, "新的付款码预览"));
        // If decoding failed, the image view is cleared so it does not keep showing an earlier
        // picture.
        if (bmp == null) img.setImageBitmap(null);
    }

    /**
     * Validates locally before sending; each failed check shows a toast and returns without
     * touching the button. For example, "abc" in both new fields fails on length 3 < 4. "abcd"
     * against "abce" fails on mismatch. Matching "abcd" with an empty old password fails on the
     * last check.
     */
    private void saveMyProfile() {
        View v = getView(); if (v == null) return;
        String name = ((EditText) v.findViewById(R.id.me_name)).getText().toString().trim();
        String oldPwd = ((EditText) v.findViewById(R.id.me_oldpwd)).getText().toString();
        String pwd = ((EditText) v.findViewById(R.id.me_pwd)).getText().toString();
        String pwd2 = ((EditText) v.findViewById(R.id.me_pwd2)).getText().toString();

        if (name.isEmpty()) { Ui.toast(requireContext(), "昵称不能为空"); return; }
        // A password change is requested if either new-password field has text. With both blank,
        // only the name and QR are updated and the old password is ignored.
        boolean changePwd = !pwd.isEmpty() || !pwd2.isEmpty();
        if (changePwd) {
            if (pwd.length() < 4) { Ui.toast(requireContext(), "新密码至少需要 4 位"); return; }
            if (!pwd.equals(pwd2)) { Ui.toast(requireContext(), "两次输入的新密码不一致"); return; }
            if (oldPwd.isEmpty()) { Ui.toast(requireContext(), "修改密码必须先填写原密码"); return; }
        }

        Button save = v.findViewById(R.id.me_save);
        // Disabled so repeated taps cannot send duplicates; both callbacks enable it again.
        save.setEnabled(false);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("action", "update");
        // The "update" action always targets the signed-in user's id taken from AppState.
        fields.put("id", String.valueOf(AppState.state.meId));
        fields.put("name", name);
        if (changePwd) {
            fields.put("old_password", oldPwd);
            fields.put("password", pwd);
        }
        // At most one of remove_qr and a new file is pending, because the picker and the remove
        // button each clear the other.
        if (meRemoveQr) fields.put("remove_qr", "1");
        Api.postForm("api/members.php", fields, meQrFile, "pay_qr", new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject d) {
                save.setEnabled(true);
                // Detects a password change by searching the serialized "changes" array for the
                // text "password_changed", so any element containing that text counts.
                boolean pwdChanged = d != null && d.optJSONArray("changes") != null
                        && d.optJSONArray("changes").toString().contains("password_changed");
                if (isAdded()) Ui.toast(requireContext(), pwdChanged ? "资料已更新，密码已变更（下次登录请使用新密码）" : "个人资料已保存");
                // Clears the draft before the refresh, so the next render shows server data
                // instead of the local preview or removal.
                meQrFile = null; meRemoveQr = false;
                ((EditText) v.findViewById(R.id.me_oldpwd)).setText("");
                ((EditText) v.findViewById(R.id.me_pwd)).setText("");
                ((EditText) v.findViewById(R.id.me_pwd2)).setText("");
                // Must come after the setText calls above, which fire the text watchers and set
                // meDirty back to true.
                meDirty = false;
                AppState.refresh(true, null);
            }
            @Override public void fail(String m) { save.setEnabled(true); if (isAdded()) Ui.toast(requireContext(), m); }
        });
    }

    // ----------------------------------------------------------------
    // 成员列表
    // ----------------------------------------------------------------
    private MemberAdapter memberAdapter;
    // 弹窗内的图片选择器，在 onViewCreated 中注册
    private ActivityResultLauncher<String> dialogQrPicker;
    /**
     * Reset each time a dialog opens, so an image picked in an earlier dialog is never sent.
     */
    private File dialogQrFile = null;                    // 弹窗内选的新二维码底图
    private ImageView dialogQrPreview = null;            // 当前弹窗内的二维码预览

    /**
     * Holds its own list of members; render replaces it wholesale and redraws every row.
     */
    private class MemberAdapter extends RecyclerView.Adapter<MemberVH> {
        private final List<Models.Member> items = new ArrayList<>();
        @SuppressLint("NotifyDataSetChanged")
        void render(List<Models.Member> list) {
            items.clear(); items.addAll(list); notifyDataSetChanged();
        }
        @NonNull @Override public MemberVH onCreateViewHolder(@NonNull ViewGroup p, int t) {
            return new MemberVH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_member, p, false));
        }
        @Override public void onBindViewHolder(@NonNull MemberVH h, int pos) {
            Models.Member m = items.get(pos);
            // The row whose id equals AppState.state.meId is the signed-in user. It shows the self
            // tip and hides edit and delete; the own profile is changed through the form above
            // instead.
            boolean self = m.id == AppState.state.meId;
            h.name.setText(m.name + (self ? "（我）" : ""));
            h.qrTip.setText(m.hasQr ? "点击查看付款码" : "暂未上传付款码");
            Ui.bindQr(h.itemView, m.payQr, R.id.m_qr_img, R.id.m_qr_placeholder, m.name);

            h.selfTip.setVisibility(self ? View.VISIBLE : View.GONE);
            h.btnEdit.setVisibility(self ? View.GONE : View.VISIBLE);
            h.btnDel.setVisibility(self ? View.GONE : View.VISIBLE);

            // The listener is set or cleared in both branches because view holders are recycled.
            // Without clearing, a row could keep the previous member's listener.
            if (m.hasQr) {
                h.qrBox.setOnClickListener(x ->
                        Ui.showImageDialog(requireContext(), m.payQr, m.name + " 的付款码"));
            } else {
                h.qrBox.setOnClickListener(null);
            }
            if (!self) {
                h.btnEdit.setOnClickListener(x -> openMemberDialog(m));
                // Deleting asks for confirmation first; removeMember runs only when the user
                // confirms.
                h.btnDel.setOnClickListener(x -> Ui.confirm(requireContext(), "删除成员",
                        "确定删除成员「" + m.name + "」吗？\n（已有关联账单的成员无法删除）",
                        () -> removeMember(m.id)));
            }
        }
        @Override public int getItemCount() { return items.size(); }
    }

    /**
     * Looks up each row's child views once, when the row is inflated, so binding does not search
     * the layout again.
     */
    private static class MemberVH extends RecyclerView.ViewHolder {
        TextView name, qrTip, selfTip;
        Button btnEdit, btnDel;
        View qrBox;
        MemberVH(@NonNull View v) {
            super(v);
            name = v.findViewById(R.id.m_name); qrTip = v.findViewById(R.id.m_qr_tip);
            selfTip = v.findViewById(R.id.m_self_tip);
            btnEdit = v.findViewById(R.id.btn_edit_member); btnDel = v.findViewById(R.id.btn_del_member);
            qrBox = v.findViewById(R.id.m_qr_box);
        }
    }

    /** @param m null=邀请新成员 / 非null=编辑成员 */
    private void openMemberDialog(@Nullable Models.Member m) {
        // With m null, the dialog adds a member with a name, an initial password and an optional
        // QR. Otherwise it edits another member's name and QR with the password row hidden. Each
        // call inflates a fresh view and builds a new dialog.
        boolean edit = m != null;
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_member, null, false);
        EditText nameEt = view.findViewById(R.id.m_name);
        EditText pwdEt = view.findViewById(R.id.m_password);
        TextView qrLabel = view.findViewById(R.id.m_qr_label);
        ImageView preview = view.findViewById(R.id.m_qr_preview);
        CheckBox remove = view.findViewById(R.id.m_remove_qr);
        Button pick = view.findViewById(R.id.m_pick_qr);
        Button save = view.findViewById(R.id.m_save);

        if (edit) {
            nameEt.setText(m.name);
            view.findViewById(R.id.m_password_row).setVisibility(View.GONE);   // 编辑成员不改密码
            qrLabel.setText("更换付款码图片");
            if (m.hasQr) {
                preview.setVisibility(View.VISIBLE);
                remove.setVisibility(View.VISIBLE);
                // The remove checkbox and current preview appear only when the member already has
                // a QR.
                Ui.loadInto(requireContext(), m.payQr, preview);
            }
            save.setText("保存");
        }

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(edit ? "编辑成员：" + m.name : "邀请新成员加入家庭")
                .setView(view).setCancelable(true).create();

        // 重置本次选择；选择器已在 onViewCreated 注册为成员变量，这里只绑定本次对话框预览
        dialogQrFile = null;
        // Points the shared picker callback at this dialog's preview, so a picked image appears in
        // the dialog that is open now.
        dialogQrPreview = preview;
        pick.setOnClickListener(x -> dialogQrPicker.launch("image/*"));

        save.setOnClickListener(x -> {
            String name = nameEt.getText().toString().trim();
            if (name.isEmpty()) { Ui.toast(requireContext(), "请填写昵称"); return; }
            save.setEnabled(false);
            Map<String, String> f = new LinkedHashMap<>();
            // The file is read at click time and sent as pay_qr for both add and edit.
            File file = dialogQrFile;
            if (edit) {
                f.put("action", "update_other");
                f.put("id", String.valueOf(m.id));
                f.put("name", name);
                if (remove.isChecked()) f.put("remove_qr", "1");
            } else {
                String pwd = pwdEt.getText().toString();
                // Re-enables the button here because it was disabled before this check ran.
                if (pwd.isEmpty()) { save.setEnabled(true); Ui.toast(requireContext(), "请设置初始密码"); return; }
                f.put("action", "add"); f.put("name", name); f.put("password", pwd);
            }
            Api.postForm("api/members.php", f, file, "pay_qr", new Api.Cb<JSONObject>() {
                @Override public void ok(JSONObject d) {
                    save.setEnabled(true);
                    if (isAdded()) Ui.toast(requireContext(), edit ? "成员信息已更新" : "成员已添加");
                    // The dialog closes only on success; on failure it stays open with its input
                    // intact so the user can retry.
                    dialog.dismiss();
                    AppState.refresh(true, null);
                }
                @Override public void fail(String msg) { save.setEnabled(true); if (isAdded()) Ui.toast(requireContext(), msg); }
            });
        });

        dialog.show();
    }

    /**
     * Posts the remove action without any file part. A server error message is shown as a toast,
     * and success forces a refresh so the row disappears.
     */
    private void removeMember(int id) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("action", "remove"); f.put("id", String.valueOf(id));
        Api.postForm("api/members.php", f, null, null, new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject d) {
                if (isAdded()) Ui.toast(requireContext(), "成员已删除"); AppState.refresh(true, null);
            }
            @Override public void fail(String msg) { if (isAdded()) Ui.toast(requireContext(), msg); }
        });
    }

    /**
     * Supplies empty beforeTextChanged and afterTextChanged, leaving onTextChanged abstract, so
     * each listener above overrides only that one method.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        @Override public void afterTextChanged(Editable s) {}
    }
}
