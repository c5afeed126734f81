/*
 * Connects script calls for taking, picking, inspecting, compressing, editing and cropping images
 * and videos to the Android camera, gallery, crop screen and Bitmap APIs, and replies through
 * JSCallback. Permission-gated calls first store their callback and a deferred Runnable in paired
 * fields, then call checkPermissions with a request code from 450000 to 450005. When it returns
 * false, the work runs at once; otherwise onRequestPermissionsResult finds the pair by that code,
 * clears it, and either runs the task or reports refusal. Calls that launch another activity
 * finish in onActivityResult, which matches the codes 1001 to 1005 and maps the output file or Uri
 * to a page URI through this instance's AppFileLocator. Compress, info and crop work on files
 * resolved through the same locator, and onActivityDestroy drops all pending state.
 */
package io.dcloud.qapp.extend.module;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.qapp.AppFileLocator;
import io.dcloud.qapp.cache.PageManager;
import io.dcloud.qapp.log.FileUtils;
import io.dcloud.qapp.log.MediaFileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Relies on BaseModule for checkPermissions, the success, cancel, error and refusal callback
 * helpers, and mWXSDKInstance. Each operation keeps one callback field that every new call
 * overwrites, so only the most recent request of each kind gets its reply.
 */
public class MediaModule extends BaseModule {

    /**
     * Keys read from the script's config maps and written into reply maps. URI is both the input
     * key of getImageInfo and cropImage and the reply key for capture, pick and edit results.
     */
    private final static String URI = "uri";
    private final static String SIZE = "size";
    private final static String SCALE = "scale";
    /**
     * The integer under "radio" is passed to BitmapFactory as inSampleSize in handleCompressImage.
     */
    private final static String RADIO = "radio";
    private final static String QUALITY = "quality";
    private final static String FORMAT = "format";
    private final static String PNG = "PNG";
    private final static String WEBP = "WEBP";
    private final static String CROP_DATA = "cropData";
    private final static String X = "x";
    private final static String Y = "y";
    private final static String WIDTH = "width";
    private final static String HEIGHT = "height";
    private final static String ROTATE = "rotate";
    private final static String SRC_URI = "srcUri";
    /**
     * Key under which handleCompressImage reports the output file's page URI.
     */
    private final static String DIT_URI = "dstUri";

    //request code
    private final static int TAKE_PHOTO_REQUEST_CODE = 1001;
    /**
     * onActivityResult dispatches on these request codes, so each must stay distinct and match the
     * code the launching method passes to startActivityForResult.
     */
    private final static int TAKE_VIDEO_REQUEST_CODE = 1002;
    private final static int PICK_PHOTO_REQUEST_CODE = 1003;
    private final static int PICK_VIDEO_REQUEST_CODE = 1004;
    private final static int EDIT_PHOTO_REQUEST_CODE = 1005;
    /**
     * Passed as EXTRA_DURATION_LIMIT in handleTakeVideo, so a capture app that honours the extra
     * stops recording at 60.
     */
    private static int MAX_DURATION = 60; //Android拍摄视频的时长单位为秒
    /**
     * Created lazily by the first getTempFileName call and reused after that.
     */
    private SimpleDateFormat mSimpleDateFormat = null;

    /**
     * Asks for CAMERA and WRITE_EXTERNAL_STORAGE under code 450000. If checkPermissions returns
     * false, the capture starts immediately. Otherwise the stored Runnable waits for
     * onRequestPermissionsResult.
     */
    @JSMethod(uiThread = true)
    public void takePhoto(HashMap<String, Object> config, final JSCallback callback) {
        // Set before checkPermissions so the refusal listener and onRequestPermissionsResult can
        // reach it. handleTakePhoto sets it again because onActivityResult replies through this
        // field.
        mTakePhotoJsCallback = callback;

        mTakePhotoRunnable = new Runnable() {
            @Override
            public void run() {
                handleTakePhoto(config, callback);
            }
        };

        // Code 450000 ties this request to its branch in onRequestPermissionsResult. Changing one
        // without the other would leave the stored task unrun.
        if (!checkPermissions("请允许使用摄像头和SD卡写入权限", 450000, new PermissionRefusedListener() {
            @Override
            public void onPermissionRefused() {
                // Clearing both fields on refusal means a later permission result with this code
                // finds no task and no callback to use.
                mTakePhotoJsCallback = null;
                mTakePhotoRunnable = null;
                errorPermissionsRefuseCallback(callback, false);
            }
        }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Both fields are cleared before the direct run, so a stray permission result cannot
            // start a second capture. handleTakePhoto then re-stores the callback that the
            // activity result needs.
            mTakePhotoJsCallback = null;
            mTakePhotoRunnable = null;
            handleTakePhoto(config, callback);
        }
    }

    /**
     * 打开本地摄像头录制视频
     */
    @JSMethod(uiThread = true)
    public void takeVideo(HashMap<String, Object> config, final JSCallback callback) {
        // Same flow as takePhoto, using request code 450001 and the video fields. The recording
        // ends in onActivityResult under TAKE_VIDEO_REQUEST_CODE.
        mTakeVideoJsCallback = callback;

        mTakeVideoRunnable = new Runnable() {
            @Override
            public void run() {
                handleTakeVideo(config, callback);
            }
        };

        if (!checkPermissions("请允许使用摄像头和SD卡写入权限", 450001, new PermissionRefusedListener() {
            @Override
            public void onPermissionRefused() {
                mTakeVideoJsCallback = null;
                mTakeVideoRunnable = null;
                errorPermissionsRefuseCallback(callback, false);
            }
        }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mTakeVideoJsCallback = null;
            mTakeVideoRunnable = null;
            handleTakeVideo(config, callback);
        }
    }

    /**
     * Makes no permission check. It stores the callback and opens a picker for any image type, and
     * onActivityResult under PICK_PHOTO_REQUEST_CODE later resolves the chosen item to a file
     * path.
     */
    @JSMethod(uiThread = true)
    public void pickImage(HashMap<String, Object> config, final JSCallback callback) {
        mPickPhotoJsCallback = callback;

        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pickPhotoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
        // createChooser with a null title lets the user choose the gallery app; the result still
        // comes back under PICK_PHOTO_REQUEST_CODE.
        pickPhotoIntent.setType("image/*");
        ((Activity) mWXSDKInstance.getUIContext()).startActivityForResult(Intent.createChooser(pickPhotoIntent, null), PICK_PHOTO_REQUEST_CODE);
    }

    @JSMethod(uiThread = true)
    public void pickVideo(HashMap<String, Object> config, final JSCallback callback) {
        mPickVideoJsCallback = callback;

        Intent pickVideoIntent = new Intent(Intent.ACTION_PICK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pickVideoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
        pickVideoIntent.setType("video/*");
        ((Activity) mWXSDKInstance.getUIContext()).startActivityForResult(Intent.createChooser(pickVideoIntent, null), PICK_VIDEO_REQUEST_CODE);
    }

    /**
     * Declared with uiThread = false, so decoding and encoding run off the UI thread when
     * permission is already settled. If permission has to be requested, the task instead runs
     * inside onRequestPermissionsResult on the thread that delivers it. Uses request code 450002
     * for read and write storage.
     */
    @JSMethod(uiThread = false)
    public void compressImage(final HashMap<String, Object> config, final JSCallback callback) {
        mCompressPhotoJsCallback = callback;
        mCompressPhotoRunnable = new Runnable() {
            @Override
            public void run() {
                handleCompressImage(config, callback);
            }
        };

        if (!checkPermissions("请允许使用SD卡读取、写入权限", 450002, new PermissionRefusedListener() {
            @Override
            public void onPermissionRefused() {
                mCompressPhotoJsCallback = null;
                mCompressPhotoRunnable = null;
                errorPermissionsRefuseCallback(callback, false);
            }
        }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mCompressPhotoJsCallback = null;
            mCompressPhotoRunnable = null;
            handleCompressImage(config, callback);
        }
    }

    /**
     * Asks for read and write storage under code 450003, then reads only the image header and file
     * length for the given uri.
     */
    @JSMethod(uiThread = true)
    public void getImageInfo(final HashMap<String, Object> config, final JSCallback callback) {
        mGetPhotoInfoJsCallback = callback;
        mGetPhotoInfoRunnable = new Runnable() {
            @Override
            public void run() {
                handleGetImageInfo(config, callback);
            }
        };

        if (!checkPermissions("请允许使用SD卡读取、写入权限", 450003, new PermissionRefusedListener() {
            @Override
            public void onPermissionRefused() {
                mGetPhotoInfoJsCallback = null;
                mGetPhotoInfoRunnable = null;
                errorPermissionsRefuseCallback(callback, false);
            }
        }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mGetPhotoInfoJsCallback = null;
            mGetPhotoInfoRunnable = null;
            handleGetImageInfo(config, callback);
        }
    }

    /**
     * Asks for storage under code 450004, then opens a system crop screen on the source image. The
     * result arrives in onActivityResult under EDIT_PHOTO_REQUEST_CODE.
     */
    @JSMethod(uiThread = true)
    public void editImage(final HashMap<String, Object> config, final JSCallback callback) {
        mEditPhotoJsCallback = callback;
        mEditPhotoRunnable = new Runnable() {
            @Override
            public void run() {
                handleEditImage(config, callback);
            }
        };

        if (!checkPermissions("请允许使用SD卡读取、写入权限", 450004, new PermissionRefusedListener() {
            @Override
            public void onPermissionRefused() {
                mEditPhotoJsCallback = null;
                mEditPhotoRunnable = null;
                errorPermissionsRefuseCallback(callback, false);
            }
        }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mEditPhotoJsCallback = null;
            mEditPhotoRunnable = null;
            handleEditImage(config, callback);
        }
    }

    /**
     * Crops, scales and rotates in code rather than through another app, off the UI thread
     * (uiThread = false). Uses request code 450005, and its callback is kept in
     * mCropPPhotoJsCallback.
     */
    @JSMethod(uiThread = false)
    public void cropImage(final HashMap<String, Object> config, final JSCallback callback) {
        mCropPPhotoJsCallback = callback;
        mCropPhotoRunnable = new Runnable() {
            @Override
            public void run() {
                handleCropImage(config, callback);
            }
        };

        if (!checkPermissions("请允许使用SD卡读取、写入权限", 450005, new PermissionRefusedListener() {
            @Override
            public void onPermissionRefused() {
                mCropPPhotoJsCallback = null;
                mCropPhotoRunnable = null;
                errorPermissionsRefuseCallback(callback, false);
            }
        }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mCropPPhotoJsCallback = null;
            mCropPhotoRunnable = null;
            handleCropImage(config, callback);
        }
    }


    /**
     * Codes other than the five activity request codes are ignored. For each known code, RESULT_OK
     * builds a page URI from the output, RESULT_CANCELED calls cancelCallback, and any other
     * result code calls errorCallback, all with an empty message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (TAKE_PHOTO_REQUEST_CODE == requestCode) {//摄像头拍照
            if (Activity.RESULT_OK == resultCode) {
                //返回标准参数

                if (null != mTakePhotoFile && mTakePhotoFile.exists() && mTakePhotoFile.isFile() && 0 < mTakePhotoFile.length()) {
                    // Maps the absolute file to the page's URI form through the instance's
                    // AppFileLocator. The result is null when no locator is registered.
                    String path = getFileInternalUri(mTakePhotoFile);
                    if (!TextUtils.isEmpty(path)) {
                        HashMap<String, Object> result = new HashMap<>();
                        result.put(URI, path);
                        successCallback(mTakePhotoJsCallback, result, false);
                    }
                }
            } else if (Activity.RESULT_CANCELED == resultCode) {
                cancelCallback(mTakePhotoJsCallback, "", false);
            } else {
                errorCallback(mTakePhotoJsCallback, "", false);
            }
        } else if (TAKE_VIDEO_REQUEST_CODE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                //返回标准参数

                if (null != mTakeVideoFile && mTakeVideoFile.exists() && mTakeVideoFile.isFile() && 0 < mTakeVideoFile.length()) {
                    String path = getFileInternalUri(mTakeVideoFile);
                    if (!TextUtils.isEmpty(path)) {
                        HashMap<String, Object> result = new HashMap<>();
                        result.put(URI, path);
                        successCallback(mTakeVideoJsCallback, result, false);
                    }
                }
            } else if (Activity.RESULT_CANCELED == resultCode) {
                cancelCallback(mTakeVideoJsCallback, "", false);
            } else {
                errorCallback(mTakeVideoJsCallback, "", false);
            }
        } else if (EDIT_PHOTO_REQUEST_CODE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                //返回标准参数
                if (null != mEditPhotoCropUri) {
                    // mEditPhotoCropUri is the file Uri set in handleEditImage. It goes through
                    // the Uri overload (getInternalUri) and is then cleared so a later result
                    // cannot report the same file.
                    String path = getFileInternalUri(mEditPhotoCropUri);
                    mEditPhotoCropUri = null;
                    if (!TextUtils.isEmpty(path)) {
                        HashMap<String, Object> result = new HashMap<>();
                        result.put(URI, path);
                        successCallback(mEditPhotoJsCallback, result, false);
                    }
                }
            } else if (Activity.RESULT_CANCELED == resultCode) {
                cancelCallback(mEditPhotoJsCallback, "", false);
            } else {
                errorCallback(mEditPhotoJsCallback, "", false);
            }
        } else if (PICK_PHOTO_REQUEST_CODE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                //返回标准参数

                Uri imageUri = data.getData();
                // The content Uri is first turned into a filesystem path by getPathFromUri. If
                // that yields nothing, getPathFromIntent tries the whole result intent. Any
                // exception during resolution becomes an error reply.
                try {
                    String path = MediaFileUtils.getPathFromUri(mWXSDKInstance.getContext(), imageUri);
                    if(TextUtils.isEmpty(path)){
                        path = MediaFileUtils.getPathFromIntent(mWXSDKInstance.getContext(), data);
                    }
                    if (!TextUtils.isEmpty(path)) {
                        HashMap<String, Object> result = new HashMap<>();
                        result.put(URI, getFileInternalUri(new File(path)));
                        successCallback(mPickPhotoJsCallback, result, false);

                    }
                } catch (Exception e) {
                    errorCallback(mPickPhotoJsCallback, "", false);
                }

            } else if (Activity.RESULT_CANCELED == resultCode) {
                cancelCallback(mPickPhotoJsCallback, "", false);
            } else {
                errorCallback(mPickPhotoJsCallback, "", false);
            }
        } else if (PICK_VIDEO_REQUEST_CODE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                //返回标准参数

                Uri videoUri = data.getData();
                // Same two-step path resolution as the image pick branch, replying through the
                // video pick callback.
                try {
                    String path = MediaFileUtils.getPathFromUri(mWXSDKInstance.getContext(), videoUri);
                    if(TextUtils.isEmpty(path)){
                        path = MediaFileUtils.getPathFromIntent(mWXSDKInstance.getContext(), data);
                    }
                    if (!TextUtils.isEmpty(path)) {
                        HashMap<String, Object> result = new HashMap<>();
                        result.put(URI, getFileInternalUri(new File(path)));
                        successCallback(mPickVideoJsCallback, result, false);

                    }
                } catch (Exception e) {
                    errorCallback(mPickVideoJsCallback, "", false);
                }

            } else if (Activity.RESULT_CANCELED == resultCode) {
                cancelCallback(mPickVideoJsCallback, "", false);
            } else {
                errorCallback(mPickVideoJsCallback, "", false);
            }
        }

    }

    /**
     * Each of the six codes moves its pending task and callback into locals and nulls the fields
     * before acting, so one permission result runs a task at most once. Codes outside 450000 to
     * 450005 leave needCallback false and do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean needCallback = false;
        JSCallback arrlyCallback = null;
        Runnable doWorkRunnable = null;
        if (450000 == requestCode) {
            needCallback = true;
            doWorkRunnable = mTakePhotoRunnable;
            arrlyCallback = mTakePhotoJsCallback;
            mTakePhotoRunnable = null;
            mTakePhotoJsCallback = null;
        }else if (450001 == requestCode) {
            needCallback = true;
            doWorkRunnable = mTakeVideoRunnable;
            arrlyCallback = mTakeVideoJsCallback;
            mTakeVideoRunnable = null;
            mTakeVideoJsCallback = null;
        }else if (450002 == requestCode) {
            needCallback = true;
            doWorkRunnable = mCompressPhotoRunnable;
            arrlyCallback = mCompressPhotoJsCallback;
            mCompressPhotoRunnable = null;
            mCompressPhotoJsCallback = null;
        }else if (450003 == requestCode) {
            needCallback = true;
            doWorkRunnable = mGetPhotoInfoRunnable;
            arrlyCallback = mGetPhotoInfoJsCallback;
            mGetPhotoInfoRunnable = null;
            mGetPhotoInfoJsCallback = null;
        }else if (450004 == requestCode) {
            needCallback = true;
            doWorkRunnable = mEditPhotoRunnable;
            arrlyCallback = mEditPhotoJsCallback;
            mEditPhotoRunnable = null;
            mEditPhotoJsCallback = null;
        }else if (450005 == requestCode) {
            needCallback = true;
            doWorkRunnable = mCropPhotoRunnable;
            arrlyCallback = mCropPPhotoJsCallback;
            mCropPhotoRunnable = null;
            mCropPPhotoJsCallback = null;
        }

        if (needCallback) {
            // If hasAllPermissionsGranted accepts grantResults, the deferred handler runs
            // synchronously here. Otherwise the saved callback gets the permission-refused error
            // instead.
            if (hasAllPermissionsGranted(grantResults)) {
                if (null != doWorkRunnable) {
                    doWorkRunnable.run();
                }
            } else {
                if (null != arrlyCallback) {
                    errorPermissionsRefuseCallback(arrlyCallback, false);
                }
            }
        }
    }

    /**
     * Creates an empty temporary .jpg in the locator's temp directory, shares it through
     * FileProvider, and starts a capture activity with EXTRA_OUTPUT pointing at it. An IOException
     * gives error 202 "io error". A SecurityException whose message contains "Permission" gives
     * the refusal error.
     */
    private void handleTakePhoto(HashMap<String, Object> config, JSCallback callback) {
        try {
            mTakePhotoJsCallback = callback;
            mTakePhotoFile = createTempFile("photo", ".jpg");
            File mOutFileDirectory = mTakePhotoFile.getParentFile();
            if (!mOutFileDirectory.exists()) {
                mOutFileDirectory.mkdirs();
            }

            // getUriFromFile returns a FileProvider content Uri. On API 24 and above, the read and
            // write grant flags let the receiving camera app write to it.
            Uri outputFileUri = getUriFromFile(mWXSDKInstance.getUIContext(), mTakePhotoFile);
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takePhotoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            ((Activity) mWXSDKInstance.getUIContext()).startActivityForResult(Intent.createChooser(takePhotoIntent, null), TAKE_PHOTO_REQUEST_CODE);
        } catch (IOException e) {
            errorCallback(callback, 202, "io error", false);
        } catch (Exception e) {
            if (e instanceof SecurityException) {
                if (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("Permission")) {
                    errorPermissionsRefuseCallback(callback,false);
                }
            }
        }
    }

    private void handleTakeVideo(HashMap<String, Object> config, JSCallback callback) {
        try {
            mTakeVideoJsCallback = callback;
            // Same as the photo path but with a .mp4 temporary file, which onActivityResult later
            // checks for existence and non-zero length.
            mTakeVideoFile = createTempFile("video", ".mp4");
            File mOutFileDirectory = mTakeVideoFile.getParentFile();
            if (!mOutFileDirectory.exists()) {
                mOutFileDirectory.mkdirs();
            }

            Uri outputFileUri = getUriFromFile(mWXSDKInstance.getUIContext(), mTakeVideoFile);
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1); // //设置视频录像的质量，0为低质量，1为高质量
            takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, MAX_DURATION); // 限制时长
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                takeVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takeVideoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            ((Activity) mWXSDKInstance.getUIContext()).startActivityForResult(Intent.createChooser(takeVideoIntent, null), TAKE_VIDEO_REQUEST_CODE);
        } catch (IOException e) {
            errorCallback(callback, 202, "io error", false);
        } catch (Exception e) {
            if (e instanceof SecurityException) {
                if (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("Permission")) {
                    errorPermissionsRefuseCallback(callback,false);
                }
            }
        }
    }

    /**
     * Resolves srcUri through the locator, decodes it with the requested sample size, and writes a
     * re-encoded copy beside the source. It replies with the copy's page URI under dstUri. A
     * missing srcUri gives 202, a missing locator or source file gives 301, and an I/O failure
     * gives 300.
     */
    private void handleCompressImage(HashMap<String, Object> config, JSCallback callback) {
        if (null != config) {
            if (config.containsKey(SRC_URI) && config.get(SRC_URI) instanceof String) {
                String photoUri = (String) config.get(SRC_URI);
                AppFileLocator appFileLocator = PageManager.getInstance().getPageResources(mWXSDKInstance.getInstanceId());
                if (null != appFileLocator) {
                    File photoFile = appFileLocator.resolveFile(photoUri);
                    if (null != photoFile && photoFile.exists() && photoFile.isFile()) {
                        try {
                            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                            // Quality stays 0 unless the config holds an Integer "quality". It is
                            // passed to saveBitmap together with the format; Bitmap.compress
                            // ignores quality for PNG.
                            int quality = 0;
                            // With the default of 1 the image decodes at full size. With radio 2,
                            // a 4000×3000 file decodes to about 2000×1500. BitmapFactory treats
                            // values below 1 as 1.
                            int sampleSize = 1;

                            if (config.containsKey(QUALITY) && config.get(QUALITY) instanceof Integer) {
                                quality = (int) config.get(QUALITY);
                            }
                            if (config.containsKey(RADIO) && config.get(RADIO) instanceof Integer) {
                                sampleSize = (int) config.get(RADIO);
                            }
                            String formatExtension = ".jpg";
                            // The format name is matched case-insensitively. Any other string, or
                            // no format at all, keeps JPEG with a .jpg extension.
                            if (config.containsKey(FORMAT) && config.get(FORMAT) instanceof String) {
                                String formatValue = (String) config.get(FORMAT);
                                if (PNG.equalsIgnoreCase(formatValue)) {
                                    format = Bitmap.CompressFormat.PNG;
                                    formatExtension = ".png";
                                } else if (WEBP.equalsIgnoreCase(formatValue)) {
                                    format = Bitmap.CompressFormat.WEBP;
                                    formatExtension = ".webp";
                                } else {
                                    format = Bitmap.CompressFormat.JPEG;
                                    formatExtension = ".jpg";
                                }
                            }

                            //读取图片
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = false;
                            options.inSampleSize = sampleSize;
                            Bitmap bmp = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);
                            // The output sits in the source's directory and is named by a
                            // timestamp with one-second resolution. Two compressions in the same
                            // second produce the same name, which is why an existing file is
                            // deleted and recreated first.
                            File outFile = new File(photoFile.getParentFile(), getTempFileName() + formatExtension);
                            if (outFile.exists()) {
                                outFile.delete();
                            }
                            outFile.createNewFile();
                            MediaFileUtils.saveBitmap(bmp, outFile.getAbsolutePath(), quality, format);
                            if (null != outFile) {
                                bmp.recycle();
                            }
                            HashMap<String, Object> resultParams = new HashMap<>();
                            // The reply names the output through the same locator that resolved
                            // the source, so the script gets back a page URI, not an absolute
                            // path.
                            resultParams.put(DIT_URI, appFileLocator.getUri(outFile));
                            successCallback(callback, resultParams, false);

                        } catch (IOException e) {
                            errorCallback(callback, 300, "", false);
                        }catch (Exception e) {
                            if (e instanceof SecurityException) {
                                if (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("Permission")) {
                                    errorPermissionsRefuseCallback(callback,false);
                                }
                            }
                        }
                    } else {
                        errorCallback(callback, 301, "", false);
                    }
                } else {
                    errorCallback(callback, 301, "", false);
                }
            } else {
                errorCallback(callback, 202, "uri not define", false);
            }
        } else {
            errorCallback(callback, 202, "uri not define", false);
        }
    }

    /**
     * Requires a non-empty String under "uri". It echoes that uri back with the image's width and
     * height and the file length.
     */
    private void handleGetImageInfo(HashMap<String, Object> config, JSCallback callback) {
        if (null != config && config.containsKey(URI) && config.get(URI) instanceof String && !TextUtils.isEmpty((String) config.get(URI))) {
            String uri = (String) config.get(URI);
            AppFileLocator appFileLocator = PageManager.getInstance().getPageResources(mWXSDKInstance.getInstanceId());
            if (null != appFileLocator) {
                File photoFile = appFileLocator.resolveFile(uri);
                if (null != photoFile && photoFile.exists() && photoFile.isFile()) {
                    try {
                        //读取图片尺寸
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inJustDecodeBounds fills outWidth and outHeight from the header without
                        // allocating pixels. A file that cannot be decoded leaves them at -1
                        // instead of throwing, so the reply then carries -1 dimensions.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);

                        HashMap<String, Object> resultParams = new HashMap<>();
                        resultParams.put(URI, uri);
                        resultParams.put(WIDTH, options.outWidth);
                        resultParams.put(HEIGHT, options.outHeight);
                        // The size is the file length in bytes on disk, not the decoded pixel
                        // count.
                        resultParams.put(SIZE, photoFile.length());
                        successCallback(callback, resultParams, false);

                    } catch (Exception e) {
                        if (e instanceof SecurityException && !TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("Permission")) {
                            errorPermissionsRefuseCallback(callback,false);
                        }else{
                            errorCallback(callback, 300, "", false);
                        }
                    }
                } else {
                    errorCallback(callback, 301, "", false);
                }
            } else {
                errorCallback(callback, 301, "", false);
            }
        } else {
            errorCallback(callback, 202, "uri not define", false);
        }
    }


    /**
     * Stores the callback for onActivityResult, then starts the crop activity only when srcUri is
     * a String that resolves, through an available locator, to an existing regular file.
     */
    private void handleEditImage(HashMap<String, Object> config, JSCallback callback) {
        mEditPhotoJsCallback = callback;
        if (null != config) {
            if (config.containsKey(SRC_URI) && config.get(SRC_URI) instanceof String) {
                String photoUri = (String) config.get(SRC_URI);
                AppFileLocator appFileLocator = PageManager.getInstance().getPageResources(mWXSDKInstance.getInstanceId());
                if (null != appFileLocator) {
                    File photoFile = appFileLocator.resolveFile(photoUri);
                    if (null != photoFile && photoFile.exists() && photoFile.isFile()) {
                        try {
                            //系统裁剪界面的输出文件
                            File cropFile = new File(photoFile.getParentFile(), getTempFileName() + ".jpg");
                            mEditPhotoCropUri = Uri.fromFile(cropFile);

                            // The crop action is implicit; createChooser lets the user pick which
                            // installed app handles it.
                            Intent result = new Intent("com.android.camera.action.CROP");
                            // From API 24, file Uris placed in an intent raise
                            // FileUriExposedException, so both source and output become
                            // FileProvider content Uris. The output Uri also goes into ClipData
                            // because grant flags cover the data and ClipData Uris, which gives
                            // the crop app write access to the output.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Context context = mWXSDKInstance.getUIContext();
                                Uri outputUri = getUriFromFile(context, cropFile);
                                result.setDataAndType(getUriFromFile(context, photoFile), "image/*");
                                result.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
                                result.setClipData(ClipData.newRawUri("", outputUri));
                                result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                result.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            } else {
                                // Before API 24 plain file Uris are allowed, and the same file Uri
                                // stored in mEditPhotoCropUri serves as the output.
                                result.setDataAndType(Uri.fromFile(photoFile), "image/*");
                                result.putExtra(MediaStore.EXTRA_OUTPUT, mEditPhotoCropUri);
                            }
                            result.putExtra("crop", "true");
                            result.putExtra("scale", false);
                            // With return-data false the crop app is asked to write to
                            // EXTRA_OUTPUT rather than put a bitmap in the result intent. That is
                            // why onActivityResult reads mEditPhotoCropUri and ignores the
                            // returned data.
                            result.putExtra("return-data", false);
                            result.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                            result.putExtra("noFaceDetection", true);
                            ((Activity) mWXSDKInstance.getUIContext()).startActivityForResult(Intent.createChooser(result, null), EDIT_PHOTO_REQUEST_CODE);

                        } catch (Exception e) {
                            // Only a SecurityException mentioning "Permission" counts as refusal.
                            // Every other failure, including a failed launch, gives error 300.
                            if (e instanceof SecurityException && !TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("Permission")) {
                                errorPermissionsRefuseCallback(callback,false);
                            }else{
                                errorCallback(callback, 300, "", false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads "uri" (not srcUri) and a cropData object. It decodes the source and applies a clip,
     * then a scale, then a rotation, recycling each stage's input only when that stage produced a
     * new bitmap. The result is saved beside the source with the source's suffix. Missing input
     * gives 202, a missing locator or file gives 301, and failures give 300.
     */
    private void handleCropImage(HashMap<String, Object> config, JSCallback callback) {
        if (null != config) {
            String photoUri = null;
            if (config.containsKey(URI) && config.get(URI) instanceof String) {
                photoUri = (String) config.get(URI);
            }
            JSONObject cropData = null;
            // cropData must arrive as a fastjson JSONObject. Any other map type fails the
            // instanceof test, and the call then reports 202.
            if (config.containsKey(CROP_DATA) && config.get(CROP_DATA) instanceof JSONObject) {
                cropData = (JSONObject) config.get(CROP_DATA);
            }
            if (!TextUtils.isEmpty(photoUri) && null != cropData) {
                AppFileLocator appFileLocator = PageManager.getInstance().getPageResources(mWXSDKInstance.getInstanceId());
                if (null != appFileLocator) {
                    File photoFile = appFileLocator.resolveFile(photoUri);
                    if (null != photoFile && photoFile.exists() && photoFile.isFile()) {
                        try {
                            //读取图片
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = false;
                            Bitmap sourceBitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);
                            Bitmap resultBitmap = null;
                            //裁剪
                            Bitmap clipBitmap = null;
                            // getInteger returns a boxed value, so a missing x, y, width, height
                            // or rotate key unboxes to a NullPointerException that the generic
                            // catch reports as error 300.
                            int x = cropData.getInteger(X);
                            int y = cropData.getInteger(Y);
                            int clipWidth = cropData.getInteger(WIDTH);
                            int clipHeight = cropData.getInteger(HEIGHT);
                            // The region is used only if it fits. For a 1000×800 source with x
                            // 100, width 900 gives 1000 ≤ 1000 and is clipped, but width 901 skips
                            // the clip. Negative x or y passes this test but makes createBitmap
                            // throw, which gives error 300.
                            if ((x + clipWidth) <= sourceBitmap.getWidth() && (y + clipHeight) <= sourceBitmap.getHeight()) {
                                clipBitmap = Bitmap.createBitmap(sourceBitmap, x, y, clipWidth, clipHeight);
                            }
                            if (null != clipBitmap) {
                                // createBitmap may return the source itself when the region covers
                                // the whole bitmap, so the source is recycled only when a distinct
                                // copy was made.
                                if (clipBitmap != sourceBitmap) {
                                    //已裁剪，回收原图
                                    sourceBitmap.recycle();
                                }
                            } else {
                                // When the region does not fit, the whole decoded source carries
                                // on to the scale step uncropped.
                                clipBitmap = sourceBitmap;
                            }

                            //缩放
                            Bitmap scaleBitmap = null;
                            // Scaling is applied only when a "scale" object is present. For
                            // example, 0.5 on both axes turns an 800×600 clip into 400×300, with
                            // filtering enabled by the final true argument.
                            if (cropData.containsKey(SCALE)) {
                                JSONObject scaleObject = cropData.getJSONObject(SCALE);
                                // Scale factors are read as floats, so fractional scaling is
                                // possible; 1 on both axes skips the step.
                                float scaleX = scaleObject.getFloatValue(X);
                                float scaleY = scaleObject.getFloatValue(Y);
                                if (1f != scaleX || 1f != scaleY) {
                                    Matrix matrix = new Matrix();
                                    matrix.postScale(scaleX, scaleY);
                                    scaleBitmap = Bitmap.createBitmap(clipBitmap, 0, 0, clipBitmap.getWidth(), clipBitmap.getHeight(), matrix, true);
                                }
                            }

                            if (null != scaleBitmap) {
                                // Same recycling rule as the clip step: the clip is freed only
                                // when scaling made a separate bitmap.
                                if (scaleBitmap != clipBitmap) {
                                    //已缩放，回收原图
                                    clipBitmap.recycle();
                                }
                                resultBitmap = scaleBitmap;
                            } else {
                                resultBitmap = clipBitmap;
                            }


                            //旋转
                            Bitmap rotateBitmap = null;
                            int rotate = cropData.getInteger(ROTATE);
                            // Rotation is in degrees through Matrix.postRotate. A value of 90
                            // turns a 400×300 bitmap into 300×400, because createBitmap sizes the
                            // output to the rotated bounds.
                            if (0 != rotate) {
                                Matrix rotateMatrix = new Matrix();
                                rotateMatrix.postRotate(rotate);
                                rotateBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), rotateMatrix, true);
                            }
                            if (null != rotateBitmap) {
                                if (rotateBitmap != resultBitmap) {
                                    //已旋转，回收原图
                                    resultBitmap.recycle();
                                }
                                resultBitmap = rotateBitmap;
                            }

                            //保存图片
                            File outFile = new File(photoFile.getParentFile(), getTempFileName() + FileUtils.getFileSuffix(photoFile));
                            // The output keeps the source's suffix and is named by the current
                            // second. An existing file with that name is replaced rather than
                            // appended to.
                            if (outFile.exists()) {
                                outFile.delete();
                            }
                            outFile.createNewFile();
                            // Quality 100 with a null format leaves the choice of encoding to
                            // MediaFileUtils.saveBitmap.
                            MediaFileUtils.saveBitmap(resultBitmap, outFile.getAbsolutePath(), 100, null);
                            if (null != resultBitmap) {
                                resultBitmap.recycle();
                            }
                            // Unlike compressImage, the reply here is the bare page URI string,
                            // not a map.
                            successCallback(callback, appFileLocator.getUri(outFile), false);

                        } catch (IOException e) {
                            errorCallback(callback, 300, "", false);
                        }catch (Exception e) {
                            if (e instanceof SecurityException && !TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("Permission")) {
                                errorPermissionsRefuseCallback(callback,false);
                            } else {
                                // String.valueOf turns a null exception message into the text
                                // "null" rather than failing while building the error.
                                errorCallback(callback, 300, String.valueOf(e.getMessage()), false);
                            }
                        }
                    } else {
                        errorCallback(callback, 301, "", false);
                    }
                } else {
                    errorCallback(callback, 301, "", false);
                }
            } else {
                errorCallback(callback, 202, "uri not define", false);
            }
        } else {
            errorCallback(callback, 202, "uri not define", false);
        }
    }

    /**
     * File.createTempFile adds a unique part between the prefix and suffix and needs a prefix of
     * at least three characters, which "photo" and "video" meet. The method returns null when no
     * locator is registered for this instance.
     */
    private File createTempFile(String prefix, String suffix) throws IOException {
        AppFileLocator appFileLocator = PageManager.getInstance().getPageResources(mWXSDKInstance.getInstanceId());
        if (null != appFileLocator) {
            return File.createTempFile(prefix, suffix, appFileLocator.getTempDir());
        }
        return null;
    }


    /**
     * The FileProvider authority is the package name plus ".file", so a provider with that
     * authority must exist. getUriForFile throws IllegalArgumentException for a file outside that
     * provider's configured paths.
     */
    private Uri getUriFromFile(Context context, File file) throws IOException {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".file", file);
    }

    /**
     * For files this module created or resolved, the locator's getUri gives the page-facing URI.
     * The result is null without a locator.
     */
    private String getFileInternalUri(File file) {

        AppFileLocator appFileLocator = PageManager.getInstance().getPageResources(mWXSDKInstance.getInstanceId());
        if (null != appFileLocator) {
            return appFileLocator.getUri(file);
        }
        return null;

    }

    /**
     * Used for the crop output Uri, which the locator maps with getInternalUri rather than getUri.
     */
    private String getFileInternalUri(Uri uri) {
        AppFileLocator appFileLocator = PageManager.getInstance().getPageResources(mWXSDKInstance.getInstanceId());
        if (null != appFileLocator) {
            return appFileLocator.getInternalUri(uri);
        }
        return null;
    }

    /**
     * The pattern yyyyMMddHHmmss gives a 14-digit name with one-second resolution in the default
     * locale, so calls within the same second return the same string.
     */
    private String getTempFileName() {
        if (null == mSimpleDateFormat) {
            mSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        }
        return mSimpleDateFormat.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Counts directory entries whose names start with name and appends the count in parentheses.
     * With "photo" and "photo(0)" present, it returns "photo(2)". When file is not a directory or
     * name is empty, it falls back to the timestamp name.
     */
    private String getTempFileName(File file, String name) {
        if (null != file && file.isDirectory() && !TextUtils.isEmpty(name)) {
            int count = 0;
            String[] filePaths = file.list();
            for (String filePath : filePaths) {
                if (filePath.startsWith(name)) {
                    count++;
                }
            }
            return name + "(" + count + ")";
        }
        return getTempFileName();
    }

    //保存JSCallback及等待权限授予后执行的任务
    private Runnable mTakePhotoRunnable = null;
    private JSCallback mTakePhotoJsCallback = null;
    /**
     * Set by handleTakePhoto and checked in onActivityResult, where it must exist, be a regular
     * file and be non-empty before its URI is reported.
     */
    private File mTakePhotoFile = null;
    private Runnable mTakeVideoRunnable = null;
    private JSCallback mTakeVideoJsCallback = null;
    private File mTakeVideoFile = null;
    private JSCallback mPickPhotoJsCallback = null;
    private JSCallback mPickVideoJsCallback = null;
    private Runnable mCompressPhotoRunnable = null;
    private JSCallback mCompressPhotoJsCallback = null;
    private Runnable mGetPhotoInfoRunnable = null;
    private JSCallback mGetPhotoInfoJsCallback = null;
    private Runnable mEditPhotoRunnable = null;
    private JSCallback mEditPhotoJsCallback = null;
    /**
     * File Uri of the crop screen's output, set by handleEditImage and cleared in onActivityResult
     * once it has been converted.
     */
    private Uri mEditPhotoCropUri = null;
    private Runnable mCropPhotoRunnable = null;
    private JSCallback mCropPPhotoJsCallback = null;

    /**
     * Drops every pending task, callback and output reference when the activity is destroyed, so
     * none of them outlives it.
     */
    @Override
    public void onActivityDestroy() {
        mTakePhotoRunnable = null;
        mTakePhotoJsCallback = null;
        mTakePhotoFile = null;
        mTakeVideoRunnable = null;
        mTakeVideoJsCallback = null;
        mTakeVideoFile = null;
        mPickPhotoJsCallback = null;
        mPickVideoJsCallback = null;
        mCompressPhotoRunnable = null;
        mCompressPhotoJsCallback = null;
        mGetPhotoInfoRunnable = null;
        mGetPhotoInfoJsCallback = null;
        mEditPhotoRunnable = null;
        mEditPhotoJsCallback = null;
        mEditPhotoCropUri = null;
        mCropPhotoRunnable = null;
        mCropPPhotoJsCallback = null;
    }
}
