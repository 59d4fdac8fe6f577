/*
 * Tests, under Robolectric, the methods that CustomActivity offers the game's scripts: the player
 * view taking the focus on resume, speech through Itts, habla and listotts, which waits for the
 * engine's init callback, sharing through Report and EnviaFich, and importing the file the app was
 * launched with through getUri. The sharing tests take the chooser intent the activity starts and
 * then read its attached content URI back through the content resolver, acting as the receiving
 * app, so they also exercise the file provider behind those URIs. The helpers start a fully
 * running activity, write files and unwrap the chooser's SEND intent.
 */
package com.bradavel.dbike4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CustomActivityTest {
    /**
     * setup() runs create, start, postCreate, resume and visible in that order, so the activity is
     * fully running before a test calls its methods.
     */
    private static CustomActivity start(Intent intent) {
        return Robolectric.buildActivity(CustomActivity.class, intent).setup().get();
    }

    /**
     * Makes the folder first because folders such as "inbox" under the cache do not exist yet;
     * Files.writeString replaces an existing file, so a test that writes the same name again gets
     * only the new content.
     */
    private static File write(File dir, String name, String content) throws IOException {
        dir.mkdirs();
        return Files.writeString(new File(dir, name).toPath(), content).toFile();
    }

    /** The SEND intent that the chooser titled "Share" offers. */
    private static Intent shared(CustomActivity activity) {
        // Each call takes one recorded started activity off the shadow's queue, so a test that
        // shares twice must call this twice, once per share.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, target.getAction());
        // Without the read grant the chosen app could not open the content URI attached as the
        // stream.
        assertTrue((target.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return target;
    }

    /**
     * Shares through EnviaFich only to get a provider URI, for tests that then play the receiving
     * app.
     */
    private static Uri sharedUri(CustomActivity activity, File file) {
        activity.EnviaFich("ride", "my ride", "Share", file.getPath());
        return shared(activity).getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void startCreatesAndResumesThePlayerView() {
        // not yet shown, so that no window hands the focus to the player before it is resumed
        ActivityController<CustomActivity> controller = Robolectric.buildActivity(CustomActivity.class).create().start();
        // setContentView puts the player view as the first child of the content frame, so child 0
        // is the player.
        View player = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(player instanceof UnityPlayer);
        assertFalse(player.isFocused());
        controller.resume();
        assertTrue(player.isFocused());
    }

    @Test
    public void speechStartsWhenTheEngineIsReady() {
        CustomActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // Itts only creates the engine; until onInit reports SUCCESS, listotts is expected to be
        // false and habla to speak nothing.
        activity.Itts();
        activity.habla("too early");
        assertFalse(activity.listotts());
        assertNull(shadowOf(activity.tts).getLastSpokenText());

        // The shadow engine never calls its listener by itself, so the test fires it by hand as
        // the engine would once ready.
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(activity.listotts());
        activity.habla("hola");
        assertEquals("hola", shadowOf(activity.tts).getLastSpokenText());
    }

    @Test
    public void failedSpeechInitStaysSilent() {
        CustomActivity activity = start(new Intent(Intent.ACTION_MAIN));
        activity.Itts();
        // ERROR must leave the activity not ready, so a later habla still speaks nothing.
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        activity.habla("hola");
        assertFalse(activity.listotts());
        assertNull(shadowOf(activity.tts).getLastSpokenText());
    }

    @Test
    public void reportMailsTheFileToTheReportsAddress() throws IOException {
        CustomActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // The files folder is the root that the expected URI names "files", so ride.dbkr here
        // becomes files/ride.dbkr after the authority.
        File file = write(activity.getFilesDir(), "ride.dbkr", "data");
        activity.Report("bug", "it broke", "Share", file.getPath());
        Intent target = shared(activity);
        // Report is expected to fill in a fixed one-element recipient array, which EnviaFich
        // leaves null.
        assertArrayEquals(new String[]{"reports@mail.example"}, target.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("bug", target.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("it broke", target.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://com.bradavel.dbike4.fileprovider/files/ride.dbkr"),
                target.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * The cache folder is not a configured root, so building the URI throws
     * IllegalArgumentException, and the test expects it to reach the caller uncaught.
     */
    @Test(expected = IllegalArgumentException.class)
    public void reportRefusesAFileOutsideTheSharedFolders() throws IOException {
        CustomActivity activity = start(new Intent(Intent.ACTION_MAIN));
        activity.Report("bug", "it broke", "Share", write(activity.getCacheDir(), "ride.dbkr", "data").getPath());
    }

    @Test
    public void enviaFichSharesAFileWithNoRecipient() throws IOException {
        CustomActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // The external files folder maps to the root name external_files.
        File file = write(activity.getExternalFilesDir(null), "ride.dbkr", "data");
        activity.EnviaFich("ride", "my ride", "Share", file.getPath());
        Intent target = shared(activity);
        assertNull(target.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("ride", target.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("my ride", target.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://com.bradavel.dbike4.fileprovider/external_files/ride.dbkr"),
                target.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void receiverReadsTheSharedFileThroughTheProvider() throws IOException {
        CustomActivity activity = start(new Intent(Intent.ACTION_MAIN));
        Uri uri = sharedUri(activity, write(activity.getFilesDir(), "ride.dbkr", "data"));
        ContentResolver resolver = activity.getContentResolver();
        // A null projection gives both openable columns; the size 4 is the byte length of "data".
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("ride.dbkr", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(4, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals("data", new String(in.readAllBytes()));
        }
    }

    @Test
    public void providerAddsTheOpenableColumnsAProjectionLeavesOut() throws IOException {
        CustomActivity activity = start(new Intent(Intent.ACTION_MAIN));
        Uri uri = sharedUri(activity, write(activity.getFilesDir(), "ride.dbkr", "data"));
        // Asking only for "_data", the test expects a cursor that still holds _data and both
        // openable columns, each null: the openable columns get values only when the projection
        // names them, yet they are always present.
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertTrue(cursor.isNull(cursor.getColumnIndexOrThrow("_data")));
            assertTrue(cursor.isNull(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertTrue(cursor.isNull(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void importCopiesAFileOpenedWithTheApp() throws IOException {
        // A file outside the app's folders, opened by file URI as a file manager would; the copy
        // is expected in the files folder as "shared-" followed by the whole original name, both
        // dots kept.
        File source = write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "inbox"), "ride.v2.dbkr", "track");
        CustomActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(source)));
        String path = activity.getUri();
        assertEquals(new File(activity.getFilesDir(), "shared-ride.v2.dbkr").getPath(), path);
        assertEquals("track", Files.readString(new File(path).toPath()));
    }

    @Test
    public void importCopiesAnImageSharedAsContentUnderItsName() throws IOException {
        CustomActivity sender = start(new Intent(Intent.ACTION_MAIN));
        // The stream is a content URI made by another activity, as a gallery would send it; the
        // copy is expected to keep the name photo.jpg.
        Uri stream = sharedUri(sender, write(sender.getExternalFilesDir(null), "photo.jpg", "jpeg"));
        CustomActivity activity = start(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, stream));
        String path = activity.getUri();
        assertEquals(new File(activity.getFilesDir(), "shared-photo.jpg").getPath(), path);
        assertEquals("jpeg", Files.readString(new File(path).toPath()));
    }

    @Test
    public void importRefusesWhatItCannotUse() throws IOException {
        File inbox = new File(RuntimeEnvironment.getApplication().getCacheDir(), "inbox");
        Uri text = Uri.fromFile(write(inbox, "notes.txt", "text"));
        Uri noDot = Uri.fromFile(write(inbox, "ride", "track"));
        Uri photo = Uri.fromFile(write(inbox, "photo.jpg", "jpeg"));
        // Each refusal yields an empty string, not null: a .txt file, a name with no dot, a SEND
        // typed text/plain even with a jpg stream, and a plain launch with no file.
        assertEquals("", start(new Intent(Intent.ACTION_VIEW, text)).getUri());
        assertEquals("", start(new Intent(Intent.ACTION_VIEW, noDot)).getUri());
        assertEquals("", start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, photo)).getUri());
        assertEquals("", start(new Intent(Intent.ACTION_MAIN)).getUri());
    }
}
