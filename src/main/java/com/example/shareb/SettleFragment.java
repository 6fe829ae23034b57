/*
 * Draws the settle tab from AppState: the transfer plan is rebuilt from the shared state whenever
 * it changes, while the settlement history is fetched separately from api/settle.php. The fragment
 * listens only while resumed; onResume redraws at once to catch changes missed while paused.
 * History reloads when the state changes while the tab is visible, or when onTabVisible is called.
 */
package com.example.shareb;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 待结算 tab：
 * - 当前未结清账单轧差后的转账方案（含收款码）
 * - 「一键结清」按钮 → 全部平账对话框
 * - 结算记录
 */
public class SettleFragment extends Fragment implements AppState.Listener {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inf, @Nullable ViewGroup container, @Nullable Bundle sv) {
        return inf.inflate(R.layout.fragment_settle, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SwipeRefreshLayout refresh = view.findViewById(R.id.swipe);
        refresh.setColorSchemeColors(requireContext().getColor(R.color.primary));
        // A forced refresh always answers a changed state, and onStateChanged reloads the history.
        refresh.setOnRefreshListener(() -> AppState.refresh(true, new Api.Cb<Void>() {
            @Override public void ok(Void v) { refresh.setRefreshing(false); }
            // isAdded guards requireContext, which throws once the fragment is detached before the
            // answer arrives.
            @Override public void fail(String msg) { refresh.setRefreshing(false);
                if (isAdded()) Ui.toast(requireContext(), msg); }
        }));
        view.findViewById(R.id.btn_confirm_all).setOnClickListener(v ->
                SettleDialogs.openSettleAll(requireActivity()));
        // Draws the held state at once, before any listener is registered in onResume.
        onStateChanged();
    }

    /**
     * Registering again on each resume has no effect beyond the first, because addListener ignores
     * duplicates.
     */
    @Override public void onResume() { super.onResume(); AppState.addListener(this); onStateChanged(); }
    @Override public void onPause() { super.onPause(); AppState.removeListener(this); }

    /** 切到本标签页时刷新结算记录。 */
    public void onTabVisible() { loadHistory(); }

    @Override
    public void onStateChanged() {
        View v = getView();
        // No view means nothing to draw; refresh stores only states whose changed flag is set, so
        // a false flag marks a state that did not come from a successful refresh.
        if (v == null || !AppState.state.changed) return;
        List<Models.Transfer> transfers = AppState.state.transfers;
        ViewGroup list = v.findViewById(R.id.transfer_list);
        // Rows are rebuilt from scratch on every change; an empty plan shows the empty hint and
        // hides the settle-all button.
        list.removeAllViews();
        for (Models.Transfer t : transfers) {
            View item = getLayoutInflater().inflate(R.layout.item_transfer, list, false);
            SettleDialogs.bindTransfer(requireActivity(), item, t);
            list.addView(item);
        }
        v.findViewById(R.id.empty_transfer).setVisibility(transfers.isEmpty() ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.btn_confirm_all).setVisibility(transfers.isEmpty() ? View.GONE : View.VISIBLE);
        // A settlement changes the state, so the history shown is reloaded with it.
        if (isVisible()) loadHistory();
    }

    private void loadHistory() {
        Map<String, String> q = new LinkedHashMap<>();
        q.put("action", "history");
        Api.get("api/settle.php", q, new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject d) {
                View v = getView();
                // The view may already be destroyed by the time the answer arrives.
                if (v == null) return;
                // optJSONArray gives null when the key is missing, and that null is what
                // parseHistory receives.
                List<Models.HistoryItem> items = Models.parseHistory(d.optJSONArray("history"));
                ViewGroup list = v.findViewById(R.id.history_list);
                list.removeAllViews();
                for (Models.HistoryItem h : items) {
                    // Each row shows the flow such as "Bob → Ann", the amount such as "¥2.00", and
                    // a meta line of bill title, confirming member and time as MM-dd HH:mm.
                    View item = getLayoutInflater().inflate(R.layout.item_history, list, false);
                    ((TextView) item.findViewById(R.id.h_flow)).setText(h.fromName + " → " + h.toName);
                    ((TextView) item.findViewById(R.id.h_amount)).setText(Ui.money(h.amount));
                    // A netted settle-all has no bill of its own.
                    String what = h.billId == null ? "全部平账" : h.billTitle;
                    ((TextView) item.findViewById(R.id.h_meta)).setText(what + " · " + h.settledBy
                            + " 确认 · " + Ui.fmtTime(h.createdAt));
                    list.addView(item);
                }
                v.findViewById(R.id.empty_history).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            }
            @Override public void fail(String msg) { if (isAdded()) Ui.toast(requireContext(), msg); }
        });
    }
}
