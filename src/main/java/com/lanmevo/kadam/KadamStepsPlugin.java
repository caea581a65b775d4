/*
 * Bridges the WebView to native code: each @PluginMethod receives a PluginCall and must end it
 * with resolve or reject, sometimes later from a permission or activity callback that is named by
 * a string. Step counting itself lives in StepStore and StepService; this class only reads and
 * toggles them, and builds one status object (available, permission, running) for status, start
 * and the permission callback. The remaining methods are self-contained helpers for the app
 * version, opening links, and writing backup text either to a user-picked document or to a cached
 * file handed to the share sheet.
 */
package com.lanmevo.kadam;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// Native day-by-day step counting. The foreground service keeps a quiet
// "22,000 steps today" notification alive and records steps in a local store,
// which the WebView reads through this plugin.
@CapacitorPlugin(
    name = "KadamSteps",
    permissions = {
        @Permission(strings = { Manifest.permission.ACTIVITY_RECOGNITION }, alias = "activity")
    }
)
public class KadamStepsPlugin extends Plugin {

    // ACTIVITY_RECOGNITION only exists from Android 10; on older versions a bare
    // step counter needs no permission, so it counts as granted.
    static boolean activityGranted(Context context) {
        // Short-circuits on pre-Q devices so checkSelfPermission is never asked about a permission
        // the platform does not define there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION)
                == PackageManager.PERMISSION_GRANTED;
    }

    // Builds the reply shared by status, start and begin. permission is "granted" when
    // activityGranted holds; otherwise it is "denied" only if Capacitor reports the alias denied,
    // and "prompt" in every other case. running needs both the stored enabled flag and a live
    // grant, so a permission revoked in system settings reports false even though the flag stays
    // true.
    private JSObject status() {
        Context context = getContext();
        JSObject out = new JSObject();
        out.put("available", StepService.hasCounter(context));
        out.put("permission", activityGranted(context) ? "granted"
            : (getPermissionState("activity") == PermissionState.DENIED ? "denied" : "prompt"));
        out.put("running", StepStore.enabled(context) && activityGranted(context));
        return out;
    }

    // Version name and code of the running build.
    @PluginMethod
    public void appInfo(PluginCall call) {
        // versionName may be null and is put as is; PackageInfoCompat reads the long version code
        // on every API level. NameNotFoundException or any other failure rejects the call.
        try {
            PackageManager pm = getContext().getPackageManager();
            PackageInfo info = pm.getPackageInfo(getContext().getPackageName(), 0);
            JSObject out = new JSObject();
            out.put("version", info.versionName);
            out.put("code", PackageInfoCompat.getLongVersionCode(info));
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Version unknown", e);
        }
    }

    // Opens a link on the app's own site in the browser; other links are refused.
    @PluginMethod
    public void openUrl(PluginCall call) {
        // A missing url defaults to the empty string, which fails the prefix test and is rejected,
        // so Uri.parse never sees null.
        String url = call.getString("url", "");
        if (!url.startsWith("https://steps-app.example/")) {
            call.reject("Only KADAM links can be opened");
            return;
        }
        try {
            // NEW_TASK lets the view intent start even from a context that is not an Activity; an
            // ActivityNotFoundException, when nothing handles the link, ends in the catch.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("No browser found", e);
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(status());
    }

    // Enabling step counting asks for ACTIVITY_RECOGNITION if it is missing, then
    // starts the counting service.
    @PluginMethod
    public void start(PluginCall call) {
        // Without a hardware step counter the call resolves at once with available false; no
        // permission is requested and nothing is stored.
        Context context = getContext();
        if (!StepService.hasCounter(context)) {
            call.resolve(status());
            return;
        }
        List<String> need = new ArrayList<>();
        if (!activityGranted(context)) need.add("activity");
        if (need.isEmpty()) {
            begin(call);
        } else {
            // The string "afterPermissions" must match the @PermissionCallback method's name;
            // Capacitor invokes it with this same call once the user answers.
            requestPermissionForAliases(need.toArray(new String[0]), call, "afterPermissions");
        }
    }

    @PermissionCallback
    private void afterPermissions(PluginCall call) {
        // Runs whatever the user chose; begin checks the grant again, so a refusal resolves rather
        // than rejects.
        begin(call);
    }

    private void begin(PluginCall call) {
        Context context = getContext();
        // If the grant is still missing, the enabled flag is left untouched and the service is not
        // started; the returned status then shows permission as denied or prompt.
        if (activityGranted(context)) {
            StepStore.setEnabled(context, true);
            StepService.start(context);
        }
        call.resolve(status());
    }

    // Every stored day's step total and estimated active seconds.
    @PluginMethod
    public void getDays(PluginCall call) {
        JSObject out = new JSObject();
        try {
            // fromJSONObject converts the stored org.json objects; a JSONException from it rejects
            // the call instead of resolving a partial result.
            out.put("days", JSObject.fromJSONObject(StepStore.days(getContext())));
            out.put("active", JSObject.fromJSONObject(StepStore.active(getContext())));
        } catch (Exception e) {
            call.reject("Could not read steps", e);
            return;
        }
        call.resolve(out);
    }

    // Erases all stored step totals.
    @PluginMethod
    public void clear(PluginCall call) {
        // The enabled flag and the counter baseline stay, so counting resumes from the next sensor
        // reading without a jump.
        StepStore.clear(getContext());
        call.resolve();
    }

    // Backups are saved through the system file picker, so the file lands wherever
    // the owner chooses.
    @PluginMethod
    public void saveFile(PluginCall call) {
        // mime and name fall back to JSON defaults; the text itself is not read here but in
        // afterSave, from the same call, once the picker returns.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(call.getString("mime", "application/json"))
            .putExtra(Intent.EXTRA_TITLE, call.getString("name", "kadam-backup.json"));
        // "afterSave" must match the @ActivityCallback method's name.
        startActivityForResult(call, intent, "afterSave");
    }

    @ActivityCallback
    private void afterSave(PluginCall call, ActivityResult result) {
        JSObject out = new JSObject();
        Uri uri = result.getData() == null ? null : result.getData().getData();
        // Cancelling the picker, or a result without a document Uri, resolves with saved false
        // rather than rejecting, so the WebView can tell a choice not to save from a write
        // failure.
        if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
            out.put("saved", false);
            call.resolve(out);
            return;
        }
        // Mode "wt" truncates, so overwriting an existing, longer document leaves no old bytes
        // after the new text. openOutputStream may return null, which is turned into an exception
        // so it reaches the reject path.
        try (OutputStream stream = getContext().getContentResolver().openOutputStream(uri, "wt")) {
            if (stream == null) throw new IllegalStateException("no stream");
            stream.write(call.getString("text", "").getBytes(StandardCharsets.UTF_8));
            out.put("saved", true);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Could not write the file", e);
        }
    }

    // Shares the backup through the system share sheet (Drive, WhatsApp, email …).
    @PluginMethod
    public void shareFile(PluginCall call) {
        try {
            // Files go under cacheDir/share, which the FileProvider must expose; a file of the
            // same name is overwritten on each share.
            File dir = new File(getContext().getCacheDir(), "share");
            if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("no cache dir");
            // Every character outside letters, digits, dot, underscore and hyphen becomes an
            // underscore, so "my backup/1.json" turns into "my_backup_1.json" and cannot name a
            // path outside the share directory.
            String name = call.getString("name", "kadam-backup.json").replaceAll("[^A-Za-z0-9._-]", "_");
            File file = new File(dir, name);
            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(call.getString("text", "").getBytes(StandardCharsets.UTF_8));
            }
            // The authority is the package name plus ".fileprovider"; getUriForFile throws
            // IllegalArgumentException when no matching provider covers the file, which rejects
            // the call.
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
            // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the content Uri without any
            // storage permission of its own.
            Intent intent = new Intent(Intent.ACTION_SEND)
                .setType(call.getString("mime", "application/json"))
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, "KADAM backup")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The call resolves as soon as the chooser is shown; whether the user actually shared
            // is not reported.
            getActivity().startActivity(Intent.createChooser(intent, "Share KADAM backup"));
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not share the file", e);
        }
    }
}
