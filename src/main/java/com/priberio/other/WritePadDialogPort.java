/*
 * Shows a signature pad inside a dialog, with a title strip, a drawing area and Clear and Finish
 * buttons, all sized by Picture_operations on a 480-wide design grid. PaintView turns touches into
 * smoothed paths, draws each finished stroke into a cached bitmap and records it in savePath.
 * Clear swaps in a blank bitmap and empties the list. Finish hands the list to transSuccess,
 * passes the bitmap to dialogListener and dismisses the dialog. When transSuccess asks for a
 * reload, onCreate replays the stored strokes once the views exist.
 */
package com.priberio.other;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberio.api.Language;
import com.priberio.api.TransSuccess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WritePadDialogPort extends Dialog{
    private DialogListener dialogListener;
    private TransSuccess transSuccess;
    private Activity Base_Activity;
    private Picture_operations pictureOper;
    private TextView TbDesc;
    private Context context;
    private PaintView mView;
    private Button btnClear,btnOk;
    private WindowManager.LayoutParams windowParams;
    private boolean isViewCreated=false;
    private int writePadBgColor,writePadTitleColor,writePadBtnColor,writePadAlpha;
    private RelativeLayout topLayout,botLayout,writtenPadLayout,frameLayout;
    /**
     * Strokes finished since the pad opened or was last cleared; every entry holds the same Paint
     * object that PaintView draws with.
     */
    private List<DrawPath> savePath = new ArrayList<>();
    /**
     * Created on ACTION_DOWN and appended to savePath on ACTION_UP.
     */
    private DrawPath currentDrawPath;
    private boolean isNeedReload;
    /**
     * Written by the PaintView constructor and reused by undo, so a cleared pad gets a bitmap of
     * the same size.
     */
    private int screenWidth, screenHeight;
    /**
     * Drops background drawables, empties the stroke list and recycles the bitmap; any exception,
     * such as a null view before onCreate has run, is caught and logged.
     */
    public void releaseSrc(){
    	try{
    		btnOk.setBackgroundResource(0);
        	btnClear.setBackgroundResource(0);
        	TbDesc.setBackgroundResource(0);
        	frameLayout.setBackgroundResource(0);
        	writtenPadLayout.setBackgroundResource(0);
        	botLayout.setBackgroundResource(0);
        	topLayout.setBackgroundResource(0);
        	if(savePath!=null)savePath.clear();
        	mView.bitmapRecycle();
    	}catch (Exception e) {
    		Log.i("com.priberio.apppayment",e.getMessage());
		}
    }
    public WritePadDialogPort(Context context ,DialogListener dialogListener, TransSuccess transSuccess,Activity activity,int width,int height,int writepadbgcolor,int writepadtitlecolor,int writepadbtncolor,int writepadalpha,Picture_operations picture_operations){
        super(context);
        this.context =context;
        this.dialogListener = dialogListener;
        this.transSuccess =transSuccess;
        this.Base_Activity=activity;
        this.writePadBgColor=writepadbgcolor;
        this.writePadTitleColor=writepadtitlecolor;
        this.writePadBtnColor=writepadbtncolor;
        this.writePadAlpha=writepadalpha;
        this.pictureOper = picture_operations;
        // The reload flag is read once here, and onCreate acts on it later.
        this.isNeedReload = this.transSuccess.isReloadLastpath;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Window features must be requested before setContentView, which is why they come first.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	requestWindowFeature(Window.FEATURE_PROGRESS);
    	writtenPadLayout=new RelativeLayout(Base_Activity);
    	setContentView(writtenPadLayout);
    	// Builds the buttons and PaintView, so it must run before SetClickListener and before
    	// redo.
    	Screen_PORTRAIT_isPad();
    	SetClickListener();
    	if (isNeedReload) mView.redo();
    }
    private void SetClickListener(){
    	btnClear.setTextSize(pictureOper.Restore_textsize(15));
		btnClear.setBackgroundColor(writePadBtnColor);
		btnClear.getBackground().setAlpha(writePadAlpha);
		btnClear.setTextColor(writePadTitleColor);
		btnClear.setText(Language.language.get("SignClearButton"));
		// Only recolours the label while the button is pressed; returning false lets the click
		// listener still fire.
		btnClear.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				    case MotionEvent.ACTION_DOWN:{
				    	btnClear.setTextColor(0xfff0f0f0);
						break;
					}
				    case MotionEvent.ACTION_UP: {
				    	btnClear.setTextColor(writePadTitleColor);
				    	break;
				    }
				    default:
						break;
				}
				return false;
			}
		});
		btnClear.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Empties the list first and then blanks the bitmap, so the Finish check below
				// sees no strokes.
				savePath.clear();
				mView.undo();
			}
		});
		btnOk.setTextSize(pictureOper.Restore_textsize(15));
		btnOk.setBackgroundColor(writePadBtnColor);
		btnOk.getBackground().setAlpha(writePadAlpha);
		btnOk.setTextColor(writePadTitleColor);
		btnOk.setText(Language.language.get("SignFinishButton"));
		btnOk.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				    case MotionEvent.ACTION_DOWN: {
				    	btnOk.setTextColor(0xfff0f0f0);
						break;
					}
				    case MotionEvent.ACTION_UP: {
				    	btnOk.setTextColor(writePadTitleColor);
				    	break;
				    }
				    default:
						break;
				}
				return false;
			}
		});
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Strokes are handed back only when at least one was finished. The list is stored
				// by reference; a reopened pad works on a copy, so its Clear leaves
				// transSuccess.lastPortPath as it is.
				if (savePath != null && savePath.size() > 0) {
					WritePadDialogPort.this.cancel();
					transSuccess.lastPortPath = savePath;
					transSuccess.isReloadLastpath = true;
					transSuccess.SingDone();
				}
				// Runs whether or not strokes exist, so an empty pad still returns its blank
				// bitmap and closes.
				try {
					dialogListener.refreshActivity(mView.getCachebBitmap());
					WritePadDialogPort.this.dismiss();
					transSuccess.TransPageVis();
					transSuccess.WritePadClose();
				} catch (Exception e) {
					Log.i("com.priberio.apppayment", e.getMessage());
				}
			}
		});
    }
    private void Screen_PORTRAIT_isPad()
    {
        windowParams=this.getWindow().getAttributes();
        // The design height of 320 is the sum of the three strips: 25 for the title, 240 for the
        // pad and 55 for the buttons.
        windowParams.height=this.pictureOper.RestoreHeight(320);
        windowParams.width=this.pictureOper.RestoreWidth(480);
        getWindow().setAttributes(windowParams);
        // Guards against adding the child views a second time if this runs again.
        if (isViewCreated==false)
		ViewsCreate();
        ViewsSetting();
    }
    
    
    private void ViewsCreate(){
    	this.isViewCreated=true;
    	// Uses the same 480x240 design size as frameLayout, so the bitmap fills the pad strip.
    	mView = new PaintView(context,pictureOper.RestoreWidth(480),pictureOper.RestoreHeight(240));
    	topLayout=new RelativeLayout(this.Base_Activity);
    	writtenPadLayout.addView(topLayout);
    	TbDesc=new TextView(this.Base_Activity);
    	topLayout.addView(TbDesc);
    	frameLayout=new RelativeLayout(this.Base_Activity);
    	writtenPadLayout.addView(frameLayout);
    	frameLayout.addView(mView);
    	botLayout=new RelativeLayout(this.Base_Activity);
    	writtenPadLayout.addView(botLayout);
    	btnClear=new Button(this.Base_Activity);
    	botLayout.addView(btnClear);
    	btnOk=new Button(this.Base_Activity);
    	botLayout.addView(btnOk);
    }
    @SuppressWarnings("deprecation")
	private void ViewsSetting()
    {
    	writtenPadLayout.setBackgroundColor(Color.BLACK);
    	writtenPadLayout.getBackground().setAlpha(this.writePadAlpha);
    	// The fourth argument steps through 0, 25 and 265, the sums of the strip heights above
    	// each strip (25, then 25+240).
    	pictureOper.RestoreRelativeLayout(480,25,0,0,0,0,0,topLayout);
    	topLayout.setBackgroundColor(Color.BLACK);
    	topLayout.getBackground().setAlpha(this.writePadAlpha);
    	pictureOper.RestoreRelativeLayout(480,240,0,25,0,0,0,frameLayout);
    	frameLayout.setBackgroundColor(this.writePadBgColor);
    	frameLayout.getBackground().setAlpha(this.writePadAlpha);
    	mView.requestFocus();
    	pictureOper.RestoreRelativeLayout(480,55,0,265,0,0,0,botLayout);
    	botLayout.setBackgroundColor(Color.BLACK);
    	botLayout.getBackground().setAlpha(this.writePadAlpha);
    	pictureOper.RestoreText(17,480,40,0,0,0,0,0,Language.language.get("SignTitleLabel"),TbDesc);
    	TbDesc.setTextSize(pictureOper.Restore_textsize(20));
    	TbDesc.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
    	TbDesc.setBackgroundColor(Color.BLACK);
    	TbDesc.getBackground().setAlpha(this.writePadAlpha);
    	TbDesc.setTextColor(writePadTitleColor);
    	// Two buttons 157 wide sit at x 50 and x 273, ending at 207 and 430, which leaves 50 on
    	// each side of 480 and a gap of 66 between them.
    	pictureOper.RestoreButton(157,35,50,5,0,0,0,btnClear);
    	pictureOper.RestoreButton(157,35,273,5,0,0,0,btnOk);
    }
    /**
     * Draws finished strokes into an off-screen bitmap and paints only the stroke in progress on
     * top of it in onDraw.
     */
    class PaintView extends View {
    	
    	private Paint cachebBitmapPaint;
    	private Paint paint;
    	private Canvas cacheCanvas;
    	/**
    	 * Acts only on a live bitmap; it nulls the field and detaches the canvas, so a second call
    	 * does nothing.
    	 */
    	public void bitmapRecycle(){
	    	if(cachebBitmap!=null && !cachebBitmap.isRecycled()){
	    		cachebBitmap.recycle();
	    		cachebBitmap=null;
	    		cacheCanvas.setBitmap(null);
	    	}
    	}
    	private Bitmap cachebBitmap;
        private Path path;
        public PaintView(Context context,int w,int h) {
        	super(context);
    		screenWidth = w;
    		screenHeight = h;
            // ARGB_8888 needs four bytes per pixel. If allocation fails, it collects garbage and
            // retries with ALPHA_8 at one byte per pixel.
            try
        	{
        		cachebBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        	}
        	catch (Exception | OutOfMemoryError e)
        	{
        		Log.i("com.priberio.apppayment",e.getMessage());
        		System.gc();
        		System.runFinalization();
        		cachebBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ALPHA_8);
        	}
            cacheCanvas = new Canvas(cachebBitmap);
            // The pad colour comes from the view background, and the new bitmap starts transparent
            // above it.
            setBackgroundColor(writePadBgColor);
            getBackground().setAlpha(writePadAlpha);
            cachebBitmapPaint = new Paint(Paint.DITHER_FLAG);
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.SQUARE);
            paint.setStrokeWidth(9F);
        }
    	
    	@Override
        protected void onDraw(Canvas canvas) {

    		canvas.drawBitmap(cachebBitmap, 0, 0, cachebBitmapPaint);
    		// path is null between strokes, so only the cached bitmap is drawn then.
    		if (path !=null)
    		canvas.drawPath(path, paint);
        }

        private void touch_start(float x, float y) {

        	path.moveTo(x, y);
            mX = x;
            mY = y;       
        }
        
        
        /**
         * Pixel distance on either axis that a move must reach before it extends the path.
         */
        private static final float TOUCH_TOLERANCE = 4;
        private float mX, mY;
        
        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(mY - y);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {            	
            	// The last accepted point becomes the control point and the midpoint the end
            	// point. From (10,10) to (20,14) this gives control (10,10) and end (15,12). Moves
            	// below 4 px on both axes are skipped and measured again from the same anchor.
            	path.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                mX = x;
                mY = y;
            }
        }
        
        private void touch_up() {
            // Finishes the curve at the last accepted point and stamps a radius-5 dot there with
            // the default fill paint, so a plain tap still leaves a mark.
            path.lineTo(mX, mY);
            cacheCanvas.drawCircle(mX, mY, 5, cachebBitmapPaint);
            cacheCanvas.drawPath(path, paint);
            // Once stored, the stroke lives only in the bitmap and the list; nulling path stops
            // onDraw from drawing it twice.
            savePath.add(currentDrawPath);
            
            path = null;
        }
        
        // Clears the pad by replacing the cached bitmap with a blank one.
        public void undo() {
        	try
        	{
        		// Allocates a blank bitmap of the same size with the same ALPHA_8 fallback as the
        		// constructor.
        		cachebBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        	}
        	catch (Exception | OutOfMemoryError e)
        	{
        		Log.i("com.priberio.apppayment",e.getMessage());
        		System.gc();
        		System.runFinalization();
        		cachebBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ALPHA_8);
        	}
            // Points the canvas at the new bitmap so later strokes and redo draw onto it.
            cacheCanvas.setBitmap(cachebBitmap);
            invalidate();
        }
        /**
         * Returns the bitmap object itself, the one the canvas keeps drawing into.
         */
        public Bitmap getCachebBitmap(){
        	return cachebBitmap;
        }
        public void redo() {
        	if(transSuccess.lastPortPath!=null && transSuccess.lastPortPath.size()>0) {
        		// This copies the stored list, so new strokes and the Clear button leave
        		// transSuccess.lastPortPath as it was confirmed.
        		savePath = new ArrayList<DrawPath>(transSuccess.lastPortPath);
        		// Replays each stored path with its own paint onto the cache; nothing is drawn
        		// when the stored list is null or empty.
        		Iterator<DrawPath> iter = transSuccess.lastPortPath.iterator();
        		while (iter.hasNext()) {
        			DrawPath drawPath = iter.next();
        			cacheCanvas.drawPath(drawPath.path, drawPath.paint);
        		}
        	}
            invalidate();
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent event) {
        	
            float x = event.getX();
            float y = event.getY();
            
            // Actions other than down, move and up are ignored; returning true keeps the move and
            // up events for this gesture coming.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                	// A fresh Path for each stroke keeps stored DrawPath entries from sharing
                	// geometry.
                	path = new Path();
                	currentDrawPath = new DrawPath();
                	currentDrawPath.path = path;
                	currentDrawPath.paint = paint;
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                	touch_up();
                    invalidate();
                    break;
            }            
            return true;
        }
    }
    
    /**
     * Pairs one stroke's geometry with the paint it was drawn with, so strokes can be redrawn onto
     * a new canvas.
     */
    public class DrawPath {
        public Path path;
        public Paint paint;
    }
}
