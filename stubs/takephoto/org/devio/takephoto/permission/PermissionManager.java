// Stand-in for TakePhoto's PermissionManager: a gallery pick writes its crop to external storage,
// so it waits for that permission, asked from the fragment; other TakePhoto calls need none.
package org.devio.takephoto.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import org.devio.takephoto.app.TakePhoto;
import org.devio.takephoto.model.InvokeParam;
import org.devio.takephoto.model.TContextWrap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * checkPermission asks the fragment for WRITE_EXTERNAL_STORAGE and returns WAIT only for calls
 * whose method name starts with onPick; onRequestPermissionsResult turns the answer to
 * REQUEST_PERMISSIONS into GRANTED or DENIED, and handlePermissionsResult replays the held call or
 * fails the take, doing nothing for other types.
 */
public class PermissionManager {
    static final int REQUEST_PERMISSIONS = 0x4702;
    static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public enum TPermissionType {
        GRANTED, DENIED, WAIT, NOT_NEED
    }

    public static TPermissionType checkPermission(TContextWrap contextWrap, Method method) {
        if (!method.getName().startsWith("onPick")) {
            return TPermissionType.NOT_NEED;
        }
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(contextWrap.getFragment().getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                contextWrap.getFragment().requestPermissions(PERMISSIONS, REQUEST_PERMISSIONS);
                return TPermissionType.WAIT;
            }
        }
        return TPermissionType.GRANTED;
    }

    public static TPermissionType onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS) {
            return TPermissionType.NOT_NEED;
        }
        // An empty result is a request that was cancelled.
        if (grantResults.length == 0) {
            return TPermissionType.DENIED;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return TPermissionType.DENIED;
            }
        }
        return TPermissionType.GRANTED;
    }

    /** Makes the waiting call once granted; a refusal fails the take. */
    public static void handlePermissionsResult(Activity activity, TPermissionType type, InvokeParam invokeParam, TakePhoto.TakeResultListener listener) {
        if (invokeParam == null) {
            return;
        }
        if (type == TPermissionType.DENIED) {
            listener.takeFail(null, "Permission denied: " + PERMISSIONS[0]);
        } else if (type == TPermissionType.GRANTED) {
            try {
                invokeParam.getMethod().invoke(invokeParam.getTarget(), invokeParam.getArgs());
            } catch (IllegalAccessException | InvocationTargetException e) {
                listener.takeFail(null, e.toString());
            }
        }
    }
}
