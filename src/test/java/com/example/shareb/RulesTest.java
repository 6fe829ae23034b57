/*
 * Robolectric tests that drive the app's screens through the AppTestBase helpers and check what
 * each rule refuses or allows. Each test builds a family, acts on views or calls Api and AppState
 * directly, then checks toasts, view states, the next started activity or AppState.state. AppState
 * is static, so its state and its listeners carry from one step to the next within a test.
 */
package com.example.shareb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridLayout;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The rules, refusals and error paths that the jobs rest on. */
public class RulesTest extends AppTestBase {

    @Test public void sessionSurvivesRestartAndItsLossLeadsBackToLogin() throws Exception {
        createFamily("Home", "Me");
        MainActivity again = start(MainActivity.class, null);
        waitFor(() -> again.findViewById(R.id.app_container).getVisibility() == View.VISIBLE);
        // A null result means the new MainActivity reused the stored session and did not send the
        // user to LoginActivity.
        assertEquals(null, shadowOf(again).peekNextStartedActivityForResult());
        // The server forgets the session: the next state call answers 401.
        JSONObject logout = new JSONObject().put("action", "logout");
        sync(cb -> Api.postJson("api/auth.php", logout, cb));
        AppState.refresh(true, null);
        waitFor(() -> shadowOf(again).peekNextStartedActivityForResult() != null);
        // Losing the session must both hide the app container and start LoginActivity.
        assertEquals(View.GONE, again.findViewById(R.id.app_container).getVisibility());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(again).peekNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * A refresh that returns the same data must leave the very same state object in place and call
     * no listener.
     */
    @Test public void unchangedStateCallsNoListener() throws Exception {
        createFamily("Home", "Me");
        Models.StateData held = AppState.state;
        int[] calls = {0};
        AppState.Listener l = () -> calls[0]++;
        AppState.addListener(l);
        // The same listener is added twice, so the count of 1 after the real refresh below shows a
        // duplicate is held only once.
        AppState.addListener(l);
        boolean[] done = {false};
        AppState.refresh(false, new Api.Cb<Void>() {
            @Override public void ok(Void d) { done[0] = true; }
            @Override public void fail(String msg) { }
        });
        waitFor(() -> done[0]);
        assertSame(held, AppState.state);
        assertEquals(0, calls[0]);
        refresh();
        assertEquals(1, calls[0]);
        // AppState is static, so a listener left in place would keep counting during later tests.
        AppState.removeListener(l);
    }

    @Test public void registerRefusesANameTakenInTheFamily() throws Exception {
        String code = familyWith(new Device(), "Ann");
        LoginActivity login = loginStep(launch(), code);
        click(login, R.id.link_register);
        type(login, R.id.input_reg_name, "Ann");
        type(login, R.id.input_reg_password, "pass2");
        click(login, R.id.btn_register);
        // After the refusal the register button is enabled again, so the user can pick another
        // name.
        waitForToast("该昵称在家庭中已存在");
        assertTrue(login.findViewById(R.id.btn_register).isEnabled());
    }

    @Test public void billDialogRefusesEmptyTitleBadAmountAndNoParticipant() throws Exception {
        MainActivity main = family("Ann");
        tab(main, "bills").findViewById(R.id.btn_add_bill).performClick();
        Dialog d = latestDialog();
        View form = d.findViewById(android.R.id.content);
        View save = d.findViewById(R.id.f_save);
        // Each save is clicked with one fewer error than the last: first no title, then an amount
        // of 0, then no participant.
        save.performClick();
        waitForToast("请填写消费事项");
        type(form, R.id.f_title, "Taxi");
        type(form, R.id.f_amount, "0");
        save.performClick();
        waitForToast("请填写正确的金额");
        type(form, R.id.f_amount, "8");
        GridLayout parts = d.findViewById(R.id.f_participants);
        for (int i = 0; i < parts.getChildCount(); i++) ((CheckBox) parts.getChildAt(i)).setChecked(false);
        save.performClick();
        waitForToast("请至少选择一位参与人");
        // Check-all must tick every box again; child 1 is checked as a sample.
        d.findViewById(R.id.f_check_all).performClick();
        assertTrue(((CheckBox) parts.getChildAt(1)).isChecked());
        // Reloading from the server shows that none of the refused saves created a bill.
        refresh();
        assertTrue(AppState.state.bills.isEmpty());
    }

    @Test public void passwordChangeRules() throws Exception {
        MainActivity main = createFamily("Home", "Me");
        View members = tab(main, "members");
        View save = members.findViewById(R.id.me_save);
        String[][] cases = {
                {"pass1", "abc", "abc", "新密码至少需要 4 位"},
                {"pass1", "abcd", "abce", "两次输入的新密码不一致"},
                {"", "abcd", "abcd", "修改密码必须先填写原密码"},
                {"nope", "abcd", "abcd", "原密码错误"},
        };
        for (String[] c : cases) {
            type(members, R.id.me_oldpwd, c[0]);
            type(members, R.id.me_pwd, c[1]);
            type(members, R.id.me_pwd2, c[2]);
            // The checks run in this order: length, match, old password present, old password
            // correct; only the last needs the server.
            save.performClick();
            waitForToast(c[3]);
            // Wait for the button to be enabled again so the next case's click is not lost.
            waitFor(save::isEnabled);
        }
    }

    @Test public void balancesSplitUnevenAmountsToTheCent() throws Exception {
        MainActivity main = family("Ann", "Bob", "Cat");
        int me = AppState.state.meId;
        // Taking me as payer, 10 split three ways is 3.34 + 3.33 + 3.33, so me is owed 10 − 3.34 =
        // 6.66.
        bill("Cake", 10, me, me, member("Ann").id, member("Bob").id);
        ViewGroup strip = tab(main, "bills").findViewById(R.id.balance_strip);
        String[] expected = {"应收 ¥6.66", "应付 ¥3.33", "应付 ¥3.33", "已结清"};
        for (int i = 0; i < 4; i++) assertEquals(expected[i], text(strip.getChildAt(i), R.id.b_status));
        // Ann and Bob each pay me once, which gives two transfers; Cat is outside the bill and
        // stays settled.
        assertEquals(2, AppState.state.transfers.size());
    }
}
