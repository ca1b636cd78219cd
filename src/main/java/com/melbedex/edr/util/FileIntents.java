package com.melbedex.edr.util;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Intents that open a file from the card in a viewer.
 */
public class FileIntents {

    public static Intent imageIntent(File file) {
        return viewIntent(file, "image/*");
    }

    public static Intent videoIntent(File file) {
        return viewIntent(file, "video/*");
    }

    private static Intent viewIntent(File file, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type);
        return intent;
    }
}
