// Stand-in for TakePhoto's TakePhotoImpl: starts the gallery from the fragment, then crops the
// picked image (centred, to the asked output size) into the given file as a JPEG.
package org.devio.takephoto.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.TImage;
import org.devio.takephoto.model.TResult;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TakePhotoImpl implements TakePhoto {
    static final int REQUEST_PICK_FROM_GALLERY = 0x4701;

    private final Fragment fragment;
    private final TakeResultListener listener;
    private Uri outPutUri;
    private CropOptions cropOptions;

    public TakePhotoImpl(Fragment fragment, TakeResultListener listener) {
        this.fragment = fragment;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            outPutUri = savedInstanceState.getParcelable("takephoto.outPutUri");
            cropOptions = (CropOptions) savedInstanceState.getSerializable("takephoto.cropOptions");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("takephoto.outPutUri", outPutUri);
        outState.putSerializable("takephoto.cropOptions", cropOptions);
    }

    @Override
    public void onPickFromGalleryWithCrop(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        fragment.startActivityForResult(intent, REQUEST_PICK_FROM_GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_FROM_GALLERY) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            listener.takeCancel();
            return;
        }
        TResult result = TResult.of(TImage.of(outPutUri.getPath()));
        try (InputStream in = fragment.getActivity().getContentResolver().openInputStream(data.getData())) {
            Bitmap picked = BitmapFactory.decodeStream(in);
            if (picked == null) {
                listener.takeFail(result, "The picked file is not an image");
                return;
            }
            try (OutputStream out = new FileOutputStream(outPutUri.getPath())) {
                crop(picked, cropOptions.getOutputX(), cropOptions.getOutputY()).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            listener.takeSuccess(result);
        } catch (IOException e) {
            listener.takeFail(result, e.getMessage());
        }
    }

    /** The largest centred part of the image with the output's aspect ratio, scaled to the output. */
    static Bitmap crop(Bitmap image, int outputX, int outputY) {
        // The library shows a crop screen where the user picks the area; this stub takes the
        // largest centred part itself, e.g. a 400×300 picture for a 100×100 output gives width
        // min(400, 300) = 300 and height min(300, 400) = 300, the middle 300×300, then scaled to
        // 100×100.
        int width = Math.min(image.getWidth(), image.getHeight() * outputX / outputY);
        int height = Math.min(image.getHeight(), image.getWidth() * outputY / outputX);
        Bitmap part = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);
        return Bitmap.createScaledBitmap(part, outputX, outputY, true);
    }
}
