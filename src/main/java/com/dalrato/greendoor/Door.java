/*
 * Runs a live wallpaper that shows a door image full screen. Three quick taps slide the door off
 * to the right to reveal a randomly chosen hidden picture, hold it for six seconds, then slide the
 * door back and pick a new picture. The service hands out PaperEngine instances, and each engine
 * scales its bitmaps to the display size when it is built. While visible, each engine redraws
 * through a Handler loop at about 25 frames per second. Tap commands set the static flags
 * isOpening and isClosing, and drawSlidingDoor moves the step offset each frame from opening to
 * closing to idle, so every engine of the service shares one animation phase.
 */
package com.dalrato.greendoor;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

/**
 * Supplies PaperEngine instances to the wallpaper framework; all engine state except the phase
 * flags and step sizes lives in the engine.
 */
public class Door extends WallpaperService {

    private final static String TAG = "Door";
    /**
     * Bound to the looper of the thread constructing the service and shared by every engine, which
     * is why each engine removes only its own runnable.
     */
    private final Handler mHandler = new Handler();
    /**
     * Animation phase flags, static so all engines share them; both false means idle, and
     * onCommand only starts a sequence in that state.
     */
    private static boolean isOpening = false;
    private static boolean isClosing = false;
    /**
     * Pixels per frame for opening and closing; these starting values are replaced by screenW / 10
     * and screenW / 5 in getDisplaySize.
     */
    private static int STEP_SIZE = 10;
    private static int BACK_STEP_SIZE = 15;
    /**
     * Milliseconds the hidden picture stays uncovered after the door has fully slid off, before
     * closing begins.
     */
    private static long TIMEOUT = 6000;

    @Override
    public Engine onCreateEngine() {
        return new PaperEngine();
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	Log.i(TAG, "onCreate parent");
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();	
    }

    class PaperEngine extends Engine {
        /**
         * Decoded at resource size; the constructor then replaces it with a copy scaled exactly to
         * the display size, without keeping the aspect ratio.
         */
        private Bitmap door = BitmapFactory.decodeResource(getResources(), R.drawable.door);
        /**
         * Hidden picture drawn behind the door; stays null if chooseHiddenPic hits
         * OutOfMemoryError before any picture is decoded.
         */
        private Bitmap lady = null;
        private float mCenterX;
        private float mCenterY;
        /**
         * Time the door first reached the fully open position; 0 means the wait has not started
         * yet.
         */
        private long startShowingTime;
        private Paint paint;
        private boolean mVisible;
        private int screenW;
        private int screenH;
        /**
         * Horizontal door offset in pixels during animation: positive and growing while opening,
         * starting at -screenW / 2 while closing.
         */
        private int step = 0;
        /**
         * Time of the last tap seen while idle; it starts at 0, so the first tap falls outside
         * TAP_TIMEOUT and only starts a count.
         */
        private long prevTapTime;
        private int numOfTaps = 0;
        private long TAP_TIMEOUT = 1000;
        
        PaperEngine() {
            super();
            
            Log.i(TAG, "PaperEngine");
            
            // Must run first, because the door scaling, chooseHiddenPic and the step sizes all
            // depend on screenW and screenH.
            getDisplaySize();
            door = Bitmap.createBitmap(Bitmap.createScaledBitmap(door, screenW, screenH, true));
            
            chooseHiddenPic();
            
            paint = new Paint();
        	paint.setColor(Color.WHITE);
        	paint.setAntiAlias(true);
        	paint.setStrokeWidth(5);
        	paint.setStrokeCap(Paint.Cap.ROUND);
        	paint.setStyle(Paint.Style.FILL);
        }
        
        /**
         * A single shared instance, so removeCallbacks can cancel the pending frame before another
         * is posted.
         */
        private final Runnable drawRunnable = new Runnable() {
            public void run() {
                drawFrame();
            }
        };

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            Log.i(TAG, "onCreate");
            
            setTouchEventsEnabled(true);
        }
        
        @Override
        public void onDestroy() {
        	Log.w(TAG, "onDestroy");
            super.onDestroy();
            // Cancels the pending frame before the bitmaps are recycled and cleared.
            mHandler.removeCallbacks(drawRunnable);
            if (door != null) {
            	door.recycle();
            }
            if (lady != null) {
            	lady.recycle();
            }
            lady = null;
            door = null;
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                float xOffsetStep, float yOffsetStep, int xPixelOffset,
                int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        	Log.w(TAG, "onSurfaceChanged");
            super.onSurfaceChanged(holder, format, width, height);
            // drawDoor translates the canvas to this centre, so bitmaps drawn at (-screenW / 2,
            // -screenH / 2) land at the top-left when the surface matches the display size.
            mCenterX = width / 2.0f;
            mCenterY = height / 2.0f;
            drawFrame();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) { 
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            Log.w(TAG, "onSurfaceDestroyed");
            // Clearing mVisible stops drawFrame from rescheduling itself once the surface is gone.
            mVisible = false;
            mHandler.removeCallbacks(drawRunnable);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            if (visible) {
                drawFrame();
            } else {
                // When hidden, only the pending frame is cancelled; the loop starts again on the
                // next drawFrame call after the wallpaper becomes visible.
                mHandler.removeCallbacks(drawRunnable);
            }
        }

        /**
         * Draws one frame and, while visible, schedules the next one 40 ms later (1000 / 25). It
         * is called from the Handler loop and also directly from onSurfaceChanged and
         * onVisibilityChanged.
         */
        void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                c = holder.lockCanvas();
                // When lockCanvas returns null the frame is skipped, but the next one is still
                // scheduled.
                if (c != null) drawDoor(c);
            } finally {
                if (c != null) holder.unlockCanvasAndPost(c);
            }
            // Removing the pending frame first keeps at most one frame queued, even when drawFrame
            // is called directly while a frame is already waiting.
            mHandler.removeCallbacks(drawRunnable);
            if (mVisible) {
                mHandler.postDelayed(drawRunnable, 1000 / 25);
            }
        }
        
        /**
         * Reads the default display's pixel size and derives the animation speeds from it; for
         * example, a screen 1080 pixels wide gives STEP_SIZE 108 and BACK_STEP_SIZE 216.
         */
        public void getDisplaySize(){
            DisplayMetrics metrics = new DisplayMetrics(); 
           
            Display display = ((WindowManager) Door.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getMetrics(metrics);
            
            screenW = metrics.widthPixels;
            screenH = metrics.heightPixels;
            BACK_STEP_SIZE = screenW / 5;
            STEP_SIZE = screenW / 10;
        }
        
        /**
         * Scales b by the larger of the width and height ratios, so it covers the whole screen and
         * keeps its aspect ratio; the overflow extends past the right or bottom edge, since the
         * bitmap is drawn from the top-left. For a 500x1000 image on a 1080x1920 screen, kW is
         * 2.16 and kH is 1.92, giving 1080x2160. On a caught error the input bitmap is returned
         * unchanged.
         */
        private Bitmap stretchBitmap(Bitmap b) {
        	Log.w(TAG, "stretchBitmap");

        	try {  	
            	final float w = b.getWidth();
            	final float h = b.getHeight();

            	final float kW = screenW / w;
            	final float kH = screenH / h;

            	Log.i(TAG, "stretchBitmap kW=" + kW + ", kH=" + kH + ", w=" + w + ", h=" + h + ", screenW=" + screenW);

            	if (kW > kH) {
            		b = Bitmap.createScaledBitmap(b, screenW, (int)(kW * h), true);	
            	} else {
            		b = Bitmap.createScaledBitmap(b, (int)(kH * w), screenH, true);
            	}
            } catch (OutOfMemoryError e) {
            	Log.e(TAG, "OutOfMemoryError error", e);
            } catch (Exception e) {
            	Log.e(TAG, "error", e);
            }
            
            return b;
        }
        
        /**
         * Idle frames show only the door; during an animation drawSlidingDoor draws the hidden
         * picture and the moving door instead.
         */
        void drawDoor(Canvas c) {
            c.save();
            c.translate(mCenterX, mCenterY);
            // Clears to black so any area the bitmaps leave uncovered shows nothing from earlier
            // frames.
            c.drawColor(0xFF000000);
           
            if (!isOpening && !isClosing) {
            	c.drawBitmap(door, -screenW / 2, -screenH / 2, paint);
            } else {
            	drawSlidingDoor(0, 0, c);
            }
            c.restore();
        }
        
        /**
         * Advances the animation by one frame each call. While opening, the door is drawn step
         * pixels to the right of its resting place and step grows by STEP_SIZE until it passes
         * screenW. The picture then stays uncovered for TIMEOUT before closing starts.
         */
        void drawSlidingDoor(long x, long y, Canvas c) {
        	c.drawBitmap(lady, -screenW / 2, -screenH / 2, paint);
        	
        	if (isOpening) {
        		c.drawBitmap(door, -screenW / 2 + step, -screenH / 2, paint);
        		
        		// With screenW 1080 and STEP_SIZE 108, step runs 108, 216, ... 1080, then 1188;
        		// only the frame after that enters the waiting branch.
        		if (step <= screenW) {
        			step += STEP_SIZE;
        		} else { 
        			// The first fully open frame records the start time; later frames compare the
        			// clock against it.
        			if (startShowingTime == 0) {
        				startShowingTime = System.currentTimeMillis();
        			} else if (startShowingTime + TIMEOUT <= System.currentTimeMillis()) {
        				isOpening = false;
        				isClosing = true;
        				startShowingTime = 0;
        				// The door's x becomes -step = screenW / 2, which puts its left edge at
        				// the screen's right edge, ready to slide back left.
        				step = -screenW / 2;
        			}
        		}
        	} else if (isClosing) {
        		Log.d(TAG, step + " | " + ((screenW + BACK_STEP_SIZE)/2));
        		
        		// While closing, the door is drawn at -step and moves left by BACK_STEP_SIZE each
        		// frame. With screenW 1080 and BACK_STEP_SIZE 216, step goes -540, -324, -108,
        		// 108, 324, 540, drawing x from 540 down to -540, and the loop ends when step
        		// reaches 756.
        		if (step < (screenW / 2 + BACK_STEP_SIZE)) {
        			c.drawBitmap(door, -step, -screenH / 2, paint);
        			step += BACK_STEP_SIZE;
        		} else {
        			// The last frame draws the door at rest, returns to idle and loads the next
        			// hidden picture for the following sequence.
        			c.drawBitmap(door, -screenW / 2, -screenH / 2, paint);
        			isClosing = false;
        			chooseHiddenPic();
        		}
        	}
        }
        
        /**
         * Opens the door after three taps, each within TAP_TIMEOUT of the one before; a longer gap
         * resets the count, and taps during an animation are ignored. Trace: tap 1 resets the
         * count to 0, tap 2 raises it to 1, and tap 3 finds 1, clears it and starts opening.
         */
        @Override
        public Bundle onCommand(String action, int x, int y, int z,
        		Bundle extras, boolean resultRequested) {
        	if (action.equals(WallpaperManager.COMMAND_TAP)) {
        		
        		if (!isOpening && !isClosing) {
        			long t = System.currentTimeMillis();

       				Log.w("q", "tap, prevTapTime=" + prevTapTime + ", System.currentTimeMillis()=" + t);
       				
       				if (prevTapTime + TAP_TIMEOUT >= t) {
       					prevTapTime = t;
       					
       					Log.w("q", "ok, prev numOfTaps=" + numOfTaps);
       					
       					if (numOfTaps == 1) {
       						numOfTaps = 0;
       						
       						isOpening = true;
        					// The door starts one step open, so the first opening frame already
        					// shows it moved.
        					step = STEP_SIZE;
       					} else {
       						numOfTaps++;
       					}
       				} else {
       					prevTapTime = t;
       					numOfTaps = 0;
       				}      			
        		}
        	}
			
			// The command is passed on to the framework whether or not it was a tap.
			return super.onCommand(action, x, y, z, extras, resultRequested);
        	
        }
        
        /**
         * Picks one of p1 to p29 from a single Math.random() value. p1 to p18 each get a band 0.03
         * wide between 0.03 and 0.57, and p19 to p28 each get a band 0.04 wide up to 0.97. The
         * final else takes every other value, including those at or below 0.03 and from 0.97 up.
         * The chosen image is decoded and passed through stretchBitmap.
         */
        private void chooseHiddenPic() {
        	try {
        		Log.w(TAG, "chooseHiddenPic");
        		final double rnd = Math.random();

        		final BitmapFactory.Options opt = new BitmapFactory.Options();
        		// A sample size of 1 decodes the image without downsampling.
        		opt.inSampleSize = 1;

        		if (rnd > 0.03 && rnd < 0.06) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p1, opt)); 
        		} else if (rnd >= 0.06 && rnd < 0.09) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p2, opt));
        		} else if (rnd >= 0.09 && rnd < 0.12) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p3, opt));
        		} else if (rnd >= 0.12 && rnd < 0.15) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p4, opt));
        		} else if (rnd >= 0.15 && rnd < 0.18) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p5, opt));
        		} else if (rnd >= 0.18 && rnd < 0.21) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p6, opt));
        		} else if (rnd >= 0.21 && rnd < 0.24) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p7, opt));
        		} else if (rnd >= 0.24 && rnd < 0.27) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p8, opt));
        		} else if (rnd >= 0.27 && rnd < 0.30) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p9, opt));
        		} else if (rnd >= 0.30 && rnd < 0.33) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p10, opt));
        		} else if (rnd >= 0.33 && rnd < 0.36) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p11, opt));
        		} else if (rnd >= 0.36 && rnd < 0.39) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p12, opt));
        		} else if (rnd >= 0.39 && rnd < 0.42) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p13, opt));
        		} else if (rnd >= 0.42 && rnd < 0.45) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p14, opt));
        		} else if (rnd >= 0.45 && rnd < 0.48) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p15, opt));
        		} else if (rnd >= 0.48 && rnd < 0.51) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p16, opt));
        		} else if (rnd >= 0.51 && rnd < 0.54) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p17, opt));
        		} else if (rnd >= 0.54 && rnd < 0.57) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p18, opt));
        		} else if (rnd > 0.57 && rnd < 0.61) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p19, opt));
        		} else if (rnd > 0.61 && rnd < 0.65) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p20, opt));
        		} else if (rnd > 0.65 && rnd < 0.69) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p21, opt));
        		} else if (rnd > 0.69 && rnd < 0.73) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p22, opt));
        		} else if (rnd > 0.73 && rnd < 0.77) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p23, opt));
        		} else if (rnd > 0.77 && rnd < 0.81) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p24, opt));
        		} else if (rnd > 0.81 && rnd < 0.85) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p25, opt));
        		} else if (rnd > 0.85 && rnd < 0.89) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p26, opt));
        		} else if (rnd > 0.89 && rnd < 0.93) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p27, opt));
        		} else if (rnd > 0.93 && rnd < 0.97) {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p28, opt));
        		} else {
        			lady = stretchBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.p29, opt));
        		}
        	} catch (OutOfMemoryError e) {
        		Log.e(TAG, "OutOfMemoryError error", e);
        	}
        }
    }
}
