package fenleno.com.photowall;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

/**
 * View that holds two bitmaps and cross-fades between them. It is never attached to a window: the
 * wallpaper engine calls anima() and then draw() on its own canvas, so the fade advances one step
 * per frame that draw() renders.
 */
public class AnalogClock extends View {

    /**
     * The list path of the folder images.
     */
    private ArrayList<String> imagesPath = new ArrayList<String>();
    private boolean downResolution;
    private String album;

    /**
     * Current image of the photowall.
     */
    private Bitmap currentImage1;
    private Bitmap currentImage2;

    /**
     * Fade state: 0 means a new image is needed, 1 means a fade is running, 2 means the fade is
     * done and anima() should report the pause.
     */
    private int stat = 0;
    /**
     * Picks which bitmap is fading in: 1 means currentImage1 fades in over currentImage2, and 2
     * means the reverse.
     */
    private int currentId = 1;
    private int alphaIn = 0;
    private int alphaOut = 255;
    private static final int color = 0xFF;

    /**
     * Control paint.
     */
    private Paint paint = new Paint();


    int width;
    int height;

    private short imageId;

    Random random = new Random();

    /**
     * Creates the view and loads the pictures of the album.
     *
     * @param album          Album to take the pictures from.
     * @param count          Maximum number of pictures.
     * @param downResolution Whether to decode with a lower color depth.
     */
    public AnalogClock(Context context, String album, int count, boolean downResolution) {

        super(context);
        paint.setAntiAlias(false);
        paint.setFilterBitmap(true);
        loadPics(context, album, count, downResolution);
    }

    /**
     * Metodos get & set
     */
    public String getAlbum() {
        return album;
    }

    public boolean getDownResolution() {
        return downResolution;
    }

    public void setDownResolution(boolean downResolution) {
        this.downResolution = downResolution;
    }

    /* -------------------------------------------------------------------------------- */

    public void loadPics(Context context, String album, int count, boolean downResolution) {

        imagesPath.clear();
        this.album = album;
        this.downResolution = downResolution;

        final String[] columns = {MediaStore.Images.Media.DATA};
        final Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // filter by album
        String selection = "";
        String[] selectionArgs = null;

        // "All" or an empty name leaves the selection empty, so pictures from every bucket are
        // returned.
        if (album.compareTo("All") != 0 && !album.isEmpty()) {
            selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
            selectionArgs = new String[1];
            selectionArgs[0] = album;
        }


        // The sort order string carries the limit, so the provider returns at most count rows in
        // random order. If count is zero or below, the LIMIT clause gets a value that is not
        // positive.
        Cursor cur = context.getContentResolver().query(images, columns, selection, selectionArgs, "RANDOM() LIMIT " + count);

        // the list of pictures
        if (cur.moveToFirst()) {
            String path;
            int pathColumn = cur.getColumnIndex(MediaStore.Images.Media.DATA);

            do {
                path = cur.getString(pathColumn);
                imagesPath.add(path);
            } while (cur.moveToNext());
        }
        cur.close();
        System.gc();
    }

    public void config(int width, int height) {
        this.width = width;
        this.height = height;
    }

    private Bitmap setImage(Bitmap img) {

        String path;
        // With an empty list there is nothing to pick: the slot keeps what it holds.
        if (imagesPath.isEmpty()) return img;
        // Take a picture random from the list
        boolean salir = false;
        int number = 0;
        while (!salir) {
            number = random.nextInt(imagesPath.size());
            // With one picture the loop exits at once, because no other index exists. With more,
            // it repeats until the index differs from the last one shown.
            if (imagesPath.size() > 1) {
                if (imageId != number) {
                    imageId = (short) number;
                    salir = true;
                }
            } else
                salir = true;
        }

        path = imagesPath.get(number);

        if (img != null) {
            // Recycles the outgoing bitmap before decoding its replacement, so the caller must not
            // draw the old reference after this call.
            img.recycle();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;

        if (downResolution) {
            // ARGB_4444 takes 2 bytes per pixel instead of 4, which halves the decode memory but
            // loses colour depth.
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        } else {
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        System.gc();

        // Scales and crops to the size last passed to config(), so config() must run before the
        // first call. A file that cannot be decoded leaves the slot empty.
        return bitmap == null ? null : scale(bitmap, width, height);
    }

    /**
     * Advances the fade state machine. It returns true only on the call after a fade completes,
     * which lets the caller switch to a long delay.
     */
    public boolean anima(int width, int height) {
        if (stat == 0) {
            alphaIn = 0;
            alphaOut = 0xFF;

            if (currentId == 1) {
                currentId = 2;
                // On the very first call both slots are empty, so the slot faded out is filled
                // first, and the index remembered is that of the picture faded in and shown.
                if (currentImage1 == null) {
                    currentImage1 = setImage(currentImage1);
                }
                currentImage2 = setImage(currentImage2);
            } else {
                currentId = 1;
                currentImage1 = setImage(currentImage1);
            }

            stat = 1;
        } else if (stat == 2) {
            stat = 0;
            return true;
        }
        return false;
    }

    /*
     * Canvas drawing when a change occurs.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (paint != null) {
            if (currentId == 1) {
                if (alphaIn > 0 && currentImage1 != null) {
                    paint.setAlpha(alphaIn);
                    canvas.drawBitmap(currentImage1, 0, 0, paint);
                }
                if (alphaOut > 0 && currentImage2 != null) {
                    paint.setAlpha(alphaOut);
                    canvas.drawBitmap(currentImage2, 0, 0, paint);
                }
            } else {
                if (alphaIn > 0 && currentImage2 != null) {
                    paint.setAlpha(alphaIn);
                    canvas.drawBitmap(currentImage2, 0, 0, paint);
                }

                if (alphaOut > 0 && currentImage1 != null) {
                    paint.setAlpha(alphaOut);
                    canvas.drawBitmap(currentImage1, 0, 0, paint);
                }
            }


            if (stat == 1) {
                // Steps by 15 per frame, so a full fade from 0 to 255 takes 17 steps. The bound
                // keeps alphaIn from going past 255.
                if (alphaIn <= (0xFF - 0x0F)) {
                    alphaIn += 0x0F;
                    alphaOut -= 0x0F;
                } else {
                    stat = 2;
                }
            }

            // Semi-transparent black laid over the photo to darken it.
            canvas.drawColor(Color.parseColor("#55000000"));
        }

    }

    /**
     * Rescalar el Bitmap
     *
     * @param img Imagen original
     * @param dw  ancho destino
     * @param dh  alto destino
     * @return imagen escalada y recortada al tamaño destino
     */
    public Bitmap scale(Bitmap img, int dw, int dh) {
        int w = img.getWidth();
        int h = img.getHeight();

        // Integer division happens before the float conversion, so these ratios are truncated. For
        // example, 1000/720 gives 1.0.
        float nw = w / dw;
        float nh = h / dh;

        int newW;
        int newH;

        if (nw > nh) {
            newW = dw;
            newH = (h * newW / w);
        } else {
            newH = dh;
            newW = (w * newH / h);
        }

        // These two checks make both sides at least the target size, so the centered crop below
        // stays inside the scaled bitmap.
        if (newW < dw) {
            newW = dw;
            newH = (h * newW / w);
        }

        if (newH < dh) {
            newH = dh;
            newW = (w * newH / h);
        }

        img = Bitmap.createScaledBitmap(img, newW, newH, false);
        // Centers the crop. For example, if newW is 1200 and dw is 1080, the crop starts at x =
        // 60.
        img = Bitmap.createBitmap(img, (newW - dw) / 2, (newH - dh) / 2, dw, dh);

        return img;
    }

}
