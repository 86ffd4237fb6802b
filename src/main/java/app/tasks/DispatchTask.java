/*
 * Runs one of eight jobs chosen by the kind passed to the constructor, casting the stored target
 * and argument to the types that job expects, so a kind paired with the wrong values fails with a
 * ClassCastException when run. The jobs include forwarding a JavaScript channel message over a
 * Flutter message channel, building the scan result intent for a capture activity, applying a new
 * operation state, moving an operation from pending to active in its tracker, and refreshing
 * text-to-speech state. Kinds 0 to 6 have their own case and any other kind falls to the default
 * job. The task keeps no state beyond its three final fields.
 */
package app.tasks;

import app.channel.InstanceManagerApi;
import app.errors.ErrorLogger;
import app.tts.TtsManager;
import barcode.DecodeResult;
import barcode.MetadataKey;
import bridge.MessageChannel;
import channel.JsChannel;
import channel.JsChannelApi;
import channel.ReplyCallback;
import channel.ReplyHandler;
import imaging.RawImage;
import operations.Operation;
import operations.OperationState;
import operations.OperationTracker;
import operations.Session;
import scanner.CaptureController;
import scanner.PreviewFrame;
import scanner.ScanResult;
import util.OwnerHolder;
import widget.TextFontHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.alibaba.sdk.android.push.agoo.AgooChannel;
import com.hihonor.push.sdk.BaseExtensionService;
import com.journeyapps.barcodescanner.CaptureActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

/**
 * Runnable that carries one of several small jobs, selected by {@link #kind},
 * together with the two values the job works on.
 */
public final class DispatchTask implements Runnable {

    /**
     * Selects the job run executes; values 0 through 6 each have a case and every other value
     * takes the default branch.
     */
    public final int kind;
    /**
     * Object the job acts on; the type it is cast to depends on kind.
     */
    public final Object target;
    /**
     * Second value for the job, also cast by kind: a typeface, message text, scan result,
     * operation state, operation or context.
     */
    public final Object argument;

    public DispatchTask(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch (kind) {
            // Kind 0 applies the argument typeface to the target text font helper.
            case 0:
                ((TextFontHelper) target).setTypeface((Typeface) argument);
                return;

            case 1: {
                // Forwards a JavaScript channel message to the Dart side.
                JsChannel channel = (JsChannel) target;
                String message = (String) argument;
                JsChannelApi api = channel.api;
                ReplyCallback callback = new ReplyCallback(1);
                InstanceManagerApi registrar = api.registrar;
                // If the channel is not registered with the instance manager, nothing is sent and
                // a missing-instance error is logged instead.
                if (!registrar.instanceManager.containsInstance(channel)) {
                    ErrorLogger.logError("missing-instance-error",
                            "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.",
                            "");
                } else {
                    BinaryMessenger messenger = registrar.messenger;
                    MessageCodec<Object> codec = registrar.codec();
                    // The payload is a two-element list of the channel and the message text,
                    // encoded with the registrar's codec; the reply goes to a ReplyHandler that
                    // wraps a fresh callback.
                    new MessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", codec,
                            null).send(Arrays.asList(channel, message), new ReplyHandler(6, callback));
                }
                return;
            }

            case 2:
                com.hihonor.push.sdk.c_2.b(
                        (com.hihonor.push.sdk.c_2) target,
                        (com.hihonor.push.sdk.BaseExtensionService) argument);
                return;

            case 3: {
                // Returns a decoded barcode to the caller of the capture activity.
                OwnerHolder holder = (OwnerHolder) target;
                ScanResult result = (ScanResult) argument;

                CaptureController impl = (CaptureController) holder.owner;
                CaptureActivity activity = impl.activity;

                String path;
                // The preview frame is turned into a JPEG file only when the controller asks for
                // an image path; otherwise path stays null and the intent carries no path extra.
                if (impl.returnImagePath) {
                    PreviewFrame preview = result.frame;

                    RawImage data = preview.image;
                    int rotation = preview.rotation;
                    // The clip covers the whole frame, so the full YUV image is compressed at
                    // quality 90.
                    Rect clip = new Rect(0, 0, data.width, data.height);
                    android.graphics.YuvImage image = new android.graphics.YuvImage(data.pixels, preview.format, data.width, data.height, null);
                    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                    image.compressToJpeg(clip, 90, bytes);
                    byte[] jpegData = bytes.toByteArray();
                    android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
                    // Decoding with inSampleSize 2 halves each dimension, so a 1280x720 frame
                    // becomes a 640x360 bitmap with a quarter of the pixels.
                    opts.inSampleSize = 2;
                    android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, opts);

                    // The bitmap is rotated by the preview rotation in degrees; a rotation of 90
                    // swaps its width and height, while 0 keeps the decoded bitmap as it is.
                    if (rotation != 0) {
                        android.graphics.Matrix matrix = new android.graphics.Matrix();
                        matrix.postRotate(rotation);
                        bitmap = android.graphics.Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    }

                    try {
                        // The file gets a unique name in the activity's cache directory; an
                        // IOException leaves path null, so the scan still returns, just without an
                        // image path.
                        java.io.File imageFile = java.io.File.createTempFile("barcodeimage", ".jpg", activity.getCacheDir());
                        java.io.FileOutputStream out = new java.io.FileOutputStream(imageFile);
                        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                        path = imageFile.getAbsolutePath();
                    } catch (java.io.IOException e) {
                        path = null;
                    }
                } else {
                    path = null;
                }

                // The extras use the ZXing scan intent keys, so a caller reading SCAN_RESULT and
                // its related keys gets the decoded text, the format and any optional data.
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.putExtra("SCAN_RESULT", result.result.text);
                DecodeResult rawResult = result.result;
                intent.putExtra("SCAN_RESULT_FORMAT", rawResult.format.toString());
                byte[] rawBytes = rawResult.rawBytes;
                // Raw bytes are added only when they are present and non-empty.
                if (rawBytes != null && rawBytes.length > 0) {
                    intent.putExtra("SCAN_RESULT_BYTES", rawBytes);
                }

                Map<MetadataKey, ?> metadataMap = rawResult.metadata;
                // Each metadata entry is copied only if present: the extension as a string,
                // orientation as an int and the error correction level as a string.
                if (metadataMap != null) {
                    if (metadataMap.containsKey(MetadataKey.UPC_EAN_EXTENSION)) {
                        intent.putExtra("SCAN_RESULT_UPC_EAN_EXTENSION", metadataMap.get(MetadataKey.UPC_EAN_EXTENSION).toString());
                    }
                    Number orientation = (Number) metadataMap.get(MetadataKey.ORIENTATION);
                    if (orientation != null) {
                        intent.putExtra("SCAN_RESULT_ORIENTATION", orientation.intValue());
                    }
                    String ecLevel = (String) metadataMap.get(MetadataKey.ERROR_CORRECTION_LEVEL);
                    if (ecLevel != null) {
                        intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", ecLevel);
                    }
                    Iterable<byte[]> byteSegments = (Iterable<byte[]>) metadataMap.get(MetadataKey.BYTE_SEGMENTS);
                    if (byteSegments != null) {
                        // Byte segments become numbered extras, so two segments give
                        // SCAN_RESULT_BYTE_SEGMENTS_0 and SCAN_RESULT_BYTE_SEGMENTS_1.
                        int i = 0;
                        for (byte[] byteSegment : byteSegments) {
                            intent.putExtra("SCAN_RESULT_BYTE_SEGMENTS_" + i, byteSegment);
                            i++;
                        }
                    }
                }
                if (path != null) {
                    intent.putExtra("SCAN_RESULT_IMAGE_PATH", path);
                }
                // The result is set before the controller finishes, so the launching activity
                // receives RESULT_OK with this intent.
                activity.setResult(Activity.RESULT_OK, intent);
                impl.finish();
                return;
            }

            // Kind 4 runs the state's apply step before storing the state on the operation, so
            // onChanged runs after both the apply step and the assignment.
            case 4: {
                Operation operation = (Operation) target;
                OperationState state = (OperationState) argument;
                state.apply.run();
                operation.state = state;
                operation.onChanged.run();
                return;
            }

            case 5: {
                // Moves a finished operation from pending to active and notifies
                // it and every operation that was active before.
                OperationTracker tracker = (OperationTracker) target;
                Operation finished = (Operation) argument;
                // Locking the tracker keeps the pending, active and request-id collections
                // consistent while they change together.
                synchronized (tracker) {
                    // The copy is taken before the finished operation is added to active, so the
                    // loop below covers only operations that were active before this move.
                    HashSet<Operation> beforeActive = new HashSet<>(tracker.active);
                    tracker.pending.remove(finished);
                    tracker.active.add(finished);

                    // An operation counts as retained only when it has a state whose holder's
                    // owner Session reports isRetained.
                    boolean retained = finished.state != null
                            && finished.state.holder != null
                            && ((Session) finished.state.holder.owner).isRetained();
                    // Unless the operation is retained, its request id, when it has one, is
                    // dropped from the byRequestId index.
                    if (!retained
                            && (finished.state == null
                                    ? null
                                    : finished.state.requestId())
                                    != null) {
                        tracker.byRequestId.remove(
                                finished.state == null ? null : finished.state.requestId());
                    }

                    // The finished operation is notified first, then each earlier active one, all
                    // while the tracker lock is held.
                    tracker.notifyOperation(finished);
                    for (Operation operation : beforeActive) {
                        tracker.notifyOperation(operation);
                    }
                }
                return;
            }

            // Kind 6 asks the text-to-speech manager to refresh its state with the given context.
            case 6:
                ((TtsManager) target).refreshState((Context) argument);
                return;

            default:
                AgooChannel.d((AgooChannel) target, (Context) argument);
                return;
        }
    }
}
