/*
 * Loads an image reference into an ImageView with Picasso, either plain or through a
 * RoundedTransformation built with 100 or 10 as its first argument. The String methods strip the
 * server host, fall back to the placeholder resource for empty or non-image references, prefer a
 * copy under URLString.RootImagePathHide when one exists, and otherwise load from the server. The
 * File overloads do the final load for local copies.
 */
package com.utils;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

public class SetImage {
    /**
     * ImgURl must not be null. A reference like <host>/img/a b.jpg is cut to /img/a b.jpg. If
     * RootImagePathHide + /img/a b.jpg exists it is loaded from disk; otherwise
     * <host>/img/a%20b.jpg is fetched. The extension test is a substring check, so .jpg anywhere
     * in the string passes, and the literal text "null" counts as no image.
     */
    public static void setRoundImage(Context context,String ImgURl,ImageView imageView,int imgPlaceholder) {
        ImgURl=ImgURl.replaceAll("http://server.example","");
        if (ImgURl.equals("") || ImgURl.equals("null") || (!ImgURl.toLowerCase().contains(".jpg") && !ImgURl.toLowerCase().contains(".jpeg") && !ImgURl.toLowerCase().contains(".png"))) {
            Picasso.get().load(imgPlaceholder).transform(new RoundedTransformation(100, 0)).centerCrop().fit().into(imageView);
        } else {
            File localFile = new File(URLString.RootImagePathHide+ ImgURl);
            if(localFile.exists()) {
                setRoundImage(context,localFile,imageView);
            }
            else {
                // Only spaces are escaped; other characters go into the URL as given.
                ImgURl = ("http://server.example" + ImgURl).replaceAll(" ", "%20");
                Picasso.get().load(ImgURl).transform(new RoundedTransformation(100, 0)).centerCrop().fit().into(imageView);
            }
        }
    }

    /**
     * Same flow as setRoundImage, with 10 instead of 100 as the transform's first argument.
     */
    public static void setCurvImage(Context context,String ImgURl,ImageView imageView,int imgPlaceholder) {
        ImgURl=ImgURl.replaceAll("http://server.example","");
        if (ImgURl.equals("") || ImgURl.equals("null") || (!ImgURl.toLowerCase().contains(".jpg") && !ImgURl.toLowerCase().contains(".jpeg") && !ImgURl.toLowerCase().contains(".png"))) {
            Picasso.get().load(imgPlaceholder).transform(new RoundedTransformation(10, 0)).centerCrop().fit().into(imageView);
        } else {
            File localFile = new File(URLString.RootImagePathHide+ ImgURl);
            if(localFile.exists()) {
                setCurvImage(context,localFile,imageView);
            }
            else{
                ImgURl = ("http://server.example" + ImgURl).replaceAll(" ", "%20");
                Picasso.get().load(ImgURl).transform(new RoundedTransformation(10, 0)).centerCrop().fit().into(imageView);
            }
        }
    }

    /**
     * Same flow without any transform, crop or fit, so the image keeps Picasso's default sizing.
     */
    public static void setImage(Context context,String ImgURl,ImageView imageView,int imgPlaceholder) {
        ImgURl=ImgURl.replaceAll("http://server.example","");
        if (ImgURl.equals("") || ImgURl.equals("null") || (!ImgURl.toLowerCase().contains(".jpg") && !ImgURl.toLowerCase().contains(".jpeg") && !ImgURl.toLowerCase().contains(".png"))) {
            Picasso.get().load(imgPlaceholder).into(imageView);
        } else {
            File localFile = new File(URLString.RootImagePathHide+ ImgURl);
            if(localFile.exists()) {
                setImage(context,localFile,imageView);
            }
            else{
                ImgURl = ("http://server.example" + ImgURl).replaceAll(" ", "%20");
                Picasso.get().load(ImgURl).into(imageView);
            }
        }
    }


    /**
     * fit resizes to the view's measured size and centerCrop fills it, so the same call works for
     * any view size.
     */
    public static void setRoundImage(Context context,File imgFile,ImageView imageView) {
        Picasso.get().load(imgFile).transform(new RoundedTransformation(100, 0)).centerCrop().fit().into(imageView);
    }

    public static void setCurvImage(Context context,File imgFile,ImageView imageView) {
        Picasso.get().load(imgFile).transform(new RoundedTransformation(10, 0)).centerCrop().fit().into(imageView);
    }

    public static void setImage(Context context,File imgFile,ImageView imageView) {
        Picasso.get().load(imgFile).into(imageView);
    }
}
