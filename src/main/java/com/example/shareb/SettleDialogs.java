/*
 * Drives the settle-up flow for one bill or for all open bills. openSettleOne and openSettleAll
 * fetch a preview from api/settle.php with GET, parse it with Models.parsePreview, and hand it to
 * showConfirmDialog, which lists each proposed transfer through bindTransfer and adds a confirm
 * button. Pressing that button calls confirm, which POSTs confirm_one or confirm_all and, on
 * success, asks AppState to refresh. A failed request at either stage only shows the error text as
 * a toast.
 */
package com.example.shareb;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class SettleDialogs {

    private SettleDialogs() {}

    /**
     * Builds the dialog subtitle from the previewed bill: total, head count and per-person share,
     * each formatted with Ui.money.
     */
    public static void openSettleOne(@NonNull Activity act, int billId) {
        Api.get("api/settle.php", params("preview_one", String.valueOf(billId)),
                new Api.Cb<JSONObject>() {
                    @Override public void ok(JSONObject o) {
                        Models.SettlePreview p = Models.parsePreview(o);
                        // A preview without a bill object ends here silently, with no dialog and
                        // no toast.
                        if (p.bill == null) return;
                        String total = Ui.money(p.bill.amount);
                        // Head count is the number of participant ids, not participant names.
                        int headCount = p.bill.participantIds.size();
                        String share = Ui.money(p.bill.share);
                        showConfirmDialog(act,
                                "\u7ed3\u7b97\u672c\u5355\uff1a" + p.bill.title,
                                "\u603b\u989d " + total + " \u00b7 " + headCount + " \u4eba\u5206\u644a \u00b7 \u4eba\u5747 " + share,
                                p,
                                "\u2705 \u5927\u5bb6\u90fd\u5df2\u8f6c\u8d26\uff0c\u786e\u8ba4\u7ed3\u6e05",
                                () -> confirm(act, "confirm_one", billId));
                    }
                    @Override public void fail(@Nullable String m) { Ui.toast(act, m); }
                });
    }

    public static void openSettleAll(@NonNull Activity act) {
        Api.get("api/settle.php", params("preview_all", null),
                new Api.Cb<JSONObject>() {
                    @Override public void ok(JSONObject o) {
                        Models.SettlePreview p = Models.parsePreview(o);
                        // A null totalAmount is shown as "0.00" rather than failing.
                        String msg = "\u672a\u7ed3\u6e05 " + p.billCount + " \u7b14\uff0c\u603b\u989d "
                                + Ui.money(p.totalAmount != null ? p.totalAmount : "0.00")
                                + "\uff0c\u5df2\u81ea\u52a8\u8f67\u5dee\uff0c\u6309\u6700\u7b80\u65b9\u6848\u8f6c\u8d26\u5373\u53ef";
                        // Passes 0 as the bill id, which confirm treats as "no bill_id" so the
                        // all-bills request carries only the action.
                        showConfirmDialog(act,
                                "\u5168\u90e8\u5e73\u8d26\uff08" + p.billCount + "\u7b14\u672a\u7ed3\u6e05\uff09",
                                msg,
                                p,
                                "\u2705 \u5168\u90e8\u8f6c\u8d26\u5b8c\u6210\uff0c\u4e00\u952e\u7ed3\u6e05",
                                () -> confirm(act, "confirm_all", 0));
                    }
                    @Override public void fail(@Nullable String m) { Ui.toast(act, m); }
                });
    }

    /**
     * Builds the GET query in insertion order: action, v, then bill_id when given. v is the
     * current time in milliseconds, so each request URL differs.
     */
    private static Map<String, String> params(@NonNull String action, @Nullable String billId) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("action", action);
        p.put("v", String.valueOf(System.currentTimeMillis()));
        if (billId != null) p.put("bill_id", billId);
        return p;
    }

    private static void showConfirmDialog(@NonNull Activity act, @NonNull String title,
                                          @NonNull String subtitle, @NonNull Models.SettlePreview p,
                                          @NonNull String btnLabel, @NonNull Runnable onConfirm) {
        // With no transfers no dialog opens; only a toast is shown, and onConfirm is never run.
        if (p.transfers.isEmpty()) { Ui.toast(act, "\u6ca1\u6709\u9700\u8981\u8f6c\u8d26\u7684\u6b3e\u9879"); return; }

        float dp = act.getResources().getDisplayMetrics().density;
        // Padding is 18dp converted to pixels, e.g. density 2.0 gives 36px sides and 18px top.
        int pad = (int)(18 * dp);
        LinearLayout content = new LinearLayout(act);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad / 2, pad, 0);

        TextView sub = new TextView(act);
        sub.setText(subtitle); sub.setTextSize(12);
        sub.setTextColor(act.getColor(R.color.text_light));
        content.addView(sub);

        LayoutInflater inf = LayoutInflater.from(act);
        for (Models.Transfer t : p.transfers) {
            View ti = inf.inflate(R.layout.item_transfer, content, false);
            bindTransfer(act, ti, t);
            content.addView(ti);
        }

        // The dialog is created before the button exists so the button's listener can reference
        // dlg; the button is added to the same content view, so it still appears in the dialog.
        AlertDialog dlg = new AlertDialog.Builder(act)
                .setTitle(title)
                .setView(content)
                .setCancelable(true)
                .create();

        Button ok = new Button(act);
        ok.setText(btnLabel);
        ok.setTextColor(act.getColor(R.color.white));
        ok.setBackgroundTintList(act.getColorStateList(R.color.accent));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad; lp.bottomMargin = pad;
        ok.setLayoutParams(lp);
        content.addView(ok);
        // Disabling the button first blocks a second tap from sending another confirm before the
        // dialog closes.
        ok.setOnClickListener(v -> { ok.setEnabled(false); onConfirm.run(); dlg.dismiss(); });

        dlg.show();
    }

    /** 把转账方案绑定到视图（支持收款码点击放大） */
    public static void bindTransfer(@NonNull Activity act, @NonNull View item, @NonNull Models.Transfer t) {
        // The note and the QR click both depend on toPayQr being non-null and non-empty; otherwise
        // the note is set in the danger color.
        TextView from = item.findViewById(R.id.t_from);
        TextView to = item.findViewById(R.id.t_to);
        TextView amt = item.findViewById(R.id.t_amount);
        TextView note = item.findViewById(R.id.t_note);
        from.setText(t.fromName);
        to.setText(t.toName);
        amt.setText(Ui.money(t.amount));
        if (t.toPayQr != null && !t.toPayQr.isEmpty()) {
            note.setText("\u626b\u7801\u5411 " + t.toName + " \u8f6c\u8d26");
            note.setTextColor(act.getColor(R.color.text_light));
        } else {
            note.setText("\u26a0 " + t.toName + " \u8fd8\u672a\u4e0a\u4f20\u4ed8\u6b3e\u7801\uff0c\u8bf7\u7ebf\u4e0b\u786e\u8ba4\u6536\u6b3e\u65b9\u5f0f");
            note.setTextColor(act.getColor(R.color.danger));
        }
        View qrBox = item.findViewById(R.id.t_qr_box);
        Ui.bindQr(item, t.toPayQr, R.id.t_qr_img, R.id.t_qr_placeholder, t.toName);
        // Without a code the listener is cleared, so the box is not clickable and any listener set
        // earlier on this view is removed.
        if (t.toPayQr != null && !t.toPayQr.isEmpty()) {
            qrBox.setOnClickListener(v -> Ui.showImageDialog(act, t.toPayQr, t.toName + " \u7684\u6536\u6b3e\u7801"));
        } else {
            qrBox.setOnClickListener(null);
        }
    }

    /**
     * bill_id is added only when billId is above 0. An exception while building the JSON body is
     * swallowed, so no request is sent and nothing is shown.
     */
    private static void confirm(@NonNull Activity act, @NonNull String action, int billId) {
        try {
            JSONObject body = new JSONObject().put("action", action);
            if (billId > 0) body.put("bill_id", billId);
            Api.postJson("api/settle.php", body, new Api.Cb<JSONObject>() {
                @Override public void ok(@Nullable JSONObject o) {
                    Ui.toast(act, "\u7ed3\u6e05\u6210\u529f \ud83c\udf89");
                    // Requests a forced refresh of shared app state so lists and balances reflect
                    // the settlement.
                    AppState.refresh(true, null);
                }
                @Override public void fail(@Nullable String m) { Ui.toast(act, m); }
            });
        } catch (Exception ignored) {}
    }
}
