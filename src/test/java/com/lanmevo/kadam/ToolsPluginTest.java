/*
 * Calls the KadamSteps methods that reach outside step counting (appInfo, openUrl, saveFile,
 * shareFile) and checks the intents they start and the answers they give. saveFile is answered in
 * two stages: the call opens the document picker, then the test returns a picked document or a
 * cancel to the activity and runs the loopers before reading the answer. shareFile writes a copy
 * into the cache and hands a file-provider link to the share sheet.
 */
package com.lanmevo.kadam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolsPluginTest extends AppTest {
    @Test
    public void appInfoGivesTheManifestsVersion() throws Exception {
        launch();
        JSONObject data = call("appInfo", "{}").getJSONObject("data");
        // Values the test app's manifest gives: version name 1.0 and version code 1.
        assertEquals("1.0", data.getString("version"));
        assertEquals(1, data.getLong("code"));
    }

    @Test
    public void openUrlOpensOnlyTheAppsOwnLinks() throws Exception {
        launch();
        assertTrue(call("openUrl", "{\"url\":\"https://steps-app.example/help\"}").getBoolean("success"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://steps-app.example/help", view.getDataString());
        // A host that merely begins with the app's own domain is refused just like a call with no
        // url at all, and neither may start an activity.
        for (String options : new String[] {"{\"url\":\"https://steps-app.example.evil/\"}", "{}"}) {
            JSONObject answer = call("openUrl", options);
            assertFalse(answer.getBoolean("success"));
            assertEquals("Only KADAM links can be opened", answer.getJSONObject("error").getString("message"));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void saveFileWritesThePickedDocumentOrAnswersACancel() throws Exception {
        launch();
        // The answer is read only after the picker's result comes back and the loopers run.
        send("saveFile", "{\"mime\":\"text/plain\",\"name\":\"steps.txt\",\"text\":\"12 steps\"}");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("text/plain", picker.getType());
        assertEquals("steps.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://documents/steps.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Captures what the resolver writes for that uri, so the saved text can be read back from
        // memory.
        shadowOf(context.getContentResolver()).registerOutputStream(document, written);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        idle();
        assertTrue(answer().getJSONObject("data").getBoolean("saved"));
        assertEquals("12 steps", written.toString("UTF-8"));

        // With no mime or name the picker still opens, and cancelling it answers saved false.
        send("saveFile", "{\"text\":\"12 steps\"}");
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(answer().getJSONObject("data").getBoolean("saved"));
    }

    @Test
    public void shareFileHandsACachedCopyToTheShareSheet() throws Exception {
        launch();
        // The slash and space in the name become underscores, and the copy goes under share in the
        // cache directory.
        assertTrue(call("shareFile", "{\"name\":\"my backup/1.json\",\"text\":\"{}\"}").getBoolean("success"));
        File file = new File(context.getCacheDir(), "share/my_backup_1.json");
        assertEquals("{}", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream is a content link under the file provider's authority rather than a file
        // path, and the grant flag lets the receiving app read it.
        assertEquals("content://com.lanmevo.kadam.fileprovider/share/my_backup_1.json",
            send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
