/*
 * Shows a strip of per-member balances and a scrollable bill list, both drawn from the shared
 * AppState.state, and lets the user create, edit, delete, settle and reopen bills. Every change
 * goes one way: a JSON body is posted through Api.postJson, and on success AppState.refresh(true,
 * null) is called. onStateChanged then redraws both adapters from AppState.state. The fragment
 * listens for state changes only between onResume and onPause, and onViewCreated also calls
 * onStateChanged once so the first frame shows current data. Settling is handed to SettleDialogs,
 * and the bill form is built in code from the member list.
 */
package com.example.shareb;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 账单 tab：
 * - 顶部余额条（每人余额）
 * - 账单列表（含结清状态徽章）
 * - 已结清账单显示「撤销结清」按钮
 * - 「记一笔」按钮 → 弹出新建/编辑账单对话框
 * - 「结清」按钮 → 全部结清 / 单笔结清
 */
public class BillsFragment extends Fragment implements AppState.Listener {

    /**
     * Both adapters are created in onViewCreated. onStateChanged reaches them only after its
     * getView() null check, so it cannot touch them before they exist.
     */
    private BillAdapter billAdapter;
    private BalanceAdapter balanceAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inf, @Nullable ViewGroup container, @Nullable Bundle sv) {
        return inf.inflate(R.layout.fragment_bills, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SwipeRefreshLayout refresh = view.findViewById(R.id.swipe);
        refresh.setColorSchemeColors(requireContext().getColor(R.color.primary));
        // The spinner is stopped in both ok and fail. The toast is guarded by isAdded because the
        // callback can arrive after the fragment is detached, when requireContext would throw.
        refresh.setOnRefreshListener(() -> AppState.refresh(true,
                new Api.Cb<Void>() {
                    @Override public void ok(Void v) { refresh.setRefreshing(false); }
                    @Override public void fail(String msg) { refresh.setRefreshing(false);
                        if (isAdded()) Ui.toast(requireContext(), msg); }
                }));

        // Passing null opens the dialog in create mode rather than edit mode.
        view.findViewById(R.id.btn_add_bill).setOnClickListener(v -> openBillDialog(null));
        view.findViewById(R.id.btn_settle_all).setOnClickListener(v ->
                SettleDialogs.openSettleAll(requireActivity()));

        RecyclerView rv = view.findViewById(R.id.bill_list);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        billAdapter = new BillAdapter();
        rv.setAdapter(billAdapter);

        ViewGroup strip = view.findViewById(R.id.balance_strip);
        // BalanceAdapter is not a RecyclerView adapter; it fills the strip ViewGroup with child
        // views directly.
        balanceAdapter = new BalanceAdapter(strip);

        // Draws the current state right away instead of waiting for the next listener callback.
        onStateChanged();
    }

    /**
     * Registering in onResume and removing in onPause means a paused fragment gets no callbacks;
     * the extra onStateChanged call catches any change missed while paused.
     */
    @Override public void onResume() { super.onResume(); AppState.addListener(this); onStateChanged(); }
    @Override public void onPause() { super.onPause(); AppState.removeListener(this); }

    @Override
    public void onStateChanged() {
        View v = getView();
        // getView() is null before onViewCreated and after the view is destroyed, so nothing is
        // rendered then.
        if (v == null) return;
        Models.StateData s = AppState.state;
        // When s.changed is false, neither the strip, the list nor the empty tip is redrawn.
        if (!s.changed) return;
        balanceAdapter.render(s.balances);
        billAdapter.render(s.bills);
        v.findViewById(R.id.empty_tip).setVisibility(s.bills.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Joins names with the enumeration comma, for example ["A", "B"] gives "A、B". An empty list
     * gives "—", so the participant line is never blank.
     */
    private static String joinNames(List<String> names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) { if (sb.length() > 0) sb.append("、"); sb.append(n); }
        return sb.length() > 0 ? sb.toString() : "—";
    }

    // ================= 余额条 =================
    private static class BalanceAdapter {
        private final ViewGroup strip;
        private final LayoutInflater inf;
        BalanceAdapter(ViewGroup strip) { this.strip = strip; this.inf = LayoutInflater.from(strip.getContext()); }

        void render(List<Models.Balance> items) {
            if (strip.getChildCount() == items.size()) {
                // 复用：数量相同则直接重新绑定现有视图
                for (int i = 0; i < items.size(); i++) bind(strip.getChildAt(i), items.get(i));
                return;
            }
            // When the count differs, every child is removed and re-inflated, so the strip must
            // hold nothing but item_balance rows.
            strip.removeAllViews();
            for (Models.Balance b : items) {
                View v = inf.inflate(R.layout.item_balance, strip, false);
                bind(v, b);
                strip.addView(v);
            }
        }

        private void bind(View v, Models.Balance b) {
            TextView name = v.findViewById(R.id.b_name);
            TextView desc = v.findViewById(R.id.b_status);
            name.setText(b.name);
            // "plus" shows a receivable amount in the primary colour and "minus" a payable amount
            // in the accent colour. Any other sign shows the settled text in light colour and
            // ignores the amount.
            switch (b.sign) {
                case "plus":  desc.setText("应收 " + Ui.money(b.amount)); desc.setTextColor(v.getContext().getColor(R.color.primary)); break;
                case "minus": desc.setText("应付 " + Ui.money(b.amount)); desc.setTextColor(v.getContext().getColor(R.color.accent)); break;
                default:      desc.setText("已结清"); desc.setTextColor(v.getContext().getColor(R.color.text_light)); break;
            }
        }
    }

    // ================= 账单列表 =================
    private class BillAdapter extends RecyclerView.Adapter<BillVH> {
        private final List<Models.Bill> items = new ArrayList<>();
        /**
         * Items are copied into the adapter's own list, and notifyDataSetChanged rebinds every
         * visible row.
         */
        void render(List<Models.Bill> list) { items.clear(); items.addAll(list); notifyDataSetChanged(); }
        @NonNull @Override public BillVH onCreateViewHolder(@NonNull ViewGroup p, int vt) {
            return new BillVH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_bill, p, false));
        }
        @Override public void onBindViewHolder(@NonNull BillVH h, int pos) {
            Models.Bill b = items.get(pos);
            h.title.setText(b.title);
            h.amount.setText(Ui.money(b.amount));
            // For example, payer A, three participants and time T give "A 垫付 · T · 3 人参与".
            String sub = b.payerName + " 垫付 · " + Ui.fmtTime(b.createdAt) + " · " + b.participantIds.size() + " 人参与";
            // The settle time is appended only when the bill is settled and settledAt is neither
            // null nor the literal text "null".
            if (b.settled && b.settledAt != null && !"null".equals(b.settledAt)) {
                sub += " · " + Ui.fmtTime(b.settledAt) + " 结清";
            }
            h.meta.setText(sub);
            h.participants.setText("参与：" + joinNames(b.participantNames));
            h.share.setText("人均 " + Ui.money(b.share));
            h.badgeSettled.setVisibility(b.settled ? View.VISIBLE : View.GONE);

            // 已结清：隐藏「修改/删除/结清」，展示「撤销结清」按钮
            h.btnSettleOne.setVisibility(b.settled ? View.GONE : View.VISIBLE);
            h.btnEdit.setVisibility(b.settled ? View.GONE : View.VISIBLE);
            h.btnDel.setVisibility(b.settled ? View.GONE : View.VISIBLE);
            h.btnReopen.setVisibility(b.settled ? View.VISIBLE : View.GONE);

            // Listeners are reassigned on every bind and capture this row's bill, so a recycled
            // holder never acts on the bill it showed before.
            h.btnSettleOne.setOnClickListener(v ->
                    SettleDialogs.openSettleOne(requireActivity(), b.id));
            h.btnEdit.setOnClickListener(v -> openBillDialog(b));
            h.btnDel.setOnClickListener(v -> Ui.confirm(requireContext(), "删除账单",
                    "确定删除账单「" + b.title + "」吗？", () -> removeBill(b.id)));
            h.btnReopen.setOnClickListener(v -> Ui.confirm(requireContext(), "撤销结清",
                    "将该账单重新标记为未结清？", () -> reopenBill(b.id)));
        }
        @Override public int getItemCount() { return items.size(); }
    }

    /**
     * Looks up each child view once per inflated row, so binding does no findViewById calls.
     */
    private static class BillVH extends RecyclerView.ViewHolder {
        TextView title, amount, meta, participants, share, badgeSettled;
        Button btnSettleOne, btnEdit, btnDel, btnReopen;
        BillVH(View v) {
            super(v);
            title = v.findViewById(R.id.bill_title);
            amount = v.findViewById(R.id.bill_amount);
            meta = v.findViewById(R.id.bill_meta);
            participants = v.findViewById(R.id.bill_participants);
            share = v.findViewById(R.id.bill_share);
            badgeSettled = v.findViewById(R.id.badge_settled);
            btnSettleOne = v.findViewById(R.id.btn_settle_one);
            btnEdit = v.findViewById(R.id.btn_edit_bill);
            btnDel = v.findViewById(R.id.btn_del_bill);
            btnReopen = v.findViewById(R.id.btn_reopen_bill);
        }
    }

    // ================= 新建/编辑账单对话框 =================
    private void openBillDialog(@Nullable final Models.Bill editBill) {
        Models.StateData s = AppState.state;
        // Returns silently with no members, because the payer lookup on save indexes s.members and
        // would have nothing to pick.
        if (s.members.isEmpty()) return;

        // The root is null because AlertDialog supplies the parent once setView is applied.
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_bill, null, false);
        final EditText fTitle = dialogView.findViewById(R.id.f_title);
        final EditText fAmount = dialogView.findViewById(R.id.f_amount);
        final Spinner fPayer = dialogView.findViewById(R.id.f_payer);
        final GridLayout fParts = dialogView.findViewById(R.id.f_participants);
        final Button fCheckAll = dialogView.findViewById(R.id.f_check_all);
        final Button fSave = dialogView.findViewById(R.id.f_save);

        // 填充垫付人 spinner
        List<String> nameLabels = new ArrayList<>();
        for (Models.Member m : s.members) nameLabels.add(m.name);
        fPayer.setAdapter(new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_dropdown_item, nameLabels));

        // 参与人勾选
        final List<CheckBox> partsCbs = new ArrayList<>();
        for (Models.Member m : s.members) {
            CheckBox cb = new CheckBox(requireContext());
            cb.setText(m.name);
            cb.setTextSize(13);
            // The tag holds the member id; the save handler reads it back with an (int) cast when
            // collecting participant ids.
            cb.setTag(m.id);
            // A new bill starts with everyone checked; an edited bill checks only its existing
            // participants.
            cb.setChecked(editBill == null || editBill.participantIds.contains(m.id));
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            // Weight 1 on an undefined column makes the checkboxes share the grid's columns
            // evenly.
            lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            cb.setLayoutParams(lp);
            fParts.addView(cb);
            partsCbs.add(cb);
        }
        fCheckAll.setOnClickListener(v -> { for (CheckBox cb : partsCbs) cb.setChecked(true); });

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(editBill == null ? "记一笔" : "编辑账单")
                .setView(dialogView)
                .setCancelable(true)
                .create();

        if (editBill != null) {
            fTitle.setText(editBill.title);
            fAmount.setText(editBill.amount);
            // Spinner labels were built from s.members in the same order, so index i maps to the
            // same member. If no id matches, the spinner stays on its first entry.
            for (int i = 0; i < s.members.size(); i++) {
                if (s.members.get(i).id == editBill.payerId) fPayer.setSelection(i);
            }
            fSave.setText("保存修改");
        }

        fSave.setOnClickListener(v -> {
            String title = fTitle.getText().toString().trim();
            String amountStr = fAmount.getText().toString().trim();
            if (title.isEmpty()) { Ui.toast(requireContext(), "请填写消费事项"); return; }
            // Unparseable text becomes 0 and so falls into the same error as zero or a negative
            // value. For example, "abc" gives 0 and a toast, while "12.5" passes.
            double amount; try { amount = Double.parseDouble(amountStr); } catch (Exception e) { amount = 0; }
            if (amount <= 0) { Ui.toast(requireContext(), "请填写正确的金额"); return; }

            JSONArray pids = new JSONArray();
            for (CheckBox cb : partsCbs) if (cb.isChecked()) pids.put((int) cb.getTag());
            if (pids.length() == 0) { Ui.toast(requireContext(), "请至少选择一位参与人"); return; }

            // 垫付人 id
            int payerIdx = Math.max(fPayer.getSelectedItemPosition(), 0);
            int payerId = s.members.get(payerIdx).id;

            JSONObject body = new JSONObject();
            try {
                // Only an update carries the bill id; create sends the same fields without it.
                if (editBill != null) {
                    body.put("action", "update").put("id", editBill.id);
                } else {
                    body.put("action", "create");
                }
                body.put("title", title).put("amount", amount).put("payer_id", payerId)
                        .put("participant_ids", pids);
            } catch (Exception ignore) {}

            // Disabling save blocks repeat submits while the request is pending. It is re-enabled
            // only on failure, since success dismisses the dialog.
            fSave.setEnabled(false);
            Api.postJson("api/bills.php", body, new Api.Cb<JSONObject>() {
                @Override public void ok(JSONObject data) {
                    if (isAdded()) Ui.toast(requireContext(), editBill == null ? "账单已创建" : "账单已更新");
                    dialog.dismiss();
                    // The refresh leads to onStateChanged, which redraws the list with the new or
                    // changed bill.
                    AppState.refresh(true, null);
                }
                @Override public void fail(String msg) { fSave.setEnabled(true); if (isAdded()) Ui.toast(requireContext(), msg); }
            });
        });

        dialog.show();
    }

    private void removeBill(int id) {
        JSONObject body = new JSONObject();
        // The two endpoints take the bill id under different keys: "id" for bills.php and
        // "bill_id" for settle.php.
        try { body.put("action", "remove").put("id", id); } catch (Exception ignore) {}
        Api.postJson("api/bills.php", body, new Api.Cb<JSONObject>() {
            // No local list edit is made; the deleted row disappears only after the refresh
            // reaches onStateChanged.
            @Override public void ok(JSONObject d) { if (isAdded()) Ui.toast(requireContext(), "账单已删除"); AppState.refresh(true, null); }
            @Override public void fail(String msg) { if (isAdded()) Ui.toast(requireContext(), msg); }
        });
    }

    /** 撤销结清（标记为未结清） */
    private void reopenBill(int id) {
        JSONObject body = new JSONObject();
        try { body.put("action", "reopen").put("bill_id", id); } catch (Exception ignore) {}
        // On success the refresh brings the bill back as unsettled, so bind shows its edit, delete
        // and settle buttons again.
        Api.postJson("api/settle.php", body, new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject d) { if (isAdded()) Ui.toast(requireContext(), "已标记为未结清"); AppState.refresh(true, null); }
            @Override public void fail(String msg) { if (isAdded()) Ui.toast(requireContext(), msg); }
        });
    }
}
