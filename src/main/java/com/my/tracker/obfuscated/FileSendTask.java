package com.my.tracker.obfuscated;

import java.util.Map;

/**
 * Runnable holding the arguments of one upload (mode 0); the app's nearby file send, once mode 1
 * here, now lives in NearbyForegroundService.sendFileNow.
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

}
