/*
 * Turns touch gestures on an ImageView into image zoom and pan, or into camera pan/tilt commands.
 * SetRender attaches the nested listener to a view. SetImageSize supplies the bitmap size used for
 * fitting and edge clamping, and the SetPTZController methods supply the tunnel, channel and flip
 * flags. onTouch keeps the gesture state in the listener's fields: pinches drive the view's image
 * matrix in MATRIX scale type, and one-finger drags go through OnRenderViewSliding, which pans the
 * matrix when zoomed and otherwise sends throttled PTZ commands. After each handled event the
 * matrix translation is clamped against the view's edges.
 */
package com.torsavio.partial;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;

/**
 * <h1>支援手勢操作(點擊兩下縮放/拖拉移動/雙指拖拉放大縮小)</h1>
 */
public class RenderTools
{
	private RenderTools _thisIterator=this;

	private RenderTools()
	{
	}

	/**
	 * 處理 ImageView 雙點縮放和拖拉移動
	 */
	public static class DefaultRenderViewTouchListener implements View.OnTouchListener
	{
		/**
		 * Channel passed to every PTZ command; both setters raise negative values to 0.
		 */
		private int _Channel = -1;
		private P2PTunnel _Tunnel =null;
		private boolean _IsPTZFlipV = true;
		private boolean _IsPTZFlipH = true;
		/**
		 * Gates the double-tap zoom toggle in ACTION_DOWN.
		 */
		private boolean _IsDBClickEnable =false;
		private long _PrevSetPTZTimeTick = 0;													//起始時間 (控制送 PTZ 的間距時間)
		/**
		 * Scale type the view had before SetRender took it over, restored when the view is
		 * released.
		 */
		private ImageView.ScaleType _OriginalScaleType =ImageView.ScaleType.FIT_CENTER;
		private int _ImageWidth = 0;
		private int _ImageHeight = 0;

		public ImageView _Monitor =null;
		/**
		 * Not used as a rectangle: left/top hold the drag anchor and right/bottom the current
		 * finger position, both in thousandths of a pixel so sub-pixel moves survive the int
		 * fields; -1 in left/top means no anchor yet.
		 */
		public Rect _MonitorSildeRect = new Rect();
		/**
		 * 0 means no reference distance yet; it is reset on each ACTION_POINTER_UP.
		 */
		public float _ZoomInitRuler = 0;       													//初始兩指的距離,滑動時的初始值
		/**
		 * Time of the last single tap; a second ACTION_DOWN within 250 ms of it counts as a double
		 * tap.
		 */
		public long _MonitorPrevClickTick = 0;
		public float _MaxScaleFactor = 6.0f; 													//最多放大多少倍
		/**
		 * Time of the last ACTION_DOWN; ACTION_MOVE events within 200 ms of it are ignored.
		 */
		public long downTime = 0;
		/**
		 * When false, drags on an unzoomed view send no PTZ commands.
		 */
		private boolean isSlide = false;
		
		public void setIsSlide(boolean isSlide) {
			this.isSlide = isSlide;
		}

		/**
		 * 設定要處理的 object (ImageView)
		 * @param render 可允許縮放的控制項(ImageView)
		 */
		public void SetRender(ImageView render)
		{
			if(_Monitor != null)                                                                //清除前一個 Listener (並將 scaleType 設回去)
			{
				_Monitor.setOnTouchListener(null);
				_Monitor.setScaleType(_OriginalScaleType);
				// Lets the old parent intercept touches again, undoing the request onTouch makes
				// on every event.
				if(_Monitor.getParent() != null)
					_Monitor.getParent().requestDisallowInterceptTouchEvent(false);
				_Monitor = null;
			}
			_Monitor = render;
			// Passing null only detaches the previous view.
			if(_Monitor != null)
			{
				_OriginalScaleType = _Monitor.getScaleType();
				_Monitor.setOnTouchListener(this);
				// Starts from an identity matrix so zoom state from a previous view does not carry
				// over.
				_Monitor.setImageMatrix(null);
				_Monitor.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
		}

		/**
		 * Set Bitmap image size
		 * @param w width
		 * @param h height
		 */
		public void SetImageSize(int w, int h)
		{
			// Needed for zoom fitting and edge clamping; while either size is 0 the clamp after
			// the gesture switch is skipped.
			this._ImageWidth = w;
			this._ImageHeight = h;
		}

		/**
		 * 設定拖拉時對攝影機控制的 PTZ 資訊
		 * @param ch 通道
		 * @param channel 客戶端通道
		 * @param isPTZFlip 是否有產生 Flip
		 */
		public void SetPTZControllerV(int ch, P2PTunnel channel, boolean isPTZFlip)
		{
			// Shares channel and tunnel with SetPTZControllerH, so the last call of either decides
			// them; only the vertical flag is its own.
			try
			{
				_Channel = ch;
				_Tunnel = channel;
				_IsPTZFlipV = isPTZFlip;
				if(_Channel < 0)
				{
					_Channel = 0;
				}
			}
			catch(Exception e1)
			{
				Tools.ExceptionMsgPrintOut(e1,new Object(){}.getClass());
			}
		}
		
		/**
		 * Same as SetPTZControllerV but sets the horizontal mirror flag, which swaps the
		 * left/right commands in OnRenderViewSliding.
		 */
		public void SetPTZControllerH(int ch, P2PTunnel channel, boolean isPTZMirror)
		{
			try
			{
				_Channel = ch;
				_Tunnel = channel;
				_IsPTZFlipH = isPTZMirror;
				if(_Channel < 0)
				{
					_Channel = 0;
				}
			}
			catch(Exception e1)
			{
				Tools.ExceptionMsgPrintOut(e1,new Object(){}.getClass());
			}
		}

		/** Determine the space between the first two fingers */
		public float getDistance(MotionEvent event) 
		{	
			try
			{
				double x = event.getX(0) - event.getX(1);
				double y = event.getY(0) - event.getY(1);
				// Euclidean distance between pointers 0 and 1: pointers at (0,0) and (30,40) give
				// 50. If reading the pointers throws, it logs and returns -1.
				return (float) Math.sqrt(x * x + y * y);
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
				return -1;
			}
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) 
		{
			try
			{
				if(_Monitor == null)
				{
					return false;
				}
					
				switch (event.getActionMasked()) 
				{
					case MotionEvent.ACTION_DOWN:
						// Clears the drag anchor so the first move of this gesture sets a new one.
						_MonitorSildeRect.left = -1;
						_MonitorSildeRect.top = -1;
						downTime = System.currentTimeMillis();
						long clickTimeTick = System.currentTimeMillis();
						// Resetting the tick to 0 after a double tap keeps a third quick tap from
						// toggling again.
						if((clickTimeTick - _MonitorPrevClickTick) < 250 && _Monitor != null && _IsDBClickEnable)
						{
							_MonitorPrevClickTick = 0;
							if (_Monitor.getScaleType() == ImageView.ScaleType.MATRIX)
							{
								_Monitor.setImageMatrix(null);
								_Monitor.setScaleType(ImageView.ScaleType.FIT_CENTER);
								_Monitor.postInvalidate();
							}
							else			
							{
								Matrix matrix=new Matrix();
								// Scales 3x about the touch point offset by half the view size: a
								// tap at (700,400) in a 1000x600 view pivots at (200,100).
								matrix.postScale(3, 3, event.getX(0) - view.getWidth() / 2, event.getY(0) - view.getHeight() / 2);
								_Monitor.setScaleType(ImageView.ScaleType.MATRIX);
								_Monitor.setImageMatrix(matrix);
								_Monitor.postInvalidate();
							}
						}
						else
						{
							_MonitorPrevClickTick = clickTimeTick;
						}
						break;
				    case MotionEvent.ACTION_POINTER_DOWN:
						_Monitor.setScaleType(ImageView.ScaleType.MATRIX);															    //先設定為 MATRIX, 才可操作其他功能
						break;
					case MotionEvent.ACTION_POINTER_UP:
						// Drops the pinch reference so the next pinch measures from its own start.
						_ZoomInitRuler = 0;
						if(_Monitor.getImageMatrix() != null)
						{
							float[] values = new float[9];
							_Monitor.getImageMatrix().getValues(values);
							// Snaps back to FIT_CENTER if the zoomed image is no wider than the
							// view: scale 0.5 on a 1280-wide bitmap gives 640, which fits a
							// 1080-wide view.
							if(values[0] * _ImageWidth <= _Monitor.getWidth())
							{
								_Monitor.setImageMatrix(null);
								_Monitor.setScaleType(ImageView.ScaleType.FIT_CENTER);
								_Monitor.postInvalidate();
							}
						}
						break;
					case MotionEvent.ACTION_MOVE:
						if(System.currentTimeMillis() - downTime > 200){
							//缩放
							if (_Monitor.getScaleType() == ImageView.ScaleType.MATRIX && event.getPointerCount() > 1)
							{
								float ruler = getDistance(event);                                                             //計算兩指間距
								if(_ZoomInitRuler == 0)
								{
									_ZoomInitRuler = ruler;                                                                   //第一次放兩指
								}
								// Near-zero distances, and the -1 error value from getDistance,
								// are ignored.
								if (ruler > 5f) 
								{
									float scale = ruler / _ZoomInitRuler;
									float[] values = new float[9];
									values[Matrix.MSCALE_X] = 1;                                                              //多給一個預設值，避免第一次就產生除零運算(MSCALE_X = 0)
									if(_Monitor.getImageMatrix() != null)
									{
										_Monitor.getImageMatrix().getValues(values);
									}
									// Damps the pinch ratio: scale 2.5 gives 2, scale 0.7 gives
									// 0.8.
									float reScale = (scale - 1) / 1.5f + 1;                     //1.5 為縮放加速度
									// If zooming out would leave the image narrower than the view,
									// the scale is set to fit the width exactly (1080 / 1920 =
									// 0.5625); the pinch reference is not moved here, so later
									// ratios still measure from the last accepted step.
									if(_ImageWidth * (values[Matrix.MSCALE_X] * reScale) <= _Monitor.getWidth())
									{
										values[Matrix.MSCALE_X] = _Monitor.getWidth() * 1f / this._ImageWidth;
										values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_X];
										_Monitor.getImageMatrix().setValues(values);
									}
									else
									{	
										// Caps the total scale: current 4 with reScale 2 would
										// reach 8, so reScale becomes 6 / 4 = 1.5.
										if(values[Matrix.MSCALE_X] * reScale > _MaxScaleFactor) // 最多放大 _MaxScaleFactor 倍
										{
											reScale = _MaxScaleFactor / values[Matrix.MSCALE_X];
										}
										// The reference moves to the current distance, so each
										// move applies only the change since the previous one.
										_ZoomInitRuler = ruler;
										_Monitor.getImageMatrix().postScale(reScale, reScale, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);// 缩放中心取两指中点												
									}
									_Monitor.postInvalidate();
								}
							}
							else if (event.getPointerCount() == 1) //一指拖动
							{								
								// Positions are stored times 1000, so the threshold of 3 below is
								// 0.003 px: x moving from 100.500 to 100.504 gives 100500 to
								// 100504, a slide of 0.004.
								_MonitorSildeRect.right = (int)(event.getX(0) * 1000);
								_MonitorSildeRect.bottom = (int)(event.getY(0) * 1000);
								if(_MonitorSildeRect.left < 0)
								{
									_MonitorSildeRect.left = _MonitorSildeRect.right;
								}
								if(_MonitorSildeRect.top < 0)
								{
									_MonitorSildeRect.top = _MonitorSildeRect.bottom;
								}
								int SildeX = _MonitorSildeRect.right - _MonitorSildeRect.left;
								int SildeY = _MonitorSildeRect.bottom - _MonitorSildeRect.top;
								if(Math.abs(SildeX) > 3 || Math.abs(SildeY) > 3)
								{
									// The anchor resets only when the slide was consumed; a false
									// return keeps it, so the offset keeps growing until a pan or
									// command goes out.
									if(OnRenderViewSliding(SildeX / 1000f, SildeY / 1000f))
									{
										_MonitorSildeRect.left = -1;
										_MonitorSildeRect.top = -1;
									}
								}
							}
						}
						break;
				}
				// Runs after every event while zoomed, once the bitmap size is known.
				if (_Monitor.getScaleType() == ImageView.ScaleType.MATRIX && _ImageWidth > 0 && _ImageHeight > 0) 
				{
					float[] values = new float[9];
					if(_Monitor.getImageMatrix() != null)
					{
						_Monitor.getImageMatrix().getValues(values);       												// X 的移動不可大於 0
						// A positive offset would leave a gap at the left or top, so it is pulled
						// to 0.
						if(values[Matrix.MTRANS_X] >= 0)
						{
							values[Matrix.MTRANS_X] = 0;
						}
						if(values[Matrix.MTRANS_Y] >= 0)
						{
							values[Matrix.MTRANS_Y] = 0;
						}
						float viewTmpWidth = _ImageWidth * values[Matrix.MSCALE_X];
						float viewTmpHeight = _ImageHeight * values[Matrix.MSCALE_Y];										// X 的移動不可小於 Monitor 的寬 - 畫面寬
                        // If the right edge falls inside the view, the image is shifted to meet
                        // it: scaled width 2000, view 1080 and offset -1000 give 1000 ≤ 1080, so
                        // the offset becomes -920. This runs after the left check, so an image
                        // narrower than the view ends at offset view minus image (800 in 1080
                        // gives 280), aligned right.
                        if (values[Matrix.MTRANS_X] + viewTmpWidth <= _Monitor.getWidth())
						{
							values[Matrix.MTRANS_X] = _Monitor.getWidth() - viewTmpWidth;
						}
                        if (values[Matrix.MTRANS_Y] + viewTmpHeight <= _Monitor.getHeight())
						{
							values[Matrix.MTRANS_Y] = _Monitor.getHeight() - viewTmpHeight;
						}
						_Monitor.getImageMatrix().setValues(values);
					}
				}
				// Keeps the parent from taking over the gesture; the listener then consumes the
				// event by returning true.
				_Monitor.getParent().requestDisallowInterceptTouchEvent(true);
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
			}
			return true;
		}
		
		/** 滑動目前 render view 中的圖片 (縮放狀態) 或是對通道發送 PTZ 指令 (原始尺寸顯示圖片狀態) */
		public boolean OnRenderViewSliding(float scrollX, float scrollY)
		{
			try
			{
				// The return value tells onTouch whether the offset was consumed: true after
				// panning or sending a command, false when sliding is disabled, the tunnel is
				// missing or 300 ms have not passed.
				if(_Monitor == null)
				{
					return true;
				}
				if (_Monitor.getScaleType() == ImageView.ScaleType.MATRIX)
				{
					_Monitor.getImageMatrix().postTranslate(scrollX, scrollY);
					_Monitor.postInvalidate();
				}
				else
				{
					if(!isSlide)
						return false;
					long nowTimeTick = System.currentTimeMillis();
					if (_Tunnel != null && nowTimeTick - _PrevSetPTZTimeTick > 300) 							// 控制 PTZ 的間距時間,每 0.3 秒發送一次
					{
						_PrevSetPTZTimeTick = nowTimeTick;
						// The dominant axis picks the command; equal magnitudes count as vertical.
						boolean IsDirectH = Math.abs(scrollX) > Math.abs(scrollY);
						// 水平方向依 Mirror 設定決定 PTZ 指令 3 / 6
						if(IsDirectH && scrollX > 0)
						{
							// With the mirror flag set, a rightward drag (scrollX > 0) sends 3 and
							// a leftward one 6; clearing the flag swaps them.
							_Tunnel.SetPTZ(_Channel, _IsPTZFlipH ? 3 : 6, 8, 100);
						}
						if(IsDirectH && scrollX < 0)
						{
							_Tunnel.SetPTZ(_Channel, _IsPTZFlipH ? 6 : 3, 8, 100);
						}
						// 垂直方向依 Flip 設定決定 PTZ 指令 1 / 2
						if(!IsDirectH && scrollY > 0)
						{
							// With the flip flag set, a downward drag (scrollY > 0) sends 1 and an
							// upward one 2; clearing the flag swaps them.
							_Tunnel.SetPTZ(_Channel, _IsPTZFlipV ? 1 : 2, 8, 100);
						}
						if(!IsDirectH && scrollY < 0)
						{
							_Tunnel.SetPTZ(_Channel, !_IsPTZFlipV ? 1 : 2, 8, 100);
						}
					} 
					else
					{
						return false;
					}
				}
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
			}
			return true;
		}
    }
}
