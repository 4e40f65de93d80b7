/*
 * Lets the user rotate and flip a stored contact image and write the result back to the same file.
 * onCreate resolves the file path in app-private storage and loads it through SDImageLoader into
 * mBitmapImage, which it then shows; if loading fails, the activity finishes at once. Each
 * transform listener replaces mBitmapImage with a new bitmap and recycles the old one, so only one
 * working bitmap is kept. OK saves mBitmapImage on a background thread and then finishes. Cancel
 * finishes without saving, which leaves the result as RESULT_CANCELED.
 */
package oz.mobile.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import oz.mobile.common.BitmapUtils;
import oz.mobile.dal.SDImageLoader;

public class EditImageActivity extends Activity {
    private static final String TAG = "EditImageActivity";
    private Activity    mActivity = null;
    private ImageView   mImageViewEditableImage = null;
    private TextView    mTextViewCancel = null;
    private TextView    mTextViewOK = null;
    private ImageView   mImageViewRotateClockwise = null;
    private ImageView   mImageViewRotateCounterclockwise = null;
    private ImageView   mImageViewFlipHorizontal = null;
    private ImageView   mImageViewFlipVertical = null;

    /**
     * Absolute path used both to load the image and, on OK, to save it again, so a saved edit
     * replaces the original file.
     */
    private String      mImageFileName = null;
    private Bitmap      mBitmapImage = null;
    private SDImageLoader  mImageLoader = null;
    /**
     * Set once by OK and never cleared. It blocks a second save, and it stops the transform
     * listeners from recycling the bitmap the save thread is writing.
     */
    private boolean     mSavingFile = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setResult(RESULT_OK);

        Settings.RefreshInterfaceLanguage();
        setContentView(R.layout.edit_image);

        mTextViewCancel = (TextView)findViewById(R.id.textViewCancel);
        mTextViewOK = (TextView)findViewById(R.id.textViewOK);
        mImageViewRotateClockwise = (ImageView)findViewById(R.id.imageViewRotateClockwise);
        mImageViewRotateCounterclockwise = (ImageView)findViewById(R.id.imageViewRotateCounterclockwise);
        mImageViewFlipHorizontal = (ImageView)findViewById(R.id.imageViewFlipHorizontal);
        mImageViewFlipVertical = (ImageView)findViewById(R.id.imageViewFlipVertical);
        mImageViewEditableImage = (ImageView)findViewById(R.id.imageViewEditableImage);

        mTextViewCancel.setOnClickListener(mTextViewCancelOnClickListener);
        mTextViewOK.setOnClickListener(mTextViewOKOnClickListener);
        mImageViewRotateClockwise.setOnClickListener(mImageviewRotateClockwiseListener);
        mImageViewRotateCounterclockwise.setOnClickListener(mImageViewRotateCounterclockwiseListener);
        mImageViewFlipHorizontal.setOnClickListener(mImageViewFlipHorizontalListener);
        mImageViewFlipVertical.setOnClickListener(mImageViewFlipVerticalListener);

        // getFileStreamPath resolves the name inside the app's private files directory, not on
        // external storage.
        mImageFileName = getApplicationContext().getFileStreamPath(Constants.CONTACT_IMAGE_FILE_NAME).getAbsolutePath();
        mImageLoader = new SDImageLoader();

        // Replaces the earlier RESULT_OK, so leaving by Cancel, back or a failed load reports
        // RESULT_CANCELED; only the OK listener sets RESULT_OK again.
        setResult(RESULT_CANCELED);
        // With no image there is nothing to edit, so the activity closes straight away.
        if (!loadImageForEdit())
            EditImageActivity.this.finish();
    }

    /**
     * Returns true only when the loader yields a non-null bitmap; on failure, mBitmapImage and the
     * view are left as they were.
     */
    private boolean loadImageForEdit() {
        boolean success = false;
        Bitmap b = mImageLoader.loadImageFromSDCard(mImageFileName);
        if (null != b) {
            mBitmapImage = b;
            mImageViewEditableImage.setImageBitmap(mBitmapImage);
            success = true;
        }
        return success;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the bitmap from the view and dropping the field releases both references, so
        // the pixel memory can be reclaimed.
        mImageViewEditableImage.setImageBitmap(null);
        mBitmapImage = null;
        System.gc();    // try to encourage the system to free up memory
    }

    View.OnClickListener mTextViewCancelOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The background tint gives pressed feedback before the screen closes.
            mTextViewCancel.setBackgroundColor(EditImageActivity.this.mActivity.getResources().getColor(R.color.shiny_blue));
            EditImageActivity.this.finish();
        }
    };
    View.OnClickListener mTextViewOKOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops repeated taps from starting more than one save thread.
            if (!EditImageActivity.this.mSavingFile) {
                mTextViewOK.setBackgroundColor(EditImageActivity.this.mActivity.getResources().getColor(R.color.shiny_blue));
                EditImageActivity.this.mSavingFile = true;
                // Set before the thread starts, so the result is already in place when finish runs
                // on the worker.
                EditImageActivity.this.setResult(RESULT_OK);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the UI thread because encoding and writing a bitmap can be
                        // slow; finish is called only after saveToFile returns.
                        BitmapUtils.saveToFile(EditImageActivity.this.mBitmapImage, EditImageActivity.this.mImageFileName);
                        EditImageActivity.this.finish();
                    }
                });
                t.start();
            }
        }
    };
    View.OnClickListener mImageviewRotateClockwiseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (EditImageActivity.this.mSavingFile) return;    // the save thread reads the bitmap
            // Rotate returns a new bitmap. The clockwise button passes -90 and the
            // counterclockwise button passes 90.
            Bitmap tmp = BitmapUtils.Rotate(EditImageActivity.this.mBitmapImage, -90);
            // The old bitmap is recycled as soon as the new one exists, which frees its pixel
            // memory because only tmp is kept from here on.
            EditImageActivity.this.mBitmapImage.recycle();
            EditImageActivity.this.mBitmapImage = tmp;
            EditImageActivity.this.mImageViewEditableImage.setImageBitmap(EditImageActivity.this.mBitmapImage);
        }
    };
    View.OnClickListener mImageViewRotateCounterclockwiseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (EditImageActivity.this.mSavingFile) return;    // the save thread reads the bitmap
            Bitmap tmp = BitmapUtils.Rotate(EditImageActivity.this.mBitmapImage, 90);
            EditImageActivity.this.mBitmapImage.recycle();
            EditImageActivity.this.mBitmapImage = tmp;
            EditImageActivity.this.mImageViewEditableImage.setImageBitmap(EditImageActivity.this.mBitmapImage);
        }
    };
    View.OnClickListener mImageViewFlipHorizontalListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (EditImageActivity.this.mSavingFile) return;    // the save thread reads the bitmap
            // Uses the same replace-and-recycle steps as the rotate listeners, with a horizontal
            // mirror.
            Bitmap tmp = BitmapUtils.FlipHorizontal(EditImageActivity.this.mBitmapImage);
            EditImageActivity.this.mBitmapImage.recycle();
            EditImageActivity.this.mBitmapImage = tmp;
            EditImageActivity.this.mImageViewEditableImage.setImageBitmap(EditImageActivity.this.mBitmapImage);
        }
    };
    View.OnClickListener mImageViewFlipVerticalListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (EditImageActivity.this.mSavingFile) return;    // the save thread reads the bitmap
            // Uses the same replace-and-recycle steps, with a vertical mirror.
            Bitmap tmp = BitmapUtils.FlipVertical(EditImageActivity.this.mBitmapImage);
            EditImageActivity.this.mBitmapImage.recycle();
            EditImageActivity.this.mBitmapImage = tmp;
            EditImageActivity.this.mImageViewEditableImage.setImageBitmap(EditImageActivity.this.mBitmapImage);
        }
    };
}
