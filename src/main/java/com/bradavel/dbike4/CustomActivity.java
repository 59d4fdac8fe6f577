/*
 * Hosts the Unity player and adds three services the game can call: text-to-speech, sharing a
 * local file through a chooser, and importing a file another app hands to this activity. Itts
 * creates the speech engine, and the engine calls onInit later to set the ready flag. habla speaks
 * only after that flag is set, so callers should call Itts first and can poll listotts. Report and
 * EnviaFich turn a file path into a content URI through the app's FileProvider authority. getUri
 * reads the launching intent and copies the file it names into private storage. onDestroy releases
 * the speech engine.
 */
package com.bradavel.dbike4;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CustomActivity extends UnityPlayerActivity  implements TextToSpeech.OnInitListener {
    /**
     * Replaced on every Itts call and shut down in onDestroy.
     */
    TextToSpeech tts;
    /**
     * Set only in onInit, and nothing in this class clears it.
     */
    boolean iniciado = false;

    /**
     * Any previous engine is shut down first, so only one engine is held. Initialisation finishes
     * later, with this activity as the listener.
     */
    public void Itts(){
        if (tts != null) {
            tts.shutdown();
        }
        tts = new TextToSpeech(this, this);
    }

    /**
     * Lets the caller poll for a successful onInit, because habla drops text silently until then.
     */
    public boolean listotts(){
        return iniciado;
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            iniciado = true;
        } else {
            Log.e("TTS", "Initilization Failed!");
        }
    }

    /**
     * QUEUE_FLUSH discards anything queued or still being spoken, so each call cuts off the
     * previous utterance.
     */
    public void habla(String text){
        if (iniciado) {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Attaches the file at path ficherito with the given subject and body, and pre-fills a fixed
     * recipient. sharetitle becomes the chooser's title.
     */
    public void Report(String subject,String tex,String sharetitle,String ficherito)
    {
        Intent Email = new Intent(Intent.ACTION_SEND);
        Email.setType("text/plain");
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for this authority.
        Email.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(this,  "com.bradavel.dbike4.fileprovider",new File(ficherito)));
        // Without this flag the receiving app cannot read the content URI.
        Email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Email.putExtra(Intent.EXTRA_SUBJECT, subject);
        Email.putExtra(Intent.EXTRA_TEXT, tex);
        Email.putExtra(Intent.EXTRA_EMAIL, new String[]{"reports@mail.example"});
        startActivity(Intent.createChooser(Email, sharetitle));


    }

    /**
     * Same as Report, but with no recipient.
     */
    public void EnviaFich(String subject,String tex,String sharetitle,String ficherito)
    {
        Intent Email = new Intent(Intent.ACTION_SEND);
        Email.setType("text/plain");
        Email.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(this,  "com.bradavel.dbike4.fileprovider",new File(ficherito)));
        Email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Email.putExtra(Intent.EXTRA_SUBJECT, subject);
        Email.putExtra(Intent.EXTRA_TEXT, tex);
        startActivity(Intent.createChooser(Email, sharetitle));

    }

    // Copies a shared .dbkr or .jpg file into the app's files directory and
    // returns its local path, or "" when there is nothing usable.
    public String getUri() {
        String fileName = null;
        Intent i = getIntent();
        String action= i.getAction();
        String type = i.getType();
        Uri sharedUri = null;
        // Under ACTION_SEND only image types are taken, from EXTRA_STREAM. Any other action, such
        // as a view intent, uses the intent's data URI instead.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                sharedUri = i.getParcelableExtra(Intent.EXTRA_STREAM);
            }
        } else {
            sharedUri = getIntent().getData();
        }

        if (sharedUri != null) {
            InputStream input = null; FileOutputStream output = null; File writtenFile = null;
            try {
                String scheme = sharedUri.getScheme();

                // File URIs take their name from the last path segment, and content URIs take it
                // from the DISPLAY_NAME column. Any other scheme is rejected.
                if (scheme.equals(ContentResolver.SCHEME_FILE)) {
                    fileName = sharedUri.getLastPathSegment();
                } else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                    Cursor metaCursor = getContentResolver().query(sharedUri, new String[] { OpenableColumns.DISPLAY_NAME },
                            null, null, null);
                    try {
                        metaCursor.moveToFirst();
                        int nameIndex = metaCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        // getColumnIndex returns -1 when the column is absent, which leaves
                        // fileName null and leads to the "" return below.
                        if (nameIndex >= 0) {
                            fileName = metaCursor.getString(nameIndex);
                        }
                    } finally {
                        metaCursor.close();
                    }
                } else {
                    return "";
                }
                if (fileName==null) {
                    return "";
                }
                // keep only the last name component so the copy stays inside the files directory
                fileName = new File(fileName).getName();
                // Names without a dot are rejected; the extension of "ride.v2.dbkr" is ".dbkr".
                int indexofdot = fileName.lastIndexOf(".");
                if (indexofdot==-1) {
                    return "";
                }
                // The comparison below is case-sensitive, so "photo.JPG" gives ".JPG" and is
                // rejected.
                String extension = fileName.substring(indexofdot);


               if (extension.equals(".dbkr") || extension.equals(".jpg")) {
                    // Importing the same name again overwrites the earlier copy, because the
                    // stream at the next step opens with append set to false.
                    String local = new File(getFilesDir(), "shared-" + fileName).getPath();
                    writtenFile = new File(local);
                    input = getContentResolver().openInputStream(sharedUri);

                   output = new FileOutputStream(writtenFile, false);
                    byte[] buffer = new byte[4 * 1024]; // or other buffer size
                    int read;

                    // Copies in 4 KiB chunks until read returns -1 at the end of the stream.
                    while ((read = input.read(buffer)) > 0) {
                        output.write(buffer, 0, read);
                    }
                    output.close();
                    input.close();
                    return local;
                } else {
                    return "";
                }
            } catch (Exception e) {
                // On any exception both streams are closed and the partial copy is deleted, so no
                // truncated file is left behind.
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception ec) {}
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception ec) {}
                if (writtenFile != null) {
                    writtenFile.delete();
                }
                return "";
            }
        }else {return "";}
    }





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    /**
     * After the base class's onResume, the Unity player is also resumed explicitly.
     */
    @Override protected void onResume() {
        Log.d("dabike", "java resume");
        super.onResume();
        mUnityPlayer.resume();
    }
    /**
     * Releases the speech engine before the activity is torn down.
     */
    @Override protected void onDestroy() {
        if (tts != null) {
            tts.shutdown();
        }
        super.onDestroy();
    }



}
