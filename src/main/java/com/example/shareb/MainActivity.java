/*
 * Hosts the signed-in family bill screen. On start it asks the auth endpoint whether a session
 * exists; if so, initApp shows the content, builds the three tab fragments and starts polling;
 * otherwise LoginActivity is launched, and its result either initializes the app or closes it. An
 * unauthorized response from Api, a failed session check and logout all lead to showLoggedOut. The
 * tabs stay added and are switched by hide/show, so their state survives switching. AppState is
 * polled every few seconds while the activity is resumed and ready, and onStateChanged redraws the
 * header from it.
 */
package com.example.shareb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** 主页面：家庭账单。账单 / 待结算 / 成员 三个标签页共存。 */
public class MainActivity extends AppCompatActivity implements AppState.Listener {

    /**
     * In milliseconds, so pollTask runs about every 3 seconds.
     */
    private static final long POLL_INTERVAL = 3000; // 3 秒轮询

    private BillsFragment billsFragment;
    private SettleFragment settleFragment;
    private MembersFragment membersFragment;

    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards against posting pollTask twice, since both initApp and onResume can start it, which
     * would double the polling rate.
     */
    private boolean pollRunning = false;
    /**
     * True between initApp and showLoggedOut; gates both the refresh inside pollTask and
     * restarting the poll in onResume.
     */
    private boolean appReady = false;

    /**
     * Reschedules itself on every run, even when it skips the refresh, so the loop only stops when
     * onPause removes it.
     */
    private final Runnable pollTask = new Runnable() {
        @Override public void run() {
            if (appReady && AppState.loggedIn) {
                AppState.refresh(false, null);
            }
            pollHandler.postDelayed(this, POLL_INTERVAL);
        }
    };

    /**
     * Any result other than RESULT_OK, such as backing out of the login screen, closes this
     * activity.
     */
    private final ActivityResultLauncher<Intent> loginLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    initApp();
                } else {
                    // 未登录成功则关闭应用
                    finish();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        // Api is initialized before checkSession sends the first request.
        Api.init(this);
        Api.setUnauthListener(this::showLoggedOut);

        // 退出登录
        findViewById(R.id.btn_logout).setOnClickListener(v -> Ui.confirm(this, "退出登录",
                "确定退出当前账号吗？", this::doLogout));
        findViewById(R.id.btn_copy_code).setOnClickListener(v -> copyInviteCode());

        if (savedInstanceState != null) {
            getSupportFragmentManager().getFragments().clear();
        }

        // The screen stays on the boot progress until this request answers.
        checkSession();
    }

    @Override protected void onResume() {
        super.onResume();
        // Before sign-in appReady is false, so resuming does not start polling; initApp starts it
        // instead.
        if (appReady && !pollRunning) {
            pollRunning = true;
            pollHandler.postDelayed(pollTask, POLL_INTERVAL);
        }
    }

    @Override protected void onPause() {
        super.onPause();
        pollRunning = false;
        // Removes the pending run, so no refresh happens while paused.
        pollHandler.removeCallbacks(pollTask);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Unregisters both callbacks so they do not reach a destroyed activity.
        Api.setUnauthListener(null);
        AppState.removeListener(this);
    }

    /* ---------- 会话检查 ---------- */
    private void checkSession() {
        Map<String, String> q = new LinkedHashMap<>();
        q.put("action", "me");
        Api.get("api/auth.php", q, new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject d) {
                // A null reply or a missing "logged_in" is treated as signed out, as is a failed
                // request.
                if (d != null && d.optBoolean("logged_in", false)) {
                    initApp();
                } else {
                    showLoggedOut();
                }
            }
            @Override public void fail(String msg) {
                showLoggedOut();
            }
        });
    }

    private void initApp() {
        // Both flags are set before polling starts so pollTask's check passes.
        appReady = true;
        AppState.loggedIn = true;
        findViewById(R.id.boot_progress).setVisibility(View.GONE);
        findViewById(R.id.app_container).setVisibility(View.VISIBLE);
        setupFragments();
        setupBottomNav();
        AppState.addListener(this);
        // 登录后立即刷新一次数据
        AppState.refresh(true, new Api.Cb<Void>() {
            @Override public void ok(Void d) { }
            @Override public void fail(String msg) { Ui.toast(MainActivity.this, msg); }
        });
        if (!pollRunning) {
            pollRunning = true;
            pollHandler.postDelayed(pollTask, POLL_INTERVAL);
        }
    }

    private void showLoggedOut() {
        appReady = false;
        AppState.loggedIn = false;
        // Shared state is cleared before the login screen opens, so the previous user's data is
        // not kept.
        AppState.clear();
        findViewById(R.id.app_container).setVisibility(View.GONE);
        findViewById(R.id.boot_progress).setVisibility(View.GONE);
        loginLauncher.launch(new Intent(this, LoginActivity.class));
    }

    private void doLogout() {
        try {
            // Sent without a callback and any exception is ignored; the local session is cleared
            // regardless of the outcome.
            Api.postJson("api/auth.php", new JSONObject().put("action", "logout"), null);
        } catch (Exception ignored) { }
        Api.clearSession();
        showLoggedOut();
        Ui.toast(this, "已退出登录");
    }

    /* ---------- 三个标签页 Fragment 共存 ---------- */
    private void setupFragments() {
        // Looks fragments up by tag so that instances the FragmentManager already holds are reused
        // instead of added twice.
        FragmentManager fm = getSupportFragmentManager();
        billsFragment = (BillsFragment) fm.findFragmentByTag("bills");
        settleFragment = (SettleFragment) fm.findFragmentByTag("settle");
        membersFragment = (MembersFragment) fm.findFragmentByTag("members");

        FragmentTransaction tx = fm.beginTransaction();
        if (billsFragment == null) {
            billsFragment = new BillsFragment();
            tx.add(R.id.fragment_host, billsFragment, "bills");
        } else {
            tx.show(billsFragment);
        }
        if (settleFragment == null) {
            settleFragment = new SettleFragment();
            tx.add(R.id.fragment_host, settleFragment, "settle");
        } else {
            tx.hide(settleFragment);
        }
        if (membersFragment == null) {
            membersFragment = new MembersFragment();
            tx.add(R.id.fragment_host, membersFragment, "members");
        } else {
            tx.hide(membersFragment);
        }
        // Commits synchronously so the transaction is applied before switchFragment uses these
        // fields, and does not throw if state was already saved.
        tx.commitNowAllowingStateLoss();
    }

    private void setupBottomNav() {
        BottomNavigationView nav = findViewById(R.id.bottom_nav);
        nav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_bills) { switchFragment(0); }
            else if (id == R.id.nav_settle) { switchFragment(1); }
            else if (id == R.id.nav_members) { switchFragment(2); }
            return true;
        });
        // Selects the bills tab at startup.
        nav.setSelectedItemId(R.id.nav_bills);
    }

    /**
     * 0 is bills, 1 is settle, and any other index falls through to members.
     */
    private void switchFragment(int index) {
        FragmentTransaction tx = getSupportFragmentManager()
                .beginTransaction()
                .hide(billsFragment).hide(settleFragment).hide(membersFragment);
        Fragment target;
        if (index == 0) { target = billsFragment; }
        else if (index == 1) { target = settleFragment; }
        else { target = membersFragment; }
        tx.show(target);
        // Committed synchronously so the settle fragment is already shown when onTabVisible is
        // called below.
        tx.commitNowAllowingStateLoss();
        // 切到待结算标签页时通知其已可见
        if (target instanceof SettleFragment) {
            ((SettleFragment) target).onTabVisible();
        }
    }

    /* ---------- 复制家庭代码 ---------- */
    private void copyInviteCode() {
        // Builds the invite text around the current family's join code from AppState.
        Ui.copy(this, "家庭共享账单：我的家庭代码是 " + AppState.state.family.joinCode
                + "，登录后即可一起记账");
        Ui.toast(this, "家庭邀请信息已复制，快发给家人吧");
    }

    /* ---------- 状态变更回调 ---------- */
    @Override
    public void onStateChanged() {
        Models.StateData s = AppState.state;
        // Redraws the header only when the state marks itself as changed.
        if (!s.changed) return;
        ((TextView) findViewById(R.id.hdr_family_name)).setText(s.family.name);
        ((TextView) findViewById(R.id.btn_copy_code)).setText("代码 " + s.family.joinCode + " ⎘");
        ((TextView) findViewById(R.id.hdr_user_name)).setText("👤 " + s.meName);
    }
}
