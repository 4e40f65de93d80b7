/*
 * Draws a phone icon that the user drags. Once the finger passes a right or left threshold while
 * moving that way, the icon snaps to a fixed spot. The layout comes from one of six hard-coded
 * tables picked by exact screen size, and sizes are scaled by physical dpi over 160. ACTION_DOWN
 * starts a drag and shows an optional background ImageView. ACTION_MOVE moves or snaps the icon's
 * rectangle and redraws. ACTION_UP runs the matching right or left GenericCallBack if the icon is
 * snapped and a callback is set; otherwise it restores the base position. Touch points are raw
 * screen coordinates but are compared with the same rectangle used for drawing.
 */
package oz.mobile.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

/*
* Custom view that shows an image and allows drag/touch motion to relocate the image.
*/
public final class DragImageView extends View {
	
	@SuppressWarnings("unused")
	private static final String TAG = "DragImageView";
	/**
	 * With CAN_ALWAYS_MOVE true, a touch down anywhere starts a drag, bypassing the region hit
	 * test. With IGNORE_BOUNDS true, moves skip the on-screen bounds check.
	 */
	private final boolean CAN_ALWAYS_MOVE = true;
	private final boolean IGNORE_BOUNDS = true;
	
	
	/**
	 * One layout per resolution. ScreenWidth and ScreenHeight are the lookup key. The image size
	 * is in units scaled by dpi/160, and BasePosition is the resting top y. The Position points
	 * are the snapped top-left corners, and the Selection points are the thresholds the raw touch
	 * point must pass.
	 */
	private class ScreenAdjusments {
		public int ScreenWidth;
		public int ScreenHeight;
		public int ImageWidth;
		public int ImageHeight;
		public int BasePosition;
		public Point RightPosition;
		public Point RightSelection;
		public Point LeftPosition;
		public Point LeftSelection;
	
		public ScreenAdjusments(int ScreenWidth, int ScreenHeight, int ImageWidth, int ImageHeight, int BasePosition, Point RightPosition,  Point RightSelection, Point LeftPosition,  Point LeftSelection){
			this.ScreenWidth = ScreenWidth;
			this.ScreenHeight = ScreenHeight;
			
			this.ImageWidth = ImageWidth;
			this.ImageHeight = ImageHeight;
			
			this.BasePosition = BasePosition;
			this.RightPosition = RightPosition;
			this.RightSelection = RightSelection;
			this.LeftPosition = LeftPosition;
			this.LeftSelection = LeftSelection;
		}
	}
	
	
	private Bitmap mDefaultBitmap = null;
	private Bitmap mOnTouchBitmap = null;
	
	private int mImageWidth = 0;
	private int mImageHeight = 0;
	
	private ImageView mImageViewBackground = null;
	
	/**
	 * Set when the icon snaps to a side. Cleared on a reset release, or when a later move leaves
	 * the snapped state.
	 */
	public boolean FixedRight = false;
	public boolean FixedLeft = false;
	
	private GenericCallBack mTochUpRight = null;
	private GenericCallBack mTochUpLeft = null;
	
	/**
	 * Defaults to 0, so screens matching no table use the 480x800 entry.
	 */
	private int mSelectedScreenAdjusment = 0;
	ScreenAdjusments mCurrentAdjusment = null;
	
	private ScreenAdjusments[] mScreenAdjusmentsArray = new ScreenAdjusments[6];	
	
	private float mScaleX = 0F;
	private float mScaleY = 0F;

	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	
	private Rect mImagePosition = null;
	private Rect mBaseImagePosition = null;
	private Region mImageRegion = null;
	private int mTouchSlop = 0;
	
	
	
	public DragImageView(final Context context, final AttributeSet attrs) {
		
		super(context, attrs);
		
		mScreenAdjusmentsArray[0] = new ScreenAdjusments(480, 800, 128, 131, 175, new Point(350, 165), new Point(400, 120), new Point(-45, 165), new Point(100, 120));
		mScreenAdjusmentsArray[1] = new ScreenAdjusments(720, 1184, 100, 101, 245, new Point(525, 235), new Point(600, 200), new Point(0, 235), new Point(130, 200));
		
		mScreenAdjusmentsArray[2] = new ScreenAdjusments(720, 1280, 100, 101, 245, new Point(525, 235), new Point(600, 200), new Point(0, 235), new Point(130, 200));
		
		mScreenAdjusmentsArray[3] = new ScreenAdjusments(800, 1216, 100, 101, 163, new Point(475, 157), new Point(450, 140), new Point(190, 157), new Point(230, 140));
		
		mScreenAdjusmentsArray[4] = new ScreenAdjusments(480, 854, 118, 120, 175, new Point(350, 165), new Point(400, 120), new Point(-45, 165), new Point(100, 120));
		
		mScreenAdjusmentsArray[5] = new ScreenAdjusments(480, 782, 118, 120, 175, new Point(350, 165), new Point(400, 120), new Point(-45, 165), new Point(100, 120));
		
		
		mDefaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.incoming_call_ics_phone_icon);
		mOnTouchBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.incoming_call_ics_phone_select_icon);
		
		
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		// Uses physical density, for example xdpi 240 gives 1.5 and turns a width of 128 into 192.
		mScaleX = dm.xdpi / 160;
		mScaleY = dm.ydpi / 160;
		
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
		
		
		// Both dimensions must match exactly, for example 720x1280 selects index 2 but not index
		// 1.
		for (int i = 0 ; i  < mScreenAdjusmentsArray.length; i++){
			if ((mScreenWidth == mScreenAdjusmentsArray[i].ScreenWidth) && (mScreenHeight == mScreenAdjusmentsArray[i].ScreenHeight)){
				mSelectedScreenAdjusment = i;
				break;
			}
		}
		
		
		mCurrentAdjusment = mScreenAdjusmentsArray[mSelectedScreenAdjusment];
		
		mImageWidth = (int)(mCurrentAdjusment.ImageWidth * mScaleX);
		mImageHeight = (int)(mCurrentAdjusment.ImageHeight * mScaleY);
		
		// Centered horizontally. Example: a 480-wide screen at scale 1.5 with table 0 gives left
		// 144, right 336, top 175 and bottom 371 (131*1.5 truncated to 196).
		mImagePosition = new Rect(
				(mScreenWidth / 2) - (mImageWidth / 2),
				mCurrentAdjusment.BasePosition,
				(mScreenWidth / 2) + (mImageWidth / 2),
				mCurrentAdjusment.BasePosition + mImageHeight);
		
		// A separate copy so that moves, which mutate mImagePosition in place, never alter the
		// reset target.
		mBaseImagePosition = new Rect(mImagePosition);
		
		mImageRegion = new Region();
		mImageRegion.set(mImagePosition); //Sets the current region to the region contained by the specified rectangle.
		
		
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop(); //Distance a touch can wander before we think the user is scrolling in pixels
		
		canImageMove = false;
	}
	
	
	/**
	 * Affects only later setPosition calls and moves; the current rectangle is not resized.
	 */
	public void setWidth(final int width) {
		mImageWidth = width;
	}
	
	
	public void setHeight(final int height) {
		mImageHeight = height;
	}
	
	
	/**
	 * Leaves mBaseImagePosition unchanged, so the next reset release returns to the constructor's
	 * position. It does not invalidate.
	 */
	public void setPosition(final int x, final int y) {
		mImagePosition = new Rect(x, y, mImageWidth + x, mImageHeight + y);
		mImageRegion.set(mImagePosition);
	}
	
	
	
	
	
	/**
	 * The last point at which a move was applied. It is not updated for moves within slop, so
	 * small steps accumulate until one axis exceeds the slop.
	 */
	private int prevX = 0;
	private int prevY = 0;
	private boolean canImageMove = false;
	
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(final MotionEvent event) {
		// Get the current coordinates of the touch event, relative to the screen
		final int positionX = (int) event.getRawX();
		final int positionY = (int) event.getRawY();
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN :
				if (mImageRegion.contains(positionX, positionY) || CAN_ALWAYS_MOVE) {
					
					
					// Show Background Image
					if (mImageViewBackground != null) mImageViewBackground.setVisibility(View.VISIBLE); 
					
					setVisibility(View.VISIBLE);
					
					prevX = positionX;
					prevY = positionY;
					
					canImageMove = true; // Image can now be relocated
				}
			break;
			case MotionEvent.ACTION_UP :
				
				// Right is checked first. If FixedRight is set but no right callback exists, the
				// left branch can still fire, otherwise the icon resets. The callback branches
				// leave the icon snapped and canImageMove true.
				if ((mTochUpRight != null) && (FixedRight)) {
					mTochUpRight.done(null);
					
				} else if ((mTochUpLeft != null) &&(FixedLeft)) {
					mTochUpLeft.done(null);
				} else {
					
					if (mImageViewBackground != null) mImageViewBackground.setVisibility(View.INVISIBLE);
					
					canImageMove = false;
					
					mImagePosition = new Rect(mBaseImagePosition);
					
					mImageRegion.set(mImagePosition); //Sets the current region to the region contained by the specified rectangle.
					
					
					
					invalidate();
					
					
					FixedLeft = false;
					FixedRight = false;
				}
			break;
			case MotionEvent.ACTION_MOVE :
				if (canImageMove) {
					final int deltaY = Math.abs(positionY - prevY);
					final int deltaX = Math.abs(positionX - prevX);

					// Example: with slop 16, a move of 10 by 5 pixels is ignored. A later total of
					// 17 on either axis moves the icon.
					if (deltaX <= mTouchSlop && deltaY <= mTouchSlop) break;
					

						final int offsetX = positionX - prevX;
						final int offsetY = positionY - prevY;
						
						if (IGNORE_BOUNDS || (mImagePosition.left + offsetX > 0
								&& mImagePosition.right + offsetX < mScreenWidth
								&& mImagePosition.top + offsetY > 0
								&& mImagePosition.bottom + offsetY < mScreenHeight)
								) {
							
							// Snapping right needs the finger right of and below RightSelection
							// and moving right. In table 0, a touch at (410,130) moving right puts
							// the corner at (350,165).
							if ((positionX > mCurrentAdjusment.RightSelection.x) && (positionY > mCurrentAdjusment.RightSelection.y)  && (offsetX > 0)) {
								mImagePosition.left = mCurrentAdjusment.RightPosition.x;
								mImagePosition.top = mCurrentAdjusment.RightPosition.y;
								FixedRight = true;
							} else if ((positionX < mCurrentAdjusment.LeftSelection.x) && (positionY > mCurrentAdjusment.LeftSelection.y) && (offsetX < 0)){
								mImagePosition.left = mCurrentAdjusment.LeftPosition.x;
								mImagePosition.top = mCurrentAdjusment.LeftPosition.y;
								FixedLeft = true;
								
							} else if (!FixedLeft && !FixedRight) {
								
								mImagePosition.left = mImagePosition.left + offsetX;
								mImagePosition.top = mImagePosition.top + offsetY;
								
							} else {
								mImagePosition.left = mImagePosition.left + offsetX;
								mImagePosition.top = mImagePosition.top + offsetY;
								FixedLeft = false;
								FixedRight = false;
							}
							
							// right and bottom are rebuilt from the current size because only left
							// and top were changed above.
							mImagePosition.right = mImagePosition.left + mImageWidth;
							mImagePosition.bottom = mImagePosition.top + mImageHeight;
							
							mImageRegion.set(mImagePosition); //Sets the current region to the region contained by the specified rectangle.
							
							prevX = positionX;
							prevY = positionY;
							invalidate();
						}
				}
			break;
		}
		return true;
	}
	
	
	public void setLeftTouchUpListener(final GenericCallBack cb) {
		mTochUpLeft = cb;
	}
	
	public void setRightTouchUpListener(final GenericCallBack cb)  {
		mTochUpRight = cb;
	}
	
	public void setBackgroundImage(final ImageView sourceImageView) {
		mImageViewBackground = sourceImageView;
	}
	
	
	@Override
	public void onDraw(final Canvas canvas) {
		// The highlighted bitmap is shown while a drag is active and is scaled into the rectangle.
		if (canImageMove) {
			canvas.drawBitmap(mOnTouchBitmap, null, mImagePosition, null);
		} else {
			canvas.drawBitmap(mDefaultBitmap, null, mImagePosition, null);
		}
	}
	
	
}
