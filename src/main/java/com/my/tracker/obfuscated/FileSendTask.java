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
            // Any mode other than 0 takes the nearby path, so target must be a
            // NearbyForegroundService and chatId and payload Strings, or the casts throw.
            default: {
                NearbyForegroundService service = (NearbyForegroundService) target;
                String path = this.path;
                String fileName = this.fileName;
                String mimeType = this.mimeType;
                String chatId = (String) this.chatId;
                String requestedId = (String) payload;
                ParcelUuid serviceUuid = NearbyForegroundService.SERVICE_UUID;
                InputStream stream = null;
                try {
                    stream = service.openFile(path);
                    // A file that cannot be opened gets its own failure event carrying the path,
                    // and no file_start is ever sent.
                    if (stream == null) {
                        JSONObject failure = new JSONObject();
                        try {
                            failure.put("path", path);
                        } catch (Exception e) {
                        }
                        NearbyForegroundService.emitEvent("file_send_failed", failure);
                        return;
                    }
                    // Transfer id: the requested id (or a time-based one) plus a hash of the path
                    String transferId = NearbyForegroundService.orDefault(requestedId, "file-" + System.currentTimeMillis()) + "-"
                            + Math.abs(path.hashCode());
                    JSONObject start = new JSONObject();
                    start.put("type", "file_start");
                    start.put("transferId", transferId);
                    start.put("chatId", NearbyForegroundService.orDefault(chatId, ""));
                    // Falls back from fileName to the path's file name to "nearby-file", then
                    // replaces characters not allowed in file names with underscores.
                    String name = NearbyForegroundService.orDefault(NearbyForegroundService.orDefault(fileName,
                            NearbyForegroundService.fileNameOf(path)), "nearby-file").replaceAll("[\\\\/:*?\"<>|]", "_")
                            .trim();
                    // Trimming can leave an empty name, so the fallback is applied a second time.
                    start.put("name", !name.isEmpty() ? name : "nearby-file");
                    start.put("mime", NearbyForegroundService.orDefault(mimeType, ""));
                    start.put("sender", NearbyForegroundService.senderName());
                    service.send(start);

                    // Stream the file as base64 chunks, reporting progress after each one
                    byte[] buffer = new byte[32768];
                    long sentBytes = 0L;
                    int index = 0;
                    int read;
                    // An empty file sends no chunks: only file_start, then file_end with size 0.
                    while ((read = stream.read(buffer)) != -1) {
                        JSONObject chunk = new JSONObject();
                        chunk.put("type", "file_chunk");
                        chunk.put("transferId", transferId);
                        chunk.put("index", index);
                        // Only the first read bytes are encoded; anything after them in the buffer
                        // is left over from the previous chunk.
                        chunk.put("data", Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP));
                        service.send(chunk);
                        sentBytes += (long) read;
                        JSONObject progress = new JSONObject();
                        progress.put("transferId", transferId);
                        progress.put("sentBytes", sentBytes);
                        NearbyForegroundService.emitEvent("file_send_progress", progress);
                        // Chunk indexes start at 0 and rise by one, so the receiver can put chunks
                        // in order.
                        index++;
                    }
                    JSONObject end = new JSONObject();
                    end.put("type", "file_end");
                    end.put("transferId", transferId);
                    end.put("size", sentBytes);
                    service.send(end);
                    // The file_end object is also reused as the payload of the file_sent event.
                    NearbyForegroundService.emitEvent("file_sent", end);
                } catch (Exception e) {
                    // Any failure after file_start, including a failed send, means no file_end is
                    // sent and the receiver is left with a partial transfer.
                    NearbyForegroundService.emitError("file_send_failed", e);
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception e) {
                        }
                    }
                }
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
