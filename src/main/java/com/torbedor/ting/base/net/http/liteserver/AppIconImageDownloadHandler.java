/*
 * Answers server requests whose path starts with /icon_image/ by looking up the named installed
 * package, turning its icon into a bitmap and writing a raw HTTP response whose body is that
 * bitmap compressed in memory.
 */
package com.torbedor.ting.base.net.http.liteserver;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.BitmapUtil;
import com.torbedor.ting.base.log.LogRoot;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public class AppIconImageDownloadHandler implements IResourceUriHandler {
    private static String iconImagePrefix = "/icon_image/";

    @Override
    public boolean isAccept(String uri) {
        return uri.startsWith(iconImagePrefix);
    }

    @Override
    public void handle(String uri, OutputStream out) {
        try {

            int startIndex = iconImagePrefix.length();
            // The rest of the path after the prefix is the package name, e.g. /icon_image/a.b
            // gives a.b; an unknown package makes getApplicationInfo throw, which is only logged
            // and nothing is written.
            String packageName = uri.substring(startIndex);
            PackageManager pkg_mgr = AppModule.getContext().getPackageManager();
            ApplicationInfo app = pkg_mgr.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Drawable drawable = app.loadIcon(pkg_mgr);

            Bitmap image = BitmapUtil.drawableToBitmap(drawable);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 85, bos);

            PrintStream printer = new PrintStream(out);
            printer.print("HTTP/1.1 200 OK\r\n");
            printer.print("Accept-Ranges:bytes\r\n");
            printer.print("Connection:Keep-Alive\r\n");
            // The length is known only because the image was compressed into the buffer first, so
            // compression must stay before the headers.
            printer.print("Content-Length:" + bos.size() + "\r\n");
            printer.print("Content-Type:image/jpeg\r\n");
            printer.print("Server:RDC_Farmer\r\n");
            printer.print("\r\n");

            printer.write(bos.toByteArray());

        } catch (Exception ex) {
            LogRoot.error("tr", ex);
        }
    }
}
