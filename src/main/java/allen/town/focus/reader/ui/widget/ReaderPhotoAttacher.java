package allen.town.focus.reader.ui.widget;

import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * PhotoViewAttacher that hands a fling to its listener while the photo is not zoomed in (the
 * image viewer closes on it); a zoomed photo keeps the normal fling pan.
 */
public class ReaderPhotoAttacher extends PhotoViewAttacher {

    public interface OnFlingListener {
        void onFling(float startX, float startY, float velocityX, float velocityY);
    }

    private final OnFlingListener flingListener;

    public ReaderPhotoAttacher(ImageView imageView, OnFlingListener flingListener) {
        super(imageView);
        this.flingListener = flingListener;
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        if (getScale() <= getMinimumScale()) {
            flingListener.onFling(startX, startY, velocityX, velocityY);
        } else {
            super.onFling(startX, startY, velocityX, velocityY);
        }
    }
}
