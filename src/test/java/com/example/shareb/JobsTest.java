/*
 * End-to-end tests, one per job of the app, each driving the real activities and fragments against
 * the stub server that AppTestBase starts. Each test builds its own family, through the login
 * screen or a Device, writes data through the app's Api or its screens, and then waits for
 * AppState and the views to show the server's answer. threeWithTwoBills and familyWithAnnsQr build
 * shared setups, and confirmSettleDialog presses the last view in a settle dialog.
 */
package com.example.shareb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** One test for each job of the app, driven through its screens against stubs/server.py. */
public class JobsTest extends AppTestBase {

    /**
     * With the base URL on port 1 nothing answers, yet MainActivity still opens LoginActivity on
     * the family code step.
     */
    @Test public void startWithoutSessionOpensLoginAndLeavingItClosesTheApp() {
        Api.baseUrl = "http://127.0.0.1:1/";   // no server reachable
        MainActivity main = launch();
        LoginActivity login = openLogin(main);
        assertEquals(View.VISIBLE, login.findViewById(R.id.step_code).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.step_login).getVisibility());
        // Backing out of login without signing in returns a result that makes MainActivity finish.
        login.getOnBackPressedDispatcher().onBackPressed();
        returnResult(main, login);
        assertTrue(main.isFinishing());
    }

    @Test public void familyCodeStep() throws Exception {
        String code = familyWith(new Device(), "Ann", "Bob");
        // "AB" is rejected with a prompt, the unknown "NOPE" leads to the create-family step, and
        // the real code typed in lower case is accepted.
        LoginActivity login = openLogin(launch());
        type(login, R.id.input_code, "AB");
        click(login, R.id.btn_check_code);
        waitForToast("请输入家庭代码");
        type(login, R.id.input_code, "NOPE");
        click(login, R.id.btn_check_code);
        waitFor(() -> login.findViewById(R.id.step_create).getVisibility() == View.VISIBLE);
        click(login, R.id.link_back_code2);
        type(login, R.id.input_code, code.toLowerCase());
        click(login, R.id.btn_check_code);
        waitFor(() -> login.findViewById(R.id.step_login).getVisibility() == View.VISIBLE);
        // The login step names the family and offers its members in the name box; with Ann and
        // Bob, Bob sits at index 1.
        assertEquals("家庭：Home", text(login.findViewById(android.R.id.content), R.id.login_family_name));
        AutoCompleteTextView names = login.findViewById(R.id.input_login_name);
        assertEquals("Bob", names.getAdapter().getItem(1));
    }

    @Test public void createFamily() throws Exception {
        MainActivity main = launch();
        LoginActivity login = openLogin(main);
        click(login, R.id.link_create_family);
        type(login, R.id.input_family_name, "Home");
        type(login, R.id.input_create_name, "Me");
        type(login, R.id.input_create_password, "pass1");
        click(login, R.id.btn_create_pick_qr);
        // -1 is Activity.RESULT_OK; the picked image must show a preview before the family is
        // created.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, -1, pickedImage());
        assertEquals(View.VISIBLE, login.findViewById(R.id.create_qr_preview).getVisibility());
        click(login, R.id.btn_create_family);
        returnResult(main, login);
        waitFor(() -> "Me".equals(AppState.state.meName));
        // The success toast carries the join code the server assigned, and the QR picked on the
        // create step is stored for the new member.
        assertEquals("家庭创建成功，代码：" + AppState.state.family.joinCode, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.app_container).getVisibility());
        assertTrue(AppState.me().hasQr);
    }

    @Test public void registerIntoFamily() throws Exception {
        String code = familyWith(new Device(), "Ann");
        MainActivity main = launch();
        LoginActivity login = loginStep(main, code);
        click(login, R.id.link_register);
        type(login, R.id.input_reg_name, "Kid");
        type(login, R.id.input_reg_password, "pass2");
        click(login, R.id.btn_register);
        returnResult(main, login);
        waitFor(() -> "Kid".equals(AppState.state.meName));
        // Two members: Ann and the newly registered Kid.
        assertEquals(2, AppState.state.members.size());
    }

    @Test public void logIn() throws Exception {
        String code = familyWith(new Device(), "Ann");
        MainActivity main = launch();
        LoginActivity login = loginStep(main, code);
        type(login, R.id.input_login_name, "Ann");
        // A wrong password keeps the login screen open and shows an error toast.
        type(login, R.id.input_login_password, "wrong");
        click(login, R.id.btn_login);
        waitForToast("昵称或密码错误");
        assertFalse(login.isFinishing());
        type(login, R.id.input_login_password, "pass1");
        click(login, R.id.btn_login);
        returnResult(main, login);
        waitFor(() -> "Ann".equals(AppState.state.meName));
    }

    @Test public void logOut() throws Exception {
        MainActivity main = createFamily("Home", "Me");
        // Logout needs the confirm dialog; afterwards the app hides its main content and asks for
        // login again.
        click(main, R.id.btn_logout);
        confirmDialog();
        waitForToast("已退出登录");
        assertEquals(View.GONE, main.findViewById(R.id.app_container).getVisibility());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The server now treats the app's session as logged out.
        assertFalse(sync(cb -> Api.get("api/auth.php", Map.of("action", "me"), cb)).getBoolean("logged_in"));
    }

    @Test public void headerShowsFamilyAndCopiesInvitation() throws Exception {
        MainActivity main = createFamily("Home", "Me");
        String code = AppState.state.family.joinCode;
        View root = main.findViewById(R.id.main);
        assertEquals("Home", text(root, R.id.hdr_family_name));
        // The code label shows the join code followed by a copy mark, and copying puts text
        // containing the code on the clipboard.
        assertEquals("代码 " + code + " ⎘", text(root, R.id.btn_copy_code));
        assertEquals("👤 Me", text(root, R.id.hdr_user_name));
        click(main, R.id.btn_copy_code);
        ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().contains(code));
    }

    @Test public void bottomNavigationSwitchesTabs() throws Exception {
        MainActivity main = createFamily("Home", "Me");
        BottomNavigationView nav = main.findViewById(R.id.bottom_nav);
        String[] tags = {"bills", "settle", "members"};
        // Selecting items[i] must show only tags[(i + 1) % 3]: settle for i = 0, members for i =
        // 1, bills for i = 2; every other tab stays hidden.
        int[] items = {R.id.nav_settle, R.id.nav_members, R.id.nav_bills};
        for (int i = 0; i < 3; i++) {
            nav.setSelectedItemId(items[i]);
            for (int t = 0; t < 3; t++) {
                assertEquals(t == (i + 1) % 3, !main.getSupportFragmentManager().findFragmentByTag(tags[t]).isHidden());
            }
        }
    }

    @Test public void pollAndPullToRefreshShowOtherDevicesChanges() throws Exception {
        MainActivity main = createFamily("Home", "Me");
        Device other = new Device();
        // The second device logs in as Me through the join code, so its writes land in the same
        // family.
        other.json("api/auth.php", new JSONObject().put("action", "login")
                .put("code", AppState.state.family.joinCode).put("name", "Me").put("password", "pass1"));
        other.form("api/members.php", "action", "add", "name", "Ann", "password", "pass1");
        // Advances the main looper's clock by 3 s so delayed tasks, such as a scheduled poll, run
        // and pick up Ann.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        waitFor(() -> AppState.state.members.size() == 2);
        // Each tab's pull-to-refresh must bring in exactly one more member added by the other
        // device.
        for (String tag : new String[]{"bills", "settle", "members"}) {
            int before = AppState.state.members.size();
            other.form("api/members.php", "action", "add", "name", "N" + tag, "password", "pass1");
            SwipeRefreshLayout swipe = tab(main, tag).findViewById(R.id.swipe);
            // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
            // reflection and called as a pull gesture would.
            Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
            waitFor(() -> AppState.state.members.size() == before + 1);
        }
        // Renaming Me on the server shows up in the members tab's own name field after a refresh.
        other.form("api/members.php", "action", "update", "id", String.valueOf(AppState.state.meId), "name", "Mum");
        refresh();
        assertEquals("Mum", text(tab(main, "members"), R.id.me_name));
    }

    @Test public void billsTabShowsBalancesAndBills() throws Exception {
        MainActivity main = family("Ann");
        View bills = tab(main, "bills");
        assertEquals(View.VISIBLE, bills.findViewById(R.id.empty_tip).getVisibility());
        // Me pays 10 for Me and Ann, 5.00 each: Me is owed ¥5.00 (应收) and Ann owes ¥5.00 (应付).
        bill("Dinner", 10, AppState.state.meId, AppState.state.meId, member("Ann").id);
        assertEquals(View.GONE, bills.findViewById(R.id.empty_tip).getVisibility());
        ViewGroup strip = bills.findViewById(R.id.balance_strip);
        assertEquals("应收 ¥5.00", text(strip.getChildAt(0), R.id.b_status));
        assertEquals("应付 ¥5.00", text(strip.getChildAt(1), R.id.b_status));
        View row = row(bills, R.id.bill_list, 0);
        assertEquals("Dinner", text(row, R.id.bill_title));
        assertEquals("¥10.00", text(row, R.id.bill_amount));
        // The meta line holds payer, time as MM-dd HH:mm and participant count.
        assertTrue(text(row, R.id.bill_meta).matches("Me 垫付 · \\d\\d-\\d\\d \\d\\d:\\d\\d · 2 人参与"));
        assertEquals("参与：Me、Ann", text(row, R.id.bill_participants));
        assertEquals("人均 ¥5.00", text(row, R.id.bill_share));
        assertEquals(View.GONE, row.findViewById(R.id.badge_settled).getVisibility());
    }

    @Test public void addBill() throws Exception {
        MainActivity main = family("Ann");
        tab(main, "bills").findViewById(R.id.btn_add_bill).performClick();
        Dialog d = latestDialog();
        type(d.findViewById(android.R.id.content), R.id.f_title, "Taxi");
        type(d.findViewById(android.R.id.content), R.id.f_amount, "12.5");
        // Unchecking the first box drops Me, leaving Ann as the only participant.
        GridLayout parts = d.findViewById(R.id.f_participants);
        ((CheckBox) parts.getChildAt(0)).setChecked(false);
        d.findViewById(R.id.f_save).performClick();
        waitForToast("账单已创建");
        waitFor(() -> AppState.state.bills.size() == 1);
        Models.Bill b = AppState.state.bills.get(0);
        // The server stores 12.5 as "12.50".
        assertEquals("12.50", b.amount);
        assertEquals(List.of(member("Ann").id), b.participantIds);
        assertFalse(d.isShowing());
        // The bills tab goes away while a save is in flight: the answer still reloads the state.
        tab(main, "bills").findViewById(R.id.btn_add_bill).performClick();
        View form = latestDialog().findViewById(android.R.id.content);
        type(form, R.id.f_title, "Bus");
        type(form, R.id.f_amount, "3");
        form.findViewById(R.id.f_save).performClick();
        // The bills fragment is removed before the answer arrives, and the state must still reach
        // 2 bills.
        main.getSupportFragmentManager().beginTransaction()
                .remove(main.getSupportFragmentManager().findFragmentByTag("bills")).commitNow();
        waitFor(() -> AppState.state.bills.size() == 2);
    }

    @Test public void editBill() throws Exception {
        MainActivity main = family("Ann");
        bill("Taxi", 12, AppState.state.meId, AppState.state.meId);
        row(tab(main, "bills"), R.id.bill_list, 0).findViewById(R.id.btn_edit_bill).performClick();
        Dialog d = latestDialog();
        // The edit dialog is prefilled with the stored amount.
        assertEquals("12.00", ((EditText) d.findViewById(R.id.f_amount)).getText().toString());
        type(d.findViewById(android.R.id.content), R.id.f_amount, "20");
        d.findViewById(R.id.f_save).performClick();
        waitForToast("账单已更新");
        waitFor(() -> "20.00".equals(AppState.state.bills.get(0).amount));
    }

    @Test public void deleteBill() throws Exception {
        MainActivity main = family();
        bill("Taxi", 12, AppState.state.meId, AppState.state.meId);
        row(tab(main, "bills"), R.id.bill_list, 0).findViewById(R.id.btn_del_bill).performClick();
        confirmDialog();
        waitForToast("账单已删除");
        waitFor(() -> AppState.state.bills.isEmpty());
    }

    @Test public void settleOneBill() throws Exception {
        MainActivity main = family("Ann");
        File qr = imageFile();
        // Me gets a pay QR first so the transfer preview has one to show.
        sync(cb -> Api.postForm("api/members.php", Map.of("action", "update",
                "id", String.valueOf(AppState.state.meId), "name", "Me"), qr, "pay_qr", cb));
        // 9 split between Me and Ann gives Ann owing Me 4.50.
        bill("Dinner", 9, AppState.state.meId, AppState.state.meId, member("Ann").id);
        row(tab(main, "bills"), R.id.bill_list, 0).findViewById(R.id.btn_settle_one).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.t_from) != null);
        Dialog preview = latestDialog();
        assertEquals("Ann", ((TextView) preview.findViewById(R.id.t_from)).getText().toString());
        assertEquals("¥4.50", ((TextView) preview.findViewById(R.id.t_amount)).getText().toString());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.t_qr_img).getVisibility());
        View box = preview.findViewById(R.id.t_qr_box);
        // Tapping the QR opens a second dialog to enlarge it, on top of the preview.
        box.performClick();
        assertNotSame(preview, ShadowDialog.getLatestDialog());
        // The confirm button is the last child of the view two levels above the QR box.
        ViewGroup content = (ViewGroup) ((View) box.getParent()).getParent();
        content.getChildAt(content.getChildCount() - 1).performClick();
        waitFor(() -> AppState.state.bills.get(0).settled);
        assertEquals(View.VISIBLE, row(tab(main, "bills"), R.id.bill_list, 0).findViewById(R.id.badge_settled).getVisibility());
    }

    /** Me paid 30 for all three, Ann paid 12 for Me and Bob: netted, Bob pays Me 14 and Ann 2. */
    MainActivity threeWithTwoBills() throws Exception {
        MainActivity main = family("Ann", "Bob");
        int me = AppState.state.meId, ann = member("Ann").id, bob = member("Bob").id;
        // Hotel: 10 each, so Me +20, Ann −10, Bob −10. Lunch: 6 each for Me and Bob, so Ann +12,
        // Me −6, Bob −6. Net: Me +14, Ann +2, Bob −16.
        bill("Hotel", 30, me, me, ann, bob);
        bill("Lunch", 12, ann, me, bob);
        return main;
    }

    /** Presses the confirm button that SettleDialogs puts last in its dialog. */
    static void confirmSettleDialog() {
        // Waits for a dialog holding transfer rows, which opens only after the server has
        // answered.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.t_from) != null);
        ViewGroup content = (ViewGroup) ((View) latestDialog().findViewById(R.id.t_qr_box).getParent()).getParent();
        content.getChildAt(content.getChildCount() - 1).performClick();
    }

    @Test public void settleAllWithNettedPlan() throws Exception {
        MainActivity main = threeWithTwoBills();
        tab(main, "bills").findViewById(R.id.btn_settle_all).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.t_from) != null);
        ViewGroup content = (ViewGroup) ((View) latestDialog().findViewById(R.id.t_qr_box).getParent()).getParent();
        // Children 1 and 2 are the two netted transfers, and the count of 4 leaves one view before
        // them and the confirm button after.
        assertEquals("Bob", text(content.getChildAt(1), R.id.t_from));
        assertEquals("Me", text(content.getChildAt(1), R.id.t_to));
        assertEquals("¥14.00", text(content.getChildAt(1), R.id.t_amount));
        assertEquals("Ann", text(content.getChildAt(2), R.id.t_to));
        assertEquals("¥2.00", text(content.getChildAt(2), R.id.t_amount));
        assertEquals(4, content.getChildCount());
        confirmSettleDialog();
        // After confirming, no bill stays unsettled and the plan is empty.
        waitFor(() -> AppState.state.unsettledCount == 0 && AppState.state.bills.get(0).settled);
        assertTrue(AppState.state.transfers.isEmpty());
    }

    @Test public void reopenSettledBill() throws Exception {
        MainActivity main = family();
        bill("Taxi", 12, AppState.state.meId, AppState.state.meId);
        // Settles the bill through the Api directly, without the dialogs.
        JSONObject body = new JSONObject().put("action", "confirm_one").put("bill_id", AppState.state.bills.get(0).id);
        sync(cb -> Api.postJson("api/settle.php", body, cb));
        refresh();
        View row = row(tab(main, "bills"), R.id.bill_list, 0);
        // A settled row hides its settle button and offers reopen instead.
        assertEquals(View.GONE, row.findViewById(R.id.btn_settle_one).getVisibility());
        row.findViewById(R.id.btn_reopen_bill).performClick();
        confirmDialog();
        waitForToast("已标记为未结清");
        waitFor(() -> !AppState.state.bills.get(0).settled);
    }

    @Test public void settleTabListsPlanConfirmsAllAndShowsHistory() throws Exception {
        MainActivity main = threeWithTwoBills();
        BottomNavigationView nav = main.findViewById(R.id.bottom_nav);
        nav.setSelectedItemId(R.id.nav_settle);
        View settle = tab(main, "settle");
        ViewGroup transfers = settle.findViewById(R.id.transfer_list);
        // The settle tab lists the same two netted transfers, with Bob paying Me first.
        assertEquals(2, transfers.getChildCount());
        assertEquals("Me", text(transfers.getChildAt(0), R.id.t_to));
        assertTrue(text(transfers.getChildAt(0), R.id.t_note).startsWith("⚠ Me"));
        // Nothing has been settled yet, so the history starts empty.
        waitFor(() -> settle.findViewById(R.id.empty_history).getVisibility() == View.VISIBLE);
        settle.findViewById(R.id.btn_confirm_all).performClick();
        confirmSettleDialog();
        ViewGroup history = settle.findViewById(R.id.history_list);
        // Two confirmed transfers give two history rows; the one at index 0 is Bob → Ann ¥2.00.
        waitFor(() -> history.getChildCount() == 2);
        assertEquals("Bob → Ann", text(history.getChildAt(0), R.id.h_flow));
        assertEquals("¥2.00", text(history.getChildAt(0), R.id.h_amount));
        // A settle-all row has no bill, so it reads 全部平账, confirmed by Me.
        assertTrue(text(history.getChildAt(0), R.id.h_meta).startsWith("全部平账 · Me 确认"));
        // The plan empties and its empty hint shows.
        assertEquals(0, transfers.getChildCount());
        assertEquals(View.VISIBLE, settle.findViewById(R.id.empty_transfer).getVisibility());
        // Settled elsewhere while another tab shows: the history reloads when the tab is shown again.
        nav.setSelectedItemId(R.id.nav_bills);
        // These calls skip AppState.refresh, so only showing the settle tab again can reload its
        // history.
        JSONObject reopen = new JSONObject().put("action", "reopen").put("bill_id", AppState.state.bills.get(1).id);
        sync(cb -> Api.postJson("api/settle.php", reopen, cb));
        JSONObject confirm = new JSONObject(reopen.toString()).put("action", "confirm_one");
        sync(cb -> Api.postJson("api/settle.php", confirm, cb));
        nav.setSelectedItemId(R.id.nav_settle);
        waitFor(() -> history.getChildCount() == 4);
    }

    @Test public void myProfile() throws Exception {
        MainActivity main = createFamily("Home", "Me");
        View members = tab(main, "members");
        // Renames Me, changes the password (old pass1, new pass2 entered twice) and picks a QR,
        // all in one save.
        type(members, R.id.me_name, "Mum");
        type(members, R.id.me_oldpwd, "pass1");
        type(members, R.id.me_pwd, "pass2");
        type(members, R.id.me_pwd2, "pass2");
        members.findViewById(R.id.me_qr_upload).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, -1, pickedImage());
        members.findViewById(R.id.me_save).performClick();
        // The toast confirms both the profile and the password change.
        waitForToast("资料已更新，密码已变更（下次登录请使用新密码）");
        waitFor(() -> "Mum".equals(AppState.state.meName) && AppState.me().hasQr);
        assertEquals(View.VISIBLE, members.findViewById(R.id.me_qr_remove).getVisibility());
        // Removing the QR and saving again clears it for the member.
        members.findViewById(R.id.me_qr_remove).performClick();
        members.findViewById(R.id.me_save).performClick();
        waitForToast("个人资料已保存");
        waitFor(() -> !AppState.me().hasQr);
        JSONObject login = new JSONObject().put("action", "login").put("code", AppState.state.family.joinCode)
                .put("name", "Mum").put("password", "pass2");
        // Logging in with the new name and password must succeed, or sync fails the test.
        sync(cb -> Api.postJson("api/auth.php", login, cb));
    }

    /** Me and Ann, whose pay QR was uploaded through the app. */
    MainActivity familyWithAnnsQr() throws Exception {
        MainActivity main = family("Ann");
        Models.Member ann = member("Ann");
        File qr = imageFile();
        // update_other edits another member, here attaching Ann's QR file.
        sync(cb -> Api.postForm("api/members.php", Map.of("action", "update_other", "id", String.valueOf(ann.id),
                "name", "Ann"), qr, "pay_qr", cb));
        refresh();
        return main;
    }

    @Test public void membersListMarksOwnRowAndEnlargesQr() throws Exception {
        MainActivity main = familyWithAnnsQr();
        View members = tab(main, "members");
        View own = row(members, R.id.member_list, 0), other = row(members, R.id.member_list, 1);
        // Row 0 is the current member, marked （我） and without edit or delete buttons.
        assertEquals("Me（我）", text(own, R.id.m_name));
        assertEquals(View.GONE, own.findViewById(R.id.btn_edit_member).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.btn_del_member).getVisibility());
        assertEquals("Ann", text(other, R.id.m_name));
        assertEquals(View.VISIBLE, other.findViewById(R.id.btn_del_member).getVisibility());
        assertEquals("点击查看付款码", text(other, R.id.m_qr_tip));
        // Tapping Ann's QR opens a dialog titled with her name.
        other.findViewById(R.id.m_qr_box).performClick();
        assertEquals("Ann 的付款码", text(latestDialog().getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
    }

    @Test public void addMember() throws Exception {
        MainActivity main = createFamily("Home", "Me");
        tab(main, "members").findViewById(R.id.btn_add_member).performClick();
        Dialog d = latestDialog();
        type(d.findViewById(android.R.id.content), R.id.m_name, "Kid");
        type(d.findViewById(android.R.id.content), R.id.m_password, "pass3");
        d.findViewById(R.id.m_pick_qr).performClick();
        // The picker result goes to MainActivity, which hosts the add-member dialog.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, -1, pickedImage());
        assertEquals(View.VISIBLE, d.findViewById(R.id.m_qr_preview).getVisibility());
        d.findViewById(R.id.m_save).performClick();
        waitForToast("成员已添加");
        waitFor(() -> AppState.state.members.size() == 2);
        assertEquals("Kid", AppState.state.members.get(1).name);
        // The new member is listed second and holds the picked QR.
        assertTrue(AppState.state.members.get(1).hasQr);
    }

    @Test public void editOtherMember() throws Exception {
        MainActivity main = familyWithAnnsQr();
        row(tab(main, "members"), R.id.member_list, 1).findViewById(R.id.btn_edit_member).performClick();
        Dialog d = latestDialog();
        // Editing another member hides the password row.
        assertEquals(View.GONE, d.findViewById(R.id.m_password_row).getVisibility());
        // Renames Ann to Annie and ticks remove-QR, so both changes go out in one save.
        type(d.findViewById(android.R.id.content), R.id.m_name, "Annie");
        ((CheckBox) d.findViewById(R.id.m_remove_qr)).setChecked(true);
        d.findViewById(R.id.m_save).performClick();
        waitForToast("成员信息已更新");
        waitFor(() -> "Annie".equals(AppState.state.members.get(1).name));
        assertFalse(AppState.state.members.get(1).hasQr);
    }

    @Test public void deleteMemberUnlessInBills() throws Exception {
        MainActivity main = family("Ann", "Bob");
        // Ann pays a bill for herself, so she is tied to a bill while Bob is not.
        bill("Taxi", 12, member("Ann").id, member("Ann").id);
        View members = tab(main, "members");
        row(members, R.id.member_list, 1).findViewById(R.id.btn_del_member).performClick();
        confirmDialog();
        // Row 1 (Ann) is refused; row 2 (Bob) is deleted, leaving Me and Ann.
        waitForToast("该成员已有关联账单，无法删除");
        row(members, R.id.member_list, 2).findViewById(R.id.btn_del_member).performClick();
        confirmDialog();
        waitForToast("成员已删除");
        waitFor(() -> AppState.state.members.size() == 2);
    }
}
