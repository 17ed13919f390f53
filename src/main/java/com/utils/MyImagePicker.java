/*
 * Shows a full-screen dialog offering Gallery and Camera, then starts the matching picker activity
 * for a result on the activity passed in. Results reach that activity's onActivityResult with
 * request code GALLERY or CAMERA. For the camera, the photo goes to a file created beforehand; its
 * path is kept in the static sPath and read back with saveImage(). saveImage(Bitmap) separately
 * stores a bitmap as a JPEG under URLString.RootImagePathHide. Static fields carry the activity
 * and path between the dialog and later calls, so the most recent picker opened wins.
 */
package com.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyImagePicker extends Dialog {

    public Context c;
    /**
     * Drawable resource ids for the two tiles; a negative id leaves a tile without an image.
     */
    int imgCamera = 0;
    int imgGallery = 0;
    /**
     * Absolute path of the last camera output file. It keeps its old value if a camera launch does
     * not happen.
     */
    public static String sPath = "";
    /**
     * Request codes passed to startActivityForResult, which the host activity compares in
     * onActivityResult.
     */
    public static int CAMERA = 963;
    public static int GALLERY = 369;
    /**
     * Static, so each new picker replaces it and it outlives the dialog.
     */
    public static Activity activity;


    /**
     * The views are built from the application context, while results are routed to the activity
     * a.
     */
    public MyImagePicker(Activity a, int imgCamera, int imgGallery) {
        super(a);
        this.activity = a;
        this.c = a.getApplicationContext();
        this.imgCamera = imgCamera;
        this.imgGallery = imgGallery;
    }

    /**
     * Entry point. The transparent window background lets the translucent backdrop from onCreate
     * show, and touches outside the dialog or Back cancel it.
     */
    public static void Pick(Activity a, int imgCamera, int imgGallery) {
        MyImagePicker cd = new MyImagePicker(a,imgCamera,imgGallery);
        cd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cd.setCanceledOnTouchOutside(true);
        cd.setCancelable(true);
        cd.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout MainBox = new LinearLayout(c);
        MainBox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        MainBox.setOrientation(LinearLayout.VERTICAL);
        MainBox.setGravity(Gravity.CENTER);
        // The backdrop is black at alpha 0x99, about 60% opaque, and tapping it dismisses the
        // dialog.
        MainBox.setBackgroundColor(Color.parseColor("#99000000"));
        MainBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        LinearLayout ChoiceBox = new LinearLayout(c);
        // On a screen with density 2.0 this box is 600 by 400 pixels.
        ChoiceBox.setLayoutParams(new LinearLayout.LayoutParams(getDPToPX(c, 300), getDPToPX(c, 200)));
        ChoiceBox.setBackground(curv());
        ChoiceBox.setOrientation(LinearLayout.HORIZONTAL);
        ChoiceBox.setGravity(Gravity.CENTER);
        // Swallows clicks so the dialog box itself does not dismiss
        ChoiceBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        LinearLayout GalleryBox = addType(imgGallery, "Gallery");
        GalleryBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_PICK over external image media; the chosen item's Uri comes back in the
                // result intent.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                activity.startActivityForResult(intent, GALLERY);
                dismiss();
            }
        });

        ChoiceBox.addView(GalleryBox);

        LinearLayout SpaceBox = new LinearLayout(c);
        SpaceBox.setLayoutParams(new LinearLayout.LayoutParams(getDPToPX(c, 30), getDPToPX(c, 30)));
        ChoiceBox.addView(SpaceBox);

        LinearLayout CameraBox = addType(imgCamera, "Camera");
        CameraBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchTakePictureIntent();
                dismiss();
            }
        });
        ChoiceBox.addView(CameraBox);


        MainBox.addView(ChoiceBox);
        setContentView(MainBox);
        // Set after the content so the backdrop covers the whole screen rather than the default
        // dialog width.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Launches the camera only if some activity handles ACTION_IMAGE_CAPTURE and the output file
     * was created. Otherwise nothing starts and no result arrives.
     */
    private void dispatchTakePictureIntent() {
        try {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                Log.d("Error image file", "CAM");
            }
            if (photoFile != null) {
                // The path is recorded before launch because the camera writes to this file and
                // the result intent need not carry it.
                sPath = photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(photoFile));
                activity.startActivityForResult(takePictureIntent, CAMERA);
            }
        }
    }

    /**
     * Creates a new empty file named like JPEG_<yyyyMMdd_HHmmss>_<random>.jpg in the shared
     * Pictures directory. createTempFile adds the random part, so repeated calls in the same
     * second get distinct names.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        return image;
    }


    /**
     * Builds one 120 by 150 dp tile with an 80 dp image above a black 20 sp caption.
     */
    public LinearLayout addType(int img, String txt) {

        LinearLayout BLK = new LinearLayout(c);
        BLK.setLayoutParams(new LinearLayout.LayoutParams(getDPToPX(c, 120), getDPToPX(c, 150)));
        BLK.setOrientation(LinearLayout.VERTICAL);
        BLK.setGravity(Gravity.CENTER);

        ImageView IMG = new ImageView(c);
        IMG.setFocusableInTouchMode(false);
        IMG.setLayoutParams(new LinearLayout.LayoutParams(getDPToPX(c, 80), getDPToPX(c, 80)));
        if (img >= 0)
            IMG.setImageResource(img);
        IMG.setAdjustViewBounds(true);
        BLK.addView(IMG);


        TextView TXT = new TextView(c);
        TXT.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TXT.setFocusableInTouchMode(false);
        TXT.setText(txt);
        TXT.setTextSize(20f);
        TXT.setTextColor(Color.BLACK);
        BLK.addView(TXT);

        return BLK;
    }

    /**
     * White fill with a corner radius of 10, in pixels, and a stroke of zero width.
     */
    public GradientDrawable curv() {
        GradientDrawable circle = new GradientDrawable();
        circle.setColor(Color.WHITE);
        circle.setCornerRadius(10);
        circle.setStroke(0, Color.WHITE);
        return circle;
    }

    /**
     * Converts dp to pixels using the display density, truncating. For example, 30 dp at density
     * 1.5 gives 45 px, and 25 dp at 1.5 gives 37 (37.5 truncated).
     */
    public static int getDPToPX(Context c, int DP) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DP, c.getResources().getDisplayMetrics());
    }

    /**
     * Only returns the camera output path recorded by the last launch; it writes nothing.
     */
    public static String saveImage() {
        return sPath;
    }

    /**
     * Encodes the bitmap as JPEG at quality 100 and writes it to a file in RootImagePathHide named
     * by the current epoch milliseconds, creating the directory if needed. Returns the absolute
     * path, or an empty string on IOException.
     */
    public static String saveImage(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        File imageDirectory = new File(URLString.RootImagePathHide);
        if (!imageDirectory.exists()) {
            imageDirectory.mkdirs();
        }
        try {
            File f = new File(imageDirectory, ""+(new Date()).getTime() + ".jpg");

            // A file with the same millisecond name is removed first, so two saves in one
            // millisecond leave only the second.
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
            fo.close();
            return f.getAbsolutePath();

        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return "";
    }

}
