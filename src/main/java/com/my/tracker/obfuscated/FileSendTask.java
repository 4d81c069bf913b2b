package com.my.tracker.obfuscated;

import android.os.ParcelUuid;
import android.util.Base64;

import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;

import ru.norreno.chat.NearbyForegroundService;

/**
 * Runnable holding arguments for one of two jobs; mode picks which, and each constructor fixes the
 * mode and how target, chatId and payload must be cast in run().
 */
public final class FileSendTask implements Runnable {
    public final int mode;

    public final Object payload;

    public final Object target;

    public final Object chatId;

    public final String path;

    public final String fileName;

    public final String mimeType;

    @Override
    public final void run() {
        int mode = this.mode;
        Object payload = this.payload;
        Object target = this.target;

        switch (mode) {
            // Mode 0: target is a FileUploader, payload a Map; the upload itself runs on whichever
            // thread executes this task.
            case 0: {
                FileUploader uploader = (FileUploader) target;
                String mimeType = this.mimeType;
                Map map = (Map) payload;
                FileUploader.upload(uploader, this.chatId, this.path, this.fileName, mimeType, map);
                return;
            }
        }
    }


    public FileSendTask(FileUploader target, Object chatId, String path, String fileName, String mimeType, Map payload) {
        mode = 0;
        this.target = target;
        this.chatId = chatId;
        this.path = path;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.payload = payload;
    }


    public FileSendTask(NearbyForegroundService target, String path, String fileName, String mimeType, String chatId, String payload) {
        mode = 1;
        this.target = target;
        this.path = path;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.chatId = chatId;
        this.payload = payload;
    }


}
