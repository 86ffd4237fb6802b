/*
 * Flutter plugin that wires three method channels when attached to the engine. The permission
 * channel and "lsyChannel" go to PushMethodHandler in modes 1 and 0, and "image_compress" goes to
 * ChannelHandler with code 12. requestPermission answers at once when the permission is already
 * granted. Otherwise it parks the Result in a static field for whatever handles request code 9527.
 * compressImage is a standalone pipeline: it decodes the bounds, reads the EXIF orientation,
 * decodes with a power-of-two sample, scales down to maxWidth, rotates, and writes a JPEG.
 */
package app.plugin.bridge;

import app.channel.ChannelHandler;
import app.hooks.AppHooks;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.yf.lsy.MainActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;

public final class MainFlutterPlugin implements FlutterPlugin {

    /**
     * Must be non-null before requestPermission or isOwnPackage run, since both dereference it.
     */
    public MainActivity activity;
    public static MethodChannel permissionChannel;
    /**
     * Static and single-slot, so a newer pending request replaces an earlier Result that has not
     * been answered yet.
     */
    public static MethodChannel.Result pendingResult;
    public String pendingPermission;

    public static final int PERMISSION_REQUEST_CODE = 9527;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // 权限申请通道
        permissionChannel = new MethodChannel(binding.getBinaryMessenger(), "com.yf.lsy/permission");
        permissionChannel.setMethodCallHandler(new PushMethodHandler(this, 1));

        // 图片压缩通道
        MethodChannel imageCompressChannel = new MethodChannel(binding.getBinaryMessenger(), "image_compress");
        imageCompressChannel.setMethodCallHandler(new ChannelHandler(12, this));

        // Flutter 通道
        AppHooks.errorChannel = new MethodChannel(binding.getBinaryMessenger(), "lsyChannel");
        AppHooks.errorChannel.setMethodCallHandler(new PushMethodHandler(this, 0));
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        if (AppHooks.errorChannel != null) {
            AppHooks.errorChannel.setMethodCallHandler(null);
        }
        if (permissionChannel != null) {
            permissionChannel.setMethodCallHandler(null);
        }
        // Only the handlers are removed here. The AppHooks.errorChannel reference itself stays
        // set, while permissionChannel is cleared.
        permissionChannel = null;
    }

    public final void requestPermission(String permission, MethodChannel.Result result) {
        boolean hasPermission = ContextCompat.checkSelfPermission(
                activity, permission) == PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            result.success("granted");
        } else {
            // 保存result引用以便在权限回调中使用
            pendingResult = result;
            // 请求权限
            ActivityCompat.requestPermissions(activity, new String[]{permission}, PERMISSION_REQUEST_CODE);
        }
    }

    public final boolean isOwnPackage() {
        String packageName = activity.getPackageName();
        // True only when the running application's package name matches exactly.
        return "com.yf.lsy".equals(packageName);
    }

    /**
     * 图片压缩
     *
     * @param quality  JPEG 压缩质量
     * @param maxWidth 最大宽度（小于等于 0 时不限制）
     * @param source   源文件
     * @param target   目标文件
     * @throws Exception 异常
     */
    public static void compressImage(int quality, int maxWidth, String source, String target) throws Exception {
        // 首先获取EXIF方向信息
        int rotationAngle = 0;

        // 先只读取图片尺寸进行采样率计算
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels, and its
        // null return value is ignored.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source, options);

        try {
            ExifInterface exifReader = new ExifInterface(source);
            String attribute = exifReader.getAttribute("Orientation");
            int orientation = 1;
            if (attribute != null) {
                try {
                    orientation = Integer.parseInt(attribute);
                } catch (NumberFormatException ignored) {
                    orientation = 1;
                }
            }
            // EXIF orientations 6, 3 and 8 map to 90, 180 and 270 degrees. Every other value,
            // including the mirrored orientations and a value that fails to parse, leaves
            // rotationAngle at 0.
            switch (orientation) {
                case 6:
                    rotationAngle = 90;
                    break;
                case 3:
                    rotationAngle = 180;
                    break;
                case 8:
                    rotationAngle = 270;
                    break;
            }
        } catch (Exception e) {
            // 如果获取EXIF失败，忽略旋转
        }

        int targetWidth = maxWidth > 0 ? maxWidth : options.outWidth;
        int sampleSize = 1;
        
        // With maxWidth at or below 0, targetWidth equals outWidth and no sampling happens. For
        // example, with outWidth 4000 and maxWidth 800, halfWidth is 2000: 2000 > 800 gives 2,
        // 1000 > 800 gives 4, and 500 stops the loop. The decode then comes out about 1000 px
        // wide.
        if (targetWidth > 0 && options.outWidth > targetWidth) {
            int halfWidth = options.outWidth / 2;
            while ((halfWidth / sampleSize) > targetWidth) {
                sampleSize *= 2;
            }
        }

        // 实际加载图片
        options.inJustDecodeBounds = false;
        // RGB_565 uses two bytes per pixel and drops alpha, which the JPEG output cannot keep
        // anyway.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        
        Bitmap originalBitmap = BitmapFactory.decodeFile(source, options);
        if (originalBitmap != null) {
            // 如果有最大宽度限制，进一步缩放以确保不超过限制
            if (maxWidth > 0 && originalBitmap.getWidth() > maxWidth) {
                // The exact width cap keeps the aspect ratio, so a 1000x750 sampled bitmap becomes
                // 800x600.
                float scale = (float) maxWidth / originalBitmap.getWidth();
                int newHeight = (int) (originalBitmap.getHeight() * scale);
                originalBitmap = Bitmap.createScaledBitmap(originalBitmap, maxWidth, newHeight, true);
            }
            
            // 处理旋转
            if (rotationAngle != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);
                // Rotation happens after scaling, so the width cap applies before rotation. A 90
                // or 270 degree turn of an 800x600 bitmap yields 600x800.
                originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
            }
        }

        // A null decode, for example from a missing or non-image source, becomes a checked
        // exception for the caller.
        if (originalBitmap == null) {
            throw new Exception("Failed to decode image");
        }

        // 保存到目标文件
        File outputFile = new File(target);
        File parentDir = outputFile.getParentFile();
        if (parentDir != null) {
            // The mkdirs result is not checked. If the directory cannot be created, the failure
            // shows up as the FileOutputStream exception below.
            parentDir.mkdirs();
        }

        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            originalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
        }
        // Only the final bitmap is recycled, and only after the stream has closed. Intermediate
        // bitmaps from scaling or rotation are left to the garbage collector.
        originalBitmap.recycle();
    }
}
