/*
 * Holds the plain data objects for a shared-bill app and the static parsers that fill them from
 * server JSON. Each parser reads fields through org.json's opt getters with explicit defaults, so
 * a missing key gives 0, an empty string, "0.00" or an empty list instead of an exception.
 * parseState and parsePreview build the larger results by calling parseMember, parseBill,
 * parseBalance and parseTransfer on each array element. parseState stops after reading version and
 * changed when changed is false, so callers must check that flag before using the rest.
 */
package com.example.shareb;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 业务数据模型 & JSON 解析。
 * 全部 POJO + 静态解析方法。
 */
public class Models {

    public static class Family {
        public int id;
        public String name;
        public String joinCode;
    }

    public static class Member {
        public int id;
        public String name;
        public String payQr;
        public boolean hasQr;
    }

    /**
     * amount is the display string and amountCents the integer form; the parser fills them from
     * separate keys and does not cross-check them.
     */
    public static class Bill {
        public int id;
        public String title;
        public String amount;
        public long amountCents;
        public int payerId;
        public String payerName;
        public int createdBy;
        public String createdByName;
        /**
         * participantIds and participantNames are filled from separate arrays, so their lengths
         * match only if the server sends matching arrays; both start empty, never null.
         */
        public List<Integer> participantIds = new ArrayList<>();
        public List<String> participantNames = new ArrayList<>();
        public String share;
        public boolean settled;
        public String settledAt;
        public String createdAt;
    }

    /**
     * sign comes through as text; parseBalance defaults it to "zero" when the key is absent.
     */
    public static class Balance {
        public int userId;
        public String name;
        public String amount;
        public String sign;
    }

    public static class Transfer {
        public int fromId;
        public String fromName;
        public int toId;
        public String toName;
        public String toPayQr;
        public String amount;
    }

    public static class HistoryItem {
        public int id;
        /**
         * Boxed so that a history entry with no bill can be told apart from bill id 0.
         */
        @Nullable public Integer billId;
        public String billTitle;
        public String fromName;
        public String toName;
        public String amount;
        public String settledBy;
        public String createdAt;
    }

    /**
     * Defaults matter because parseState may return early: with changed false, family, members,
     * bills, balances, transfers, meId and unsettledCount all keep these initial values.
     */
    public static class StateData {
        public String version = "";
        public boolean changed = true;
        public Family family = new Family();
        public List<Member> members = new ArrayList<>();
        public List<Bill> bills = new ArrayList<>();
        public List<Balance> balances = new ArrayList<>();
        public List<Transfer> transfers = new ArrayList<>();
        public int meId;
        public String meName;
        public int unsettledCount;
    }

    public static class SettlePreview {
        /**
         * Set only when the response carries a "bill" object, which openSettleOne relies on;
         * totalAmount stays null when "total_amount" is absent.
         */
        @Nullable public Bill bill;
        public List<Transfer> transfers = new ArrayList<>();
        public int billCount;
        @Nullable public String totalAmount;
    }

    // ===== Parsers =====
    public static Member parseMember(@NonNull JSONObject o) {
        Member m = new Member();
        m.id = o.optInt("id");
        m.name = o.optString("name", "");
        // Default null, but a JSON null read through optString can come back as the text "null",
        // which is why hasQr also rejects that string.
        m.payQr = o.optString("pay_qr", null);
        m.hasQr = hasQr(m.payQr);
        return m;
    }

    /**
     * Treats null, empty and the literal "null" as no QR code, e.g. "null" gives false and
     * "data:..." gives true.
     */
    public static boolean hasQr(@Nullable String payQr) {
        return payQr != null && !payQr.isEmpty() && !"null".equals(payQr);
    }

    public static Bill parseBill(@NonNull JSONObject o) {
        Bill b = new Bill();
        b.id = o.optInt("id");
        b.title = o.optString("title", "");
        b.amount = o.optString("amount", "0.00");
        // Missing amount_cents gives 0, while amount falls back to "0.00".
        b.amountCents = o.optLong("amount_cents", 0);
        b.payerId = o.optInt("payer_id");
        b.payerName = o.optString("payer_name", "");
        b.createdBy = o.optInt("created_by");
        b.createdByName = o.optString("created_by_name", "");
        // A missing or non-array participant_ids leaves the list empty; non-integer elements
        // become 0 through optInt.
        JSONArray pids = o.optJSONArray("participant_ids");
        if (pids != null) {
            for (int i = 0; i < pids.length(); i++) b.participantIds.add(pids.optInt(i));
        }
        JSONArray pnames = o.optJSONArray("participant_names");
        if (pnames != null) {
            for (int i = 0; i < pnames.length(); i++) b.participantNames.add(pnames.optString(i));
        }
        b.share = o.optString("share", "0.00");
        b.settled = o.optBoolean("settled", false);
        b.settledAt = o.optString("settled_at", null);
        b.createdAt = o.optString("created_at", "");
        return b;
    }

    public static Balance parseBalance(@NonNull JSONObject o) {
        Balance b = new Balance();
        b.userId = o.optInt("user_id");
        b.name = o.optString("name", "");
        b.amount = o.optString("amount", "0.00");
        b.sign = o.optString("sign", "zero");
        return b;
    }

    public static Transfer parseTransfer(@NonNull JSONObject o) {
        Transfer t = new Transfer();
        t.fromId = o.optInt("from_id");
        t.fromName = o.optString("from_name", "");
        t.toId = o.optInt("to_id");
        t.toName = o.optString("to_name", "");
        // isNull is true for both a missing key and JSON null, so toPayQr is a real null in both
        // cases rather than the text "null".
        t.toPayQr = o.isNull("to_pay_qr") ? null : o.optString("to_pay_qr");
        t.amount = o.optString("amount", "0.00");
        return t;
    }

    public static List<HistoryItem> parseHistory(@Nullable JSONArray arr) {
        List<HistoryItem> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            HistoryItem h = new HistoryItem();
            h.id = o.optInt("id");
            // Missing or null bill_id gives null; any other value goes through optInt, so a
            // non-numeric value becomes 0.
            h.billId = o.isNull("bill_id") ? null : o.optInt("bill_id");
            h.billTitle = o.optString("bill_title", "");
            h.fromName = o.optString("from_name", "");
            h.toName = o.optString("to_name", "");
            h.amount = o.optString("amount", "0.00");
            h.settledBy = o.optString("settled_by", "");
            h.createdAt = o.optString("created_at", "");
            out.add(h);
        }
        return out;
    }

    public static StateData parseState(@NonNull JSONObject o) {
        StateData s = new StateData();
        s.version = o.optString("version", "");
        s.changed = o.optBoolean("changed", true);
        // Unchanged state: everything except version and changed is left at the StateData
        // defaults.
        if (!s.changed) return s;
        JSONObject fam = o.optJSONObject("family");
        if (fam != null) {
            s.family.id = fam.optInt("id");
            s.family.name = fam.optString("name", "");
            s.family.joinCode = fam.optString("join_code", "");
        }
        JSONObject me = o.optJSONObject("me");
        if (me != null) {
            s.meId = me.optInt("id");
            s.meName = me.optString("name", "");
        }
        JSONArray members = o.optJSONArray("members");
        if (members != null) {
            for (int i = 0; i < members.length(); i++) {
                // Each array element is parsed in order, so list order matches the server's array
                // order.
                s.members.add(parseMember(members.optJSONObject(i)));
            }
        }
        JSONArray bills = o.optJSONArray("bills");
        if (bills != null) {
            for (int i = 0; i < bills.length(); i++) {
                s.bills.add(parseBill(bills.optJSONObject(i)));
            }
        }
        JSONArray balances = o.optJSONArray("balances");
        if (balances != null) {
            for (int i = 0; i < balances.length(); i++) {
                s.balances.add(parseBalance(balances.optJSONObject(i)));
            }
        }
        JSONArray transfers = o.optJSONArray("transfers");
        if (transfers != null) {
            for (int i = 0; i < transfers.length(); i++) {
                s.transfers.add(parseTransfer(transfers.optJSONObject(i)));
            }
        }
        // Read last but independent of the lists; defaults to 0 when absent.
        s.unsettledCount = o.optInt("unsettled_count", 0);
        return s;
    }

    public static SettlePreview parsePreview(@NonNull JSONObject o) {
        SettlePreview p = new SettlePreview();
        JSONObject b = o.optJSONObject("bill");
        // Only single-bill previews are expected to carry "bill"; otherwise p.bill stays null.
        if (b != null) p.bill = parseBill(b);
        p.billCount = o.optInt("bill_count", 0);
        p.totalAmount = o.optString("total_amount", null);
        JSONArray arr = o.optJSONArray("transfers");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                p.transfers.add(parseTransfer(arr.optJSONObject(i)));
            }
        }
        return p;
    }
}
