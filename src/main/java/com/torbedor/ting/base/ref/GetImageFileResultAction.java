/*
 * Supplies a bitmap by decoding the image file at a fixed path on each call, ignoring its
 * argument, so it can serve as a RelaySoftReference loader.
 */
package com.torbedor.ting.base.ref;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torbedor.ting.base.ResultAction;

public class GetImageFileResultAction implements ResultAction<Bitmap> {

    private String path;

    public GetImageFileResultAction(String path) {
        this.path = path;
    }

    @Override
    public Bitmap execute(Bitmap arg) {
        return BitmapFactory.decodeFile(path);
    }

}
