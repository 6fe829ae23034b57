/*
 * Small UI helpers shared by the screens: toasts, money and time formatting, a confirm dialog,
 * clipboard copy, copying a picked image into the cache, and pay-QR images fetched through
 * Api.image. bindQr and showImageDialog both load through loadInto, which tags the ImageView with
 * the requested path so only the matching answer is drawn.
 */
package com.example.shareb;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** 界面小工具：提示、金额与时间格式、确认框、剪贴板、付款码图片。 */
public final class Ui {

    private Ui() {}

    public static void toast(Context ctx, @Nullable String msg) {
        // A null message shows no toast at all.
        if (msg != null) Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The amount string is shown as given, e.g. "5.00" becomes "¥5.00"; no rounding or formatting
     * happens here.
     */
    public static String money(String amount) { return "¥" + amount; }

    /** "2026-08-01 12:30:45" → "08-01 12:30" */
    public static String fmtTime(@Nullable String time) {
        if (time == null) return "";
        // Characters 5 to 15 keep month, day, hours and minutes; a string shorter than 16
        // characters is returned unchanged.
        return time.length() >= 16 ? time.substring(5, 16) : time;
    }

    public static void confirm(Context ctx, String title, String message, Runnable onOk) {
        // Cancel only dismisses the dialog; onOk runs only from the positive button.
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (d, w) -> onOk.run())
                .show();
    }

    public static void copy(Context ctx, String text) {
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is labelled with the app name and carries the text unchanged.
        cm.setPrimaryClip(ClipData.newPlainText(ctx.getString(R.string.app_name), text));
    }

    /** 把选中的图片复制到缓存目录，失败时返回 null。 */
    @Nullable
    public static File uriToFile(Context ctx, Uri uri) {
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            // nanoTime gives each copy a new file name, so an earlier pick is not overwritten.
            File f = new File(ctx.getCacheDir(), "qr_" + System.nanoTime() + ".img");
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return f;
        } catch (Exception e) {
            // Any failure, including a Uri that cannot be opened, returns null instead of
            // throwing.
            return null;
        }
    }

    /** 有付款码时显示从服务器加载的图片，否则显示占位。 */
    public static void bindQr(View root, @Nullable String payQr, int imgId, int placeholderId, String name) {
        ImageView img = root.findViewById(imgId);
        View placeholder = root.findViewById(placeholderId);
        boolean has = Models.hasQr(payQr);
        img.setVisibility(has ? View.VISIBLE : View.GONE);
        placeholder.setVisibility(has ? View.GONE : View.VISIBLE);
        img.setContentDescription(name);
        // Clears the previous bitmap first so a reused view shows nothing until its own image
        // arrives.
        img.setImageBitmap(null);
        if (has) loadInto(root.getContext(), payQr, img);
    }

    public static void loadInto(Context ctx, String payQr, ImageView img) {
        // The path is kept on the view so a recycled row does not show a late image meant for
        // another member.
        img.setTag(payQr);
        Api.image(payQr, new Api.Cb<Bitmap>() {
            @Override public void ok(Bitmap b) { if (payQr.equals(img.getTag())) img.setImageBitmap(b); }
            // A failed load leaves the view as it is, which after bindQr means empty.
            @Override public void fail(String msg) { }
        });
    }

    public static void showImageDialog(Context ctx, @Nullable String payQr, String title) {
        ImageView img = new ImageView(ctx);
        img.setAdjustViewBounds(true);
        // 16 dp converted to pixels, e.g. 32 px at density 2.0.
        int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);
        img.setPadding(pad, pad, pad, pad);
        // With no QR path the dialog still opens, showing an empty image.
        if (payQr != null) loadInto(ctx, payQr, img);
        new AlertDialog.Builder(ctx).setTitle(title).setView(img).setPositiveButton("关闭", null).show();
    }
}
