/*
 * Lets the signed-in Parse user edit their avatar, nickname, summary and gender, and log out.
 * onLazyInitView fills the form from the current user; tapping the avatar starts a gallery pick
 * with crop through TakePhoto, whose result arrives in takeSuccess and is kept in avatarPath.
 * Saving either saves the user directly or, when a new avatar was picked, first fetches an upload
 * key and token from the getUploadToken cloud function, uploads the file with Qiniu to get its
 * public URL, and then saves the user with it. Save and logout both end with a toast and, on
 * success, close the screen and post UpdateMyInfoEvent.
 */
package com.mh.cookbook.mine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.mh.cookbook.R;
import com.mh.cookbook.event.UpdateMyInfoEvent;
import com.parse.ParseCloud;
import com.parse.ParseUser;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import de.hdodenhof.circleimageview.CircleImageView;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.HashMap;

import me.yokeyword.fragmentation_swipeback.SwipeBackFragment;

import org.devio.takephoto.app.TakePhoto;
import org.devio.takephoto.app.TakePhotoImpl;
import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.InvokeParam;
import org.devio.takephoto.model.TContextWrap;
import org.devio.takephoto.model.TResult;
import org.devio.takephoto.permission.InvokeListener;
import org.devio.takephoto.permission.PermissionManager;
import org.devio.takephoto.permission.TakePhotoInvocationHandler;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MyInfoFragment extends SwipeBackFragment implements TakePhoto.TakeResultListener, InvokeListener {

    CircleImageView avatarImageView;
    EditText nicknameEditText;
    EditText summaryEditText;
    RadioButton maleButton;
    RadioButton femaleButton;

    /**
     * Local path of the cropped image picked in this session; null until takeSuccess sets it, and
     * a non-null value makes saving upload it first.
     */
    String avatarPath;

    View.OnClickListener onAvatarClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The crop output always goes to the same file under external storage, so each pick
            // overwrites the previous one.
            File file = new File(Environment.getExternalStorageDirectory(), "/temp/avatar.jpg");
            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();
            Uri imageUri = Uri.fromFile(file);
            CropOptions.Builder builder = new CropOptions.Builder();
            // Requests a 128 by 128 crop of the picked image.
            builder.setOutputX(128).setOutputY(128).setWithOwnCrop(false);

            // The call goes through the proxy built in getTakePhoto, which can consult invoke for
            // permissions before the gallery opens.
            getTakePhoto().onPickFromGalleryWithCrop(imageUri, builder.create());
        }
    };

    View.OnClickListener onSaveClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Task<Void> saveTask;
            if (avatarPath != null) {
                // upload the new avatar first, then save the user with its public URL
                saveTask = ParseCloud.callFunctionInBackground("getUploadToken", new HashMap<String, String>())
                        .continueWithTask(new Continuation<Object, Task<String>>() {
                            @Override
                            public Task<String> then(Task<Object> task) throws Exception {
                                // A failed token call is passed along as an error, so the final
                                // continuation shows the failure toast.
                                if (task.isFaulted()) {
                                    return Task.forError(task.getError());
                                }

                                try {
                                    // Any exception here, such as a result that is not a map,
                                    // becomes an error task instead of escaping the continuation.
                                    HashMap<String, String> result = (HashMap<String, String>) task.getResult();
                                    String key = result.get("key");
                                    String uploadToken = result.get("uploadToken");
                                    return upload(key, uploadToken);
                                } catch (Exception e) {
                                    return Task.forError(e);
                                }
                            }
                        }, Task.UI_THREAD_EXECUTOR).continueWithTask(new Continuation<String, Task<Void>>() {
                            @Override
                            public Task<Void> then(Task<String> task) throws Exception {
                                if (task.isFaulted()) {
                                    return Task.forError(task.getError());
                                }

                                // Runs on the UI thread executor because saveUser reads the
                                // EditText and RadioButton views.
                                return saveUser(task.getResult());
                            }
                        }, Task.UI_THREAD_EXECUTOR);
            } else {
                // No new avatar: only the text fields and gender are saved and the stored avatar
                // URL is left as is.
                saveTask = saveUser(null);
            }

            // Handles the outcome of both branches; an empty nickname rejected by saveUser also
            // ends here as a failure.
            saveTask.continueWith(new Continuation<Void, Object>() {
                @Override
                public Object then(Task<Void> task) throws Exception {
                    if (task.isFaulted()) {
                        Toasty.normal(_mActivity, getString(R.string.SAVE_FAILURE)).show();
                    } else {
                        Toasty.normal(_mActivity, getString(R.string.SAVE_SUCCESS)).show();
                        pop();
                        // After closing, UpdateMyInfoEvent tells subscribers on the default
                        // EventBus that the profile changed.
                        EventBus.getDefault().post(new UpdateMyInfoEvent());
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    };

    View.OnClickListener onLogoutClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Logout reports its outcome the same way saving does, including posting
            // UpdateMyInfoEvent on success.
            ParseUser.logOutInBackground().continueWith(new Continuation<Void, Object>() {
                @Override
                public Object then(Task<Void> task) throws Exception {
                    if (task.isFaulted()) {
                        Toasty.normal(_mActivity, getString(R.string.LOGOUT_FAILURE)).show();
                    } else {
                        Toasty.normal(_mActivity, getString(R.string.LOGOUT_SUCCESS)).show();
                        pop();
                        EventBus.getDefault().post(new UpdateMyInfoEvent());
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_info, container, false);

        ImageButton backButton = view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                pop();
            }
        });

        avatarImageView = view.findViewById(R.id.avatar_image_view);
        avatarImageView.setOnClickListener(onAvatarClicked);

        nicknameEditText = view.findViewById(R.id.nickname_edit_text);
        summaryEditText = view.findViewById(R.id.summary_edit_text);
        maleButton = view.findViewById(R.id.male_radio_button);
        femaleButton = view.findViewById(R.id.female_radio_button);

        Button saveButton = view.findViewById(R.id.save_button);
        saveButton.setOnClickListener(onSaveClicked);

        Button logoutButton = view.findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(onLogoutClicked);

        return attachToSwipeBack(view);
    }

    @Override
    public void onLazyInitView(Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);

        ParseUser user = ParseUser.getCurrentUser();
        Glide.with(avatarImageView).load(user.getString("avatar")).into(avatarImageView);
        nicknameEditText.setText(user.getString("nickname"));
        summaryEditText.setText(user.getString("summary"));

        // Gender 1 checks the male button; any other value, including 0 when the field is unset,
        // checks the female button.
        int gender = user.getInt("gender");
        if (gender == 1) {
            maleButton.setChecked(true);
        } else {
            femaleButton.setChecked(true);
        }
    }

    TakePhoto takePhoto;
    InvokeParam invokeParam;

    /**
     * Creates the TakePhoto instance once and reuses it; it is a proxy around TakePhotoImpl bound
     * to this fragment as its InvokeListener, so both result callbacks and permission checks come
     * back here.
     */
    public TakePhoto getTakePhoto(){
        if (takePhoto == null) {
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // TakePhoto restores its own state from the same bundle that onSaveInstanceState below
        // writes it into.
        getTakePhoto().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the gallery and crop results to TakePhoto, which then calls takeSuccess,
        // takeFail or takeCancel.
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Maps the raw grant result to a permission type and, using the invokeParam kept by
        // invoke, lets TakePhoto continue the pending call.
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handlePermissionsResult(_mActivity, type, invokeParam, this);
    }

    /**
     * Copies the form into the current user and starts a background save; gender is stored as 1
     * for male and 0 otherwise, and avatar is written only when non-null.
     */
    Task<Void> saveUser(String avatar) {
        ParseUser user = ParseUser.getCurrentUser();
        String n = nicknameEditText.getText().toString().trim();
        if (n.length() == 0) {
            // The empty nickname is rejected before any field is changed; this plain Exception
            // carries no message.
            return Task.forError(new Exception());
        }
        user.put("nickname", n);
        user.put("summary", summaryEditText.getText().toString().trim());
        if (maleButton.isChecked()) {
            user.put("gender", 1);
        } else {
            user.put("gender", 0);
        }
        if (avatar != null) {
            user.put("avatar", avatar);
        }
        return user.saveInBackground();
    }

    /**
     * Uploads the file at avatarPath under the given key and token, using a TaskCompletionSource
     * to turn the upload callback into a Bolts task that completes with the publicUrl from the
     * response.
     */
    Task<String> upload(String key, String token) {
        TaskCompletionSource tcs = new TaskCompletionSource();

        // The upload host comes from a string resource and is set as the only host of a fixed
        // zone.
        UploadManager uploadManager = new UploadManager(new Configuration.Builder().zone(new FixedZone(new String[]{getString(R.string.qiniu_upload_host)})).build());
        uploadManager.put(avatarPath, key, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                try {
                    // A null response or one without publicUrl throws here and becomes a task
                    // error, which fails the whole save.
                    String url = response.getString("publicUrl");
                    tcs.setResult(url);
                } catch (Exception e) {
                    tcs.setError(e);
                }
            }
        }, null);

        return tcs.getTask();
    }

    @Override
    public void takeSuccess(TResult result) {
        // Only the path is kept here; the upload happens later when save is tapped.
        avatarPath = result.getImage().getOriginalPath();
        // Caching is skipped because every pick reuses the same file path, so a cached image would
        // show the previous avatar.
        Glide.with(avatarImageView).load(avatarPath)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                .into(avatarImageView);
    }

    /**
     * Failure and cancel leave avatarPath as it was, so save keeps any earlier pick.
     */
    @Override
    public void takeFail(TResult result, String msg) {
    }

    @Override
    public void takeCancel() {
    }

    /**
     * Called by the TakePhoto proxy before a guarded call; WAIT means a permission request is in
     * flight, so the call is stored for onRequestPermissionsResult to resume.
     */
    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if(PermissionManager.TPermissionType.WAIT.equals(type)){
            this.invokeParam = invokeParam;
        }
        return type;
    }
}
