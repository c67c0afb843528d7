package dranoza;

import javafx.animation.AnimationTimer;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Sprite sheet animation: steps an ImageView's viewport across the sheet's frames, left to right
 * and top to bottom, wrapping to the first frame after the last.
 */
public class ImageViewSprite extends AnimationTimer
{
    private final ImageView imageView;
    private final int columns;
    private final int count;
    private final int width;
    private final int height;
    private final long frameNanos;
    private int frame;
    private long lastFrame;
    
    public ImageViewSprite(ImageView imageView, Image image, int columns, int rows, int count, int width, int height, float fps)
    {
        this.imageView = imageView;
        // Frames run row by row, so the rows follow from the columns and the frame count
        this.columns = columns;
        this.count = count;
        this.width = width;
        this.height = height;
        this.frameNanos = (long)(1000000000L / fps);
        
        // Show the first frame
        imageView.setImage(image);
        showFrame();
    }
    
    @Override
    public void handle(long now)
    {
        // Step to the next frame once a frame's time has passed
        if((now - lastFrame) >= frameNanos)
        {
            lastFrame = now;
            frame = (frame + 1) % count;
            showFrame();
        }
    }
    
    private void showFrame()
    {
        imageView.setViewport(new Rectangle2D((frame % columns) * width, (frame / columns) * height, width, height));
    }
}
