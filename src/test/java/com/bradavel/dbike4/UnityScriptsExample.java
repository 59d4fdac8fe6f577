package com.bradavel.dbike4;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * The start, with the host's part played as Android and the game's scripts would: launches
 * CustomActivity (with the file of -Dimport sent in, if any), then calls its public methods as the
 * scripts do and prints what comes back. Run only when named:
 * mvn test -Dtest=UnityScriptsExample -Dsay="Hola|Adiós" -Dshare=ride.dbkr -Dimport=track.dbkr
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptsExample {
    @Test
    public void run() throws IOException {
        // Each -D property defaults to empty, which skips its step.
        String imported = System.getProperty("import", "");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (!imported.isEmpty()) {
            // getAbsoluteFile lets a relative -Dimport path still make a full file URI.
            Uri uri = Uri.fromFile(new File(imported).getAbsoluteFile());
            // a gallery shares a photo; a file manager opens any other file with the app
            intent = imported.endsWith(".jpg")
                    ? new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri)
                    : new Intent(Intent.ACTION_VIEW, uri);
        }
        CustomActivity activity = Robolectric.buildActivity(CustomActivity.class, intent).setup().get();

        String path = activity.getUri();
        // getUri gives an empty string when nothing was imported, so the size is printed only for
        // a real path.
        System.out.println("getUri: \"" + path + "\"" + (path.isEmpty() ? "" : ", " + new File(path).length() + " bytes"));

        activity.Itts();
        // the speech engine's part: it reports that it is ready
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        System.out.println("listotts: " + activity.listotts());
        // The bar is escaped because split takes a regex; empty pieces, as from no -Dsay, are
        // skipped.
        for (String phrase : System.getProperty("say", "").split("\\|")) {
            if (!phrase.isEmpty()) {
                activity.habla(phrase);
                System.out.println("habla: spoken \"" + shadowOf(activity.tts).getLastSpokenText() + "\"");
            }
        }

        String share = System.getProperty("share", "");
        if (!share.isEmpty()) {
            // the game keeps the files it shares in the app's files directory
            File kept = new File(activity.getFilesDir(), new File(share).getName());
            // REPLACE_EXISTING lets the run repeat over an earlier copy.
            Files.copy(new File(share).toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
            activity.Report("Ride report", "What went wrong", "Send report", kept.getPath());
            printShared("Report", activity, kept);
            activity.EnviaFich("My ride", "Look at this ride", "Send file", kept.getPath());
            printShared("EnviaFich", activity, kept);
        }
    }

    /** What the chooser offers, and what the app that is chosen reads from the attached URI. */
    private static void printShared(String method, CustomActivity activity, File kept) throws IOException {
        // Each call takes the next started chooser, so the two prints follow the order of Report
        // and EnviaFich.
        Intent target = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = target.getParcelableExtra(Intent.EXTRA_STREAM);
        System.out.println(method + ": chooser of " + target.getAction()
                + ", to " + Arrays.toString(target.getStringArrayExtra(Intent.EXTRA_EMAIL))
                + ", subject \"" + target.getStringExtra(Intent.EXTRA_SUBJECT)
                + "\", text \"" + target.getStringExtra(Intent.EXTRA_TEXT)
                + "\", stream " + stream
                + ", read grant " + ((target.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0));
        ContentResolver resolver = activity.getContentResolver();
        // Reads back as the receiving app would, through the resolver rather than the file path.
        try (Cursor cursor = resolver.query(stream, null, null, null, null);
             InputStream in = resolver.openInputStream(stream)) {
            cursor.moveToFirst();
            byte[] bytes = in.readAllBytes();
            System.out.println("  receiver reads: name \""
                    + cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    + "\", size " + cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE))
                    + ", " + bytes.length + " bytes, the same as the file shared: "
                    + Arrays.equals(bytes, Files.readAllBytes(kept.toPath())));
        }
    }
}
