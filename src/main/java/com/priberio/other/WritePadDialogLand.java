/*
 * Shows a landscape signature pad dialog: a title band, a drawing area, and a band with Clear and
 * OK buttons, sized through pictureOper from fixed design values that differ for phone and tablet.
 * onCreate builds the views once, styles them, wires the buttons and, when transSuccess asks for
 * it, replays the strokes confirmed last time. The inner PaintView draws each finger stroke into
 * an off-screen bitmap and records it in savePath. Clear empties both; OK hands savePath and the
 * bitmap to transSuccess and dialogListener before closing. transSuccess carries the strokes from
 * one opening of the dialog to the next.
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

public class WritePadDialogLand extends Dialog {
	/** 上下文 */
	private Context context;
	/** 自定義觸發 */
	private DialogListener dialogListener;
    /**是否需要重組軌跡*/
    private boolean isNeedReload;
	/** 軌跡事件 */
	private TransSuccess transSuccess;
	/** Activity */
	private Activity Base_Activity;
	/** 畫布寬度 */
	private int screenWidth;
	/** 畫布高度 */
	private int screenHeight;
	/** 比例轉換 */
	private Picture_operations pictureOper;
	/** 基準寬度 */
	private int Base_Width;
	/** 螢幕設置參數 */
	private WindowManager.LayoutParams layoutParams;
	/** 元件是否已建立 */
	private boolean isViewCreated = false;
	/** 是否為手機判斷 */
	private boolean isPhone = false;
	/** 基底Layout */
	private RelativeLayout writtenPadLayout;
	/** 標題Layout */
	private RelativeLayout topLayout;
	/** 書寫View Layout */
	private RelativeLayout frameLayout;
	/** 控鈕Layout */
	private RelativeLayout botLayout;
	/** 上方文字說明 */
	private TextView TbDesc;
	/** 清除按鈕 */
	private Button btnClear;
	/** 確認按鈕 */
	private Button btnOk;
	/** 構建畫布 */
	private PaintView mView;
	private int writePadBgColor,writePadTitleColor,writePadBtnColor,writePadAlpha;
	/**
	 * Finished strokes in drawing order: touch_up appends, Clear empties it, redo replaces it with
	 * a copy of the confirmed list, and OK saves it only when it holds at least one stroke.
	 */
	private List<DrawPath> savePath = new ArrayList<DrawPath>();
	/**
	 * Stroke being drawn, created on ACTION_DOWN and appended to savePath on ACTION_UP.
	 */
	private DrawPath dp;
	/**
	 * Pairs a stroke's Path with the Paint used for it so redo can draw it again; every stroke
	 * from PaintView shares its one Paint object.
	 */
	public class DrawPath{
		public Path path;
		public Paint paint; 
	}
	public WritePadDialogLand(Context context,DialogListener dialogListener,TransSuccess transSuccess,Activity activity, 
			int screenWidth,int screenHeight,int writePadBgColor,int writePadTitleColor,int writePadBtnColor, int writePadAlpha,Picture_operations pictureOper,boolean isPhone) {
		super(context);
		this.context = context;
		this.dialogListener = dialogListener;
		this.transSuccess = transSuccess;
		this.Base_Activity = activity;
		this.writePadBgColor = writePadBgColor;
		this.writePadTitleColor = writePadTitleColor;
		this.writePadBtnColor = writePadBtnColor;
		this.writePadAlpha = writePadAlpha;
		this.pictureOper = pictureOper;
		this.isPhone = isPhone;
		// Read once here, so onCreate replays saved strokes only if an earlier confirmation set
		// this flag before this dialog was built.
		isNeedReload = this.transSuccess.isReloadLastpath;
		// Base_Width feeds only the tablet layout, where 800 matches the tablet window and canvas
		// width.
		if(this.isPhone){
			Base_Width = screenWidth;
		}else{
			Base_Width = 800;
		}
	}
	/**
     * 釋放資源
     */
    public void releaseSrc(){	
    	// Every step needs onCreate to have run; before that the first null field throws and the
    	// catch skips the remaining steps.
    	try{
			btnOk.setBackgroundResource(0);
			btnClear.setBackgroundResource(0);
			TbDesc.setBackgroundResource(0);
			frameLayout.setBackgroundResource(0);
			writtenPadLayout.setBackgroundResource(0);
			botLayout.setBackgroundResource(0);
			topLayout.setBackgroundResource(0);
			if(savePath!=null)savePath.clear();
			// After this, getCachebBitmap returns null.
			mView.bitmapRecycle();	    		
    	}catch(Exception e){
    		Log.i("com.priberio.apppayment", e.getMessage());
    	}
    }	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why both calls come
		// ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		writtenPadLayout = new RelativeLayout(Base_Activity);				
		setContentView(writtenPadLayout);
		// Either branch sizes the window, creates the views on first use and styles them, so mView
		// and the buttons exist before SetClickListener uses them.
		if(isPhone){
			Screen_LANDSCAPE_isPhone();
		}else{
			Screen_LANDSCAPE_isPad();
		}
		SetClickListener();
		
		// Runs after the views exist, since redo draws into mView's cache canvas.
		if(isNeedReload){
			mView.redo();
		}

	} 	
	/** 元件事件 */
	private void SetClickListener() {
		btnClear.setTextSize(pictureOper.Restore_textsize(15));
		btnClear.setBackgroundColor(writePadBtnColor);
		btnClear.getBackground().setAlpha(writePadAlpha);
		btnClear.setTextColor(writePadTitleColor);
		btnClear.setText(Language.language.get("SignClearButton"));
		// Press feedback only: the text turns light while held and returns to the title color on
		// release; returning false leaves the event to the click listener.
		btnClear.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					{	
						btnClear.setTextColor(0xFFF0F0F0);
						break;
					}
					case MotionEvent.ACTION_UP:
					{
						btnClear.setTextColor(writePadTitleColor);
						break;
					}
				}
				return false;
			}
			
		});		
		btnClear.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clearing the list along with the bitmap keeps savePath in step with the blank
				// canvas.
				savePath.clear();
				mView.undo();
			}							
		});
		
		btnOk.setTextSize(pictureOper.Restore_textsize(15));
		btnOk.setBackgroundColor(writePadBtnColor);
		btnOk.getBackground().setAlpha(writePadAlpha);
		btnOk.setTextColor(writePadTitleColor);
		btnOk.setText(Language.language.get("SignFinishButton"));
		btnOk.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					{	
						btnOk.setTextColor(0xFFF0F0F0);
						break;
					}
					case MotionEvent.ACTION_UP:
					{
						btnOk.setTextColor(writePadTitleColor);
						break;
					}
				}
				return false;
			}			
		});		
		btnOk.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				/** 將手寫軌跡儲存 */
    			if(savePath!=null && savePath.size()>0)
    			{	
    				// Saves only when at least one stroke exists, so confirming an empty pad keeps
    				// any earlier saved list and reload flag; the list itself is handed over, not
    				// copied.
    				cancel(); 
    				transSuccess.lastLandPath = savePath;
    				transSuccess.isReloadLastpath = true;
    				transSuccess.SingDone();
    			}
				
    			/**刷新圖片*/
	    		 try{
	    				// Runs whether or not strokes were saved, so the activity gets the current
	    				// bitmap (blank if nothing was drawn) and a phone is rotated back to
	    				// portrait.
	    				dialogListener.refreshActivity(mView.getCachebBitmap());
	    				dismiss();
	    				if(isPhone)transSuccess.rotateScreen(1);//回復為縱向
	    				transSuccess.TransPageVis();
	    				transSuccess.WritePadClose();
		    		}catch(Exception e){
			    		Log.i("com.priberio.apppayment", e.getMessage());
			    	}
			}							
		});
	}
	private void Screen_LANDSCAPE_isPhone() {
    	/** 設置視窗 */
		layoutParams = this.getWindow().getAttributes();
		// Phone window is 750 by 480 design units; the three bands inside take 40 + 320 + 90 =
		// 450.
		layoutParams.height = pictureOper.RestoreHeight(480);
		layoutParams.width = pictureOper.RestoreWidth(750);
		getWindow().setAttributes(layoutParams);
		// The guard makes a repeat call restyle the existing views instead of adding a second set
		// to writtenPadLayout.
		if(!isViewCreated) 	ViewsCreate_isPhone();
		ViewsSetting_isPhone();
	}
	/** 橫向，元件 */
	private void ViewsCreate_isPhone() {
		isViewCreated = true;
		// Canvas size matches the 750 by 320 frame band it sits in.
		mView = new PaintView(context,pictureOper.RestoreWidth(750),pictureOper.RestoreHeight(320));	
		topLayout = new RelativeLayout(Base_Activity);
		writtenPadLayout.addView(topLayout);
		TbDesc = new TextView(Base_Activity);
		topLayout.addView(TbDesc);
		frameLayout = new RelativeLayout(Base_Activity);
		writtenPadLayout.addView(frameLayout);
		frameLayout.addView(mView);
		botLayout = new RelativeLayout(Base_Activity);
		writtenPadLayout.addView(botLayout);
		btnClear = new Button(Base_Activity);
		botLayout.addView(btnClear);
		btnOk = new Button(Base_Activity);
		botLayout.addView(btnOk);		

	}
	/** 橫向，元件屬性設置 */
	private void ViewsSetting_isPhone() {

		writtenPadLayout.setBackgroundColor(Color.BLACK);
		writtenPadLayout.getBackground().setAlpha(writePadAlpha);
		
		// The fourth values 0, 40 and 360 are running sums of the heights 40 and 320, so the bands
		// stack without gaps.
		pictureOper.RestoreRelativeLayout(750,40,0,0, 0, 0, 0, topLayout);
		topLayout.setBackgroundColor(Color.BLACK);
		topLayout.getBackground().setAlpha(writePadAlpha);
		
		pictureOper.RestoreRelativeLayout(750,320,0,40, 0, 0, 0, frameLayout);
		frameLayout.setBackgroundColor(writePadBgColor);
		frameLayout.getBackground().setAlpha(writePadAlpha);
		
		mView.requestFocus();
		
		pictureOper.RestoreRelativeLayout(750,90,0,360, 0, 0, 0, botLayout);
		botLayout.setBackgroundColor(Color.BLACK);
		botLayout.getBackground().setAlpha(writePadAlpha);
		
		pictureOper.RestoreText(17, 750, 40, 0, 0, 0, 0, 0, Language.language.get("SignTitleLabel"), TbDesc);
		TbDesc.setTextSize(pictureOper.Restore_textsize(20));
		TbDesc.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		TbDesc.setBackgroundColor(Color.BLACK);
		TbDesc.getBackground().setAlpha(writePadAlpha);
		TbDesc.setTextColor(writePadTitleColor);
		
		// Both 200-wide buttons leave 50 at each side of the 750 width: 50 to 250 and 500 to 700.
		pictureOper.RestoreButton(200, 50, 50, 5, 0, 0, 0, btnClear);
		pictureOper.RestoreButton(200, 50, 500, 5, 0, 0, 0, btnOk);	
	}

	private void Screen_LANDSCAPE_isPad() {
    	/** 設置視窗 */
		layoutParams = this.getWindow().getAttributes();
		// Tablet window is 800 by 460; the bands take 30 + 360 + 55 = 445, and their fourth values
		// 0, 30, 390 stack them.
		layoutParams.height = pictureOper.RestoreHeight(460);
		layoutParams.width = pictureOper.RestoreWidth(800);
		getWindow().setAttributes(layoutParams);
		if(!isViewCreated) 	ViewsCreate();
		ViewsSetting();
	}
	/** 橫向，元件 */
	private void ViewsCreate() {
		isViewCreated = true;		
		/* 構建畫布 */		
		mView = new PaintView(context,pictureOper.RestoreWidth(800),pictureOper.RestoreHeight(360));
		topLayout = new RelativeLayout(Base_Activity);
		writtenPadLayout.addView(topLayout);
		TbDesc = new TextView(Base_Activity);
		topLayout.addView(TbDesc);
		frameLayout = new RelativeLayout(Base_Activity);
		writtenPadLayout.addView(frameLayout);
		frameLayout.addView(mView);
		botLayout = new RelativeLayout(Base_Activity);
		writtenPadLayout.addView(botLayout);
		btnClear = new Button(Base_Activity);
		botLayout.addView(btnClear);
		btnOk = new Button(Base_Activity);
		botLayout.addView(btnOk);		

	}
	/** 橫向，元件屬性設置 */
	private void ViewsSetting() {

		writtenPadLayout.setBackgroundColor(Color.BLACK);
		writtenPadLayout.getBackground().setAlpha(writePadAlpha);
		
		pictureOper.RestoreRelativeLayout(Base_Width,30,0,0, 0, 0, 0, topLayout);
		topLayout.setBackgroundColor(Color.BLACK);
		topLayout.getBackground().setAlpha(writePadAlpha);
		
		pictureOper.RestoreRelativeLayout(Base_Width,360,0,30, 0, 0, 0, frameLayout);
		frameLayout.setBackgroundColor(writePadBgColor);
		frameLayout.getBackground().setAlpha(writePadAlpha);
		
		mView.requestFocus();
		
		pictureOper.RestoreRelativeLayout(Base_Width,55,0,390, 0, 0, 0, botLayout);
		botLayout.setBackgroundColor(Color.BLACK);
		botLayout.getBackground().setAlpha(writePadAlpha);
		
		pictureOper.RestoreText(17, Base_Width, 30, 0, 0, 0, 0, 0, Language.language.get("SignTitleLabel"), TbDesc);
		TbDesc.setTextSize(pictureOper.Restore_textsize(20));
		TbDesc.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		TbDesc.setBackgroundColor(Color.BLACK);
		TbDesc.getBackground().setAlpha(writePadAlpha);
		TbDesc.setTextColor(writePadTitleColor);
		
		pictureOper.RestoreButton(200, 30, 50, 2, 0, 0, 0, btnClear);
		// With Base_Width 800 this places OK at 550, so it ends at 750 and mirrors Clear's 50
		// margin.
		pictureOper.RestoreButton(200, 30, Base_Width-250, 2, 0, 0, 0, btnOk);	
	}	
	
	/** 畫布，自定義類別 */
	class PaintView extends View {

		/** 手繪畫筆 */
		private Paint paint;
		/** 快取畫布 */
		private Canvas cacheCanvas;
		/** 繪圖路徑 */
		private Path path;
		/** 快取圖片 */
		private Bitmap cachebBitmap;
		/** 快取圖片畫筆 */
		private Paint cachebBitmapPaint;
		/** 上一個觸控點 */
		private float mX, mY;
		/** 容差值 */
		private static final float TOUCH_TOLERANCE = 4;
		/**圖片回收*/
		public void bitmapRecycle(){
			// Skips a bitmap already recycled or released; unbinding the canvas afterwards stops
			// it pointing at the recycled pixels.
			if(  cachebBitmap!=null && !cachebBitmap.isRecycled() ) {
				cachebBitmap.recycle();
				cachebBitmap = null;
				cacheCanvas.setBitmap(null);
			}
		}
		/**
		 * Also writes the dialog's screenWidth and screenHeight, which undo reads to rebuild a
		 * blank bitmap of the same size.
		 */
		public PaintView(Context context,int w, int h) {
			
			super(context);			
			/** 設定畫布寬、高 */
	        screenWidth = w;
	        screenHeight = h;
			try{
		        cachebBitmap = Bitmap.createBitmap(screenWidth,screenHeight,Bitmap.Config.ARGB_8888);
			}catch(Exception | OutOfMemoryError e){
				Log.i("com.priberio.apppayment", e.getMessage());
				System.gc();
				System.runFinalization();
				// Falls back to one byte per pixel when the ARGB_8888 allocation throws an
				// Exception or runs out of memory.
				cachebBitmap = Bitmap.createBitmap(screenWidth,screenHeight,Bitmap.Config.ALPHA_8);
			}
			// Every finished stroke is drawn through this canvas into cachebBitmap.
			cacheCanvas = new Canvas(cachebBitmap);
			/** 繪圖屬性設置 */
			this.setBackgroundColor(writePadBgColor);
			this.getBackground().setAlpha(writePadAlpha);
			cachebBitmapPaint = new Paint(Paint.DITHER_FLAG);
			/** 手繪屬性設置 */
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.SQUARE);
			// Width 9 with round joins; every stroke's DrawPath points at this same Paint.
			paint.setStrokeWidth(9);

		}
		@Override
		protected void onDraw(Canvas canvas) {

			/** 繪製手寫路徑 */
			canvas.drawBitmap(cachebBitmap, 0, 0, cachebBitmapPaint);
			// The stroke still in progress is painted on top; path is null between ACTION_UP and
			// the next ACTION_DOWN.
			if (path != null) {
				canvas.drawPath(path, paint);
			}
		}

		/** 手繪開始 */
		private void touch_start(float x, float y) {

			path.moveTo(x, y);
			mX = x;
			mY = y;

		}

		/** 手繪移動 */
		private void touch_move(float x, float y) {

			// Example: from (10,10), a move to (16,12) gives dx 6, so quadTo(10,10,13,11) curves
			// toward the midpoint; a move to (12,11) gives dx 2 and dy 1, is skipped, and mX, mY
			// stay put.
			float dx = Math.abs(x - mX);
			float dy = Math.abs(mY - y);

			/** 當路徑記錄超出容差，記錄新路徑 */
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;
			}
		}

		/** 手繪結束 */
		private void touch_up() {

			// Extends the curve from its last midpoint to the final accepted point.
			path.lineTo(mX, mY);

			// Dot of radius 5 at the end point, drawn with the bitmap paint's default black fill.
			cacheCanvas.drawCircle(mX, mY, 5, cachebBitmapPaint);

			// Commits the stroke into the bitmap, so onDraw no longer needs the live path once it
			// is set to null.
			cacheCanvas.drawPath(path, paint);
			/** 路徑加入集合 */
			savePath.add(dp);
			/** 清除暫存路徑 */
			path = null;
		}
		/** 撤消手寫 */
		public void undo() {
			try{
		        // Replaces the bitmap with a new blank one of the stored size, using the same
		        // ALPHA_8 fallback as the constructor, then rebinds the canvas to it.
		        cachebBitmap = Bitmap.createBitmap(screenWidth,screenHeight,Bitmap.Config.ARGB_8888);
			}catch(Exception | OutOfMemoryError e){
				Log.i("com.priberio.apppayment", e.getMessage());
				System.gc();
				System.runFinalization();
				cachebBitmap = Bitmap.createBitmap(screenWidth,screenHeight,Bitmap.Config.ALPHA_8);
			}
			cacheCanvas.setBitmap(cachebBitmap);
			invalidate();
		}
		public Bitmap getCachebBitmap(){
			return cachebBitmap;
		}
		/** 重組軌跡*/
		public void redo(){
			// With no saved strokes only invalidate runs, leaving savePath and the bitmap as they
			// are.
			if(transSuccess.lastLandPath!=null&&transSuccess.lastLandPath.size()>0){
				// Copies the stored list, so a later Clear leaves transSuccess.lastLandPath as
				// it was confirmed.
				savePath = new ArrayList<DrawPath>(transSuccess.lastLandPath);
				DrawPath drawPath;
                Iterator<DrawPath> iter = transSuccess.lastLandPath.iterator();
                while (iter.hasNext()) { 
                    drawPath = iter.next();
                    // Each stroke is drawn with the Paint stored alongside it.
                    cacheCanvas.drawPath(drawPath.path, drawPath.paint);
            	}
                
			}
			invalidate();
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {

			float x = event.getX();
			float y = event.getY();
			// getAction is not masked, so only these three actions are handled; any other action
			// is ignored.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A new Path and DrawPath for each stroke; touch_start needs path to exist.
				path = new Path();
				
        		dp = new DrawPath();
        		
        		dp.path = path;
        		
        		dp.paint = paint;
        		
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
			
			// Returning true claims the gesture so the later MOVE and UP events reach this view.
			return true;
		}
	}

}
