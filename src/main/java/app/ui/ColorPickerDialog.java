/*
 * Builds an alert dialog for picking a colour from a hue and saturation wheel plus a brightness
 * bar, with a preview swatch and a checkbox to store the pick as the default. Touches on the wheel
 * report a colour to the bar, which keeps its own brightness and reports the combined colour back;
 * that callback updates selectedColor and the preview. OK passes selectedColor to the caller's
 * listener and writes either it or 0 to the "color" preference.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class ColorPickerDialog extends AlertDialog 
{
	private final ColorListener listener;

	private int selectedColor;

	private ColorWheel colorWheel;
	private ValueBar valueBar;
	private View colorPreview;
	CheckBox defaultCheckBox;
	final SharedPreferences mSettings;

	public ColorPickerDialog(Context context, int initialColor, ColorListener listener) {
		super(context);

		this.selectedColor = initialColor;
		this.listener = listener;

		mSettings = PreferenceManager.getDefaultSharedPreferences(getContext());
		colorWheel = new ColorWheel(context);
		valueBar = new ValueBar(context);

		// Sizes are given in dp and multiplied by the display density; at density 2, margin is 10
		// px and padding 2 px.
		int margin = (int) (5.0f * context.getResources().getDisplayMetrics().density);
		int padding = (int) (1.0f * context.getResources().getDisplayMetrics().density);

		RelativeLayout content = new RelativeLayout(context);

		RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp0.bottomMargin = (int) (5.0f * context.getResources().getDisplayMetrics().density);

		colorWheel.setListener(new ColorListener() {
			@Override
			public void onColorChanged(Integer value) {
				// Passing true keeps the bar's current brightness, so choosing a new hue on the
				// wheel doesn't reset it.
				valueBar.setColor(value,true);
			}
		});

		colorWheel.setColor(initialColor);

		// Ids 1, 2 and 3 let the RelativeLayout rules below place each view BELOW the one before
		// it.
		colorWheel.setId(1);
		content.addView(colorWheel, lp0);

		int valueHeight = (int) (30.0f * context.getResources().getDisplayMetrics().density);
		FrameLayout valueBarContainer = new FrameLayout(context);
		valueBarContainer.setBackgroundColor(Color.BLACK);
		valueBarContainer.setPadding(padding, padding, padding, padding);
		valueBarContainer.setId(2);

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, valueHeight + padding * 2);
		lp1.bottomMargin = (int) (5.0f * context.getResources().getDisplayMetrics().density);
		lp1.addRule(RelativeLayout.BELOW, 1);
		content.addView(valueBarContainer, lp1);

		// Passing false takes brightness from initialColor; the bar's listener is attached only on
		// the next line, so this call fires no callback.
		valueBar.setColor(initialColor,false);
		valueBar.setListener(new ColorListener() {
			@Override
			public void onColorChanged(Integer value) {
				// After construction this is the only place selectedColor changes, so the value OK
				// confirms always includes the bar's brightness.
				ColorPickerDialog.this.selectedColor = value;
				colorPreview.setBackgroundColor(value);
			}
		});
		valueBarContainer.addView(valueBar);

		FrameLayout colorPreviewContainer = new FrameLayout(context);
		colorPreviewContainer.setBackgroundColor(Color.BLACK);
		colorPreviewContainer.setId(3);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(100, valueHeight + padding * 2);
		colorPreviewContainer.setPadding(padding, padding, padding, padding);
		lp2.bottomMargin = (int) (5.0f * context.getResources().getDisplayMetrics().density);
		lp2.addRule(RelativeLayout.BELOW, 2);
		content.addView(colorPreviewContainer, lp2);

		colorPreview = new View(context);
		colorPreview.setBackgroundColor(selectedColor);
		colorPreviewContainer.addView(colorPreview);
		
		FrameLayout checkBoxContainer = new FrameLayout(context);
		defaultCheckBox = new CheckBox(context);
		defaultCheckBox.setId(4);
		defaultCheckBox.setText("Set Default Color");	
		defaultCheckBox.setTextSize(22);
		defaultCheckBox.setScaleX(0.7f);
		defaultCheckBox.setScaleY(0.7f);
		defaultCheckBox.setChecked(false);

		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT,valueHeight + padding * 2);
		lp3.addRule(RelativeLayout.BELOW, 2);
		lp3.addRule(RelativeLayout.LEFT_OF,3);
		lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		content.addView(checkBoxContainer, lp3);
		checkBoxContainer.addView(defaultCheckBox);

		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), buttonListener);
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), buttonListener);

		setView(content, margin, margin, margin, margin);
	}

	private DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			case DialogInterface.BUTTON_POSITIVE:
				// The listener always receives the chosen colour; the checkbox only decides what
				// is stored under "color": the colour when checked, otherwise 0.
				listener.onColorChanged(selectedColor);
				SharedPreferences.Editor editor = mSettings.edit();
				int color=selectedColor;
				if(defaultCheckBox.isChecked())
				{
					color=selectedColor;
				}
				else
				{
					color=0;
				}
				editor.putInt("color",color);
				editor.commit();
				dialog.dismiss();
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				dialog.dismiss();
				listener.onColorChanged(Color.WHITE);
				
			default:
				break;
			}
		}
	};

	/**
	 * Colour callback used inside the dialog between wheel and bar, and by the caller to receive
	 * the colour confirmed with OK.
	 */
	public interface ColorListener {
		public void onColorChanged(Integer color);
	}

	private static class ColorWheel extends View {

		private final Context context;
		
		private Paint paint = new Paint();
		private Bitmap bitmap;
		private ColorListener listener;
		private Rect bounds;
		private int markerOffset;
		private float center;
		private float radius;

		private float innerRadius;
		private float outerRadius;
		private float ringWidth;

		private int columns;
		private int rows;
		private int cellSize;
		private int markerSize;

		private int[] samples;
		private int[] pixels;

		float[] hsv = new float[] {0.0f, 0.0f, 1.0f};
		private Point selector = new Point();

		public ColorWheel(Context context)
		{
			super(context);
			this.context = context;
			initPaint();
		}

		/**
		 * Hue is the atan2 angle shifted by 180 degrees into 0 to 360, and saturation the distance
		 * over radius clamped to 0..1; a point straight right of the centre gives angle 0, so hue
		 * 180. The result is written into the passed array, which the touch handler supplies as
		 * the wheel's own hsv, so the marker follows the touch.
		 */
		public int colorAt(int x, int y, float[] hsv) {
			int dx = (int) (x - center);
			int dy = (int) (y - center);

			double di = Math.sqrt(dx*dx + dy*dy);
			hsv[0] = (float) (Math.atan2(dy, dx) / Math.PI * 180) + 180;
			hsv[1] = Math.max(0f, Math.min(1f, (float) (di / radius)));

			return Color.HSVToColor(hsv);
		}

		/**
		 * Only updates the hsv state onDraw uses to place the marker; the wheel bitmap is not
		 * re-rendered.
		 */
		public void setColor(int color) {
			// figure out location
			Color.colorToHSV(color, hsv);
			invalidate();
		}

		public void setListener(ColorListener listener) {
			this.listener = listener;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, null, bounds, null);

				// Inverts colorAt: because colorAt added 180 degrees, negating cos and sin
				// restores the direction, and saturation times radius gives the distance from
				// center inside bounds.
				float ang = hsv[0] / 180 * (float) Math.PI;
				selector.x = bounds.left + (int) (-(float) Math.cos(ang) * hsv[1] * radius + center);
				selector.y = bounds.top + (int) (-(float) Math.sin(ang) * hsv[1] * radius + center);

				canvas.drawLine(selector.x - markerSize, selector.y, selector.x + markerSize,
						selector.y, paint);
				canvas.drawLine(selector.x, selector.y - markerSize, selector.x,
						selector.y + markerSize, paint);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// custom view that we want to stay square, no matter what
			int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
			setMeasuredDimension(size, size);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);

			bounds = new Rect(markerOffset, markerOffset, w - markerOffset, h - markerOffset);
			bitmap = Bitmap.createBitmap(w - markerOffset * 2, h - markerOffset * 2, Bitmap.Config.ARGB_8888);

			// center and radius are in pixels, while outerRadius and innerRadius count cells; at
			// density 2 a 300 px view gives markerOffset 5, bounds 290 px and cellSize 4, so 72
			// columns and outerRadius 36.
			center = Math.min(bounds.width(), bounds.height()) / 2;
			radius = center * 0.97f;
			columns = bounds.width() / cellSize;
			rows = bounds.height() / cellSize;

			outerRadius = Math.min(columns, rows) / 2;
			innerRadius = outerRadius * 0.97f;
			ringWidth = outerRadius - innerRadius;

			samples = new int[columns * rows];
			pixels = new int[bounds.width() * bounds.height()];
			renderWheel();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Down and move both pick the colour under the finger and consume the event; the
			// listener gets the colour before invalidate redraws the marker.
			switch(event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_DOWN:
				if (listener != null){
					listener.onColorChanged(colorAt((int) event.getX(), (int) event.getY(), hsv));
				}
				invalidate();
				return true;
			}
			return super.onTouchEvent(event);
		}

		private void initPaint() {
			// cellSize is 2 dp and serves both as the marker's stroke width and as the pixel size
			// of one wheel sample.
			cellSize = (int) (2f * context.getResources().getDisplayMetrics().density);
			markerSize = (int) (5f * context.getResources().getDisplayMetrics().density);

			paint.setStrokeWidth(cellSize);

			markerOffset = markerSize/2;
		}

		private void renderWheel() {
			int width = bounds.width();
			int height = bounds.height();

			// Samples run row by row, columns to a row; since y starts at -outerRadius and every
			// row start increments it, index 0 begins at y = -outerRadius + 1.
			int x = (int) -outerRadius;
			int y = (int) -outerRadius;
			float[] hsv = {0f, 0f, 1f};

			// create a wheel of colors so we can easily
			// build our color bitmap

			for(int i = 0; i < samples.length; ++i) {
				if (i % columns == 0) {
					x = (int) -outerRadius;
					++y;
				}
				else {
					++x;
				}
				double di = Math.sqrt(x*x + y*y);

				if (di <= outerRadius) {
					hsv[0] = (float) (Math.atan2(y, x) / Math.PI * 180) + 180;
					// Saturation divides by innerRadius, so it reaches 1 at the inner edge and
					// goes past 1 in the ring beyond, where alpha falls linearly from 255 to 0
					// across ringWidth.
					hsv[1] = (float) (di / innerRadius);
					int alpha = 255;
					//smoothen
					if (di > innerRadius) {
						alpha = 255 - (int) ((di - innerRadius) / ringWidth * 255);
					}

					samples[i] = Color.HSVToColor(alpha,hsv);

				}
				else {
					samples[i] = Color.TRANSPARENT;
				}
			}

			// paint on the bitmap from those samples, one sample per cell

			for(x = 0; x < width; ++x) {
				// might be faster to use Canvas.drawPoints?
				// but allocating the array of points could be expensive

				int ix = x / cellSize;
				if (ix >= columns) ix = columns - 1;

				for(y = 0; y < height; ++y) {
					int iy = y / cellSize;
					if (iy >= rows) iy = rows - 1;

					pixels[x*height + y] = samples[ix*rows + iy];
				}
			}

			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

			invalidate();
		}
	}

	/**
	 * Draws a one-pixel-high brightness gradient for the current hue and saturation, stretched to
	 * the view's height, with a grey handle at the current value; touches set hsv[2] from the x
	 * position.
	 */
	private static class ValueBar extends View {

		private Rect srcRect, dstRect;
		private Bitmap bitmap;
		private int[] pixels;
		private ColorListener listener;

		float[] hsv = new float[] {0.0f, 0.0f, 1.0f};

		public ValueBar(Context context) {
			super(context);
		}

		/**
		 * With reset true the old brightness survives the conversion, so a wheel colour of value 1
		 * becomes value 0.4 when the bar sits at 0.4. The listener fires on every call, even when
		 * the colour is unchanged.
		 */
		public void setColor(int color,boolean reset) {
			float val=hsv[2];
			Color.colorToHSV(color, hsv);
			// keep the current value (brightness) when asked to
			if(reset){hsv[2]=val;}

			if (listener != null) {
				listener.onColorChanged(Color.HSVToColor(hsv));
			}
			updatePixels();
		}

		public void setListener(ColorListener listener) {
			this.listener = listener;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, srcRect, dstRect, null);
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			srcRect = new Rect(0, 0,
					w, 1);
			dstRect = new Rect(0, 0, w, h);
			bitmap = Bitmap.createBitmap(w, 1, Bitmap.Config.ARGB_8888);
			pixels = new int[w];
			updatePixels();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch(event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_DOWN:
				// Brightness is x over the bitmap width, with x clamped to 0 through width-1; x =
				// 150 on a 300 px bar gives 0.5, and touches past the right edge give 299/300.
				float val = Math.max(0, Math.min(bitmap.getWidth() - 1, (int) event.getX()) / (float) bitmap.getWidth());

				if( hsv[2] != val) {
					hsv[2] = val;
					if (listener != null) {
						listener.onColorChanged(Color.HSVToColor(hsv));
					}
					updatePixels();
					invalidate();
				}
				return true;
			}
			return super.onTouchEvent(event);
		}

		private void updatePixels() {
			if (bitmap == null) return;

			int w = getWidth();

			float[] hsvValue = new float[] {hsv[0], hsv[1], 1.0f};
			float value = hsv[2];
			float prevValue = 0;

			// handle is the pixel column of the current value; columns handle-1 to handle+1 are
			// painted as the handle.
			int handle = (int) (value * w);
			float dv = 1.0f / (float) w;

			for(int x = 0; x < w; ++x) {

				// Brightness rises by 1/w per column starting at 1/w, so the last column reaches
				// about 1.
				prevValue += dv;
				if (x < handle-1 || x > handle+1) {
					hsvValue[2] = prevValue;
					pixels[x] = Color.HSVToColor(hsvValue);
				}
				else {
					// The handle is an opaque grey that darkens as the gradient brightens:
					// multiplying by 0x010101 copies the byte into red, green and blue, and
					// subtracting 0x1000000 wraps the int so alpha becomes 0xFF; brightness 0.5
					// gives 128 and so 0xFF808080.
					int darker = 255 - (int) (255 * prevValue);
					darker *= 0x010101;
					darker -= 0x1000000;
					pixels[x] = darker;
				}
			}
			bitmap.setPixels(pixels, 0, w, 0, 0, w, 1);
			invalidate();
		}


	}
}
