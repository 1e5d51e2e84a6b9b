/*
 * Popup that lets the user pick pen colour, stroke width, dash style and pencil or eraser for a
 * DrawingView, and shows the current choice as highlighted buttons. init wires every known button
 * to this class's onClick. onClick either forwards the click to an outside listener or applies the
 * setting to the DrawingView and refreshes the highlights shortly after. The same class also
 * serves a layout with textPhoto and textText buttons, which only an outside listener acts on.
 */
package de.brirazo.stabila.android.views;

import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.androidquery.util.AQUtility;

import de.brirazo.stabila.android.R;
import de.brirazo.stabila.android.classes.JQuery;

public class ToolPopup extends PopupWindow implements OnClickListener {
	
	private JQuery aq;
	private final DrawingView drawView;
	private OnClickListener clickListener;
	
	public ToolPopup(View contentView, final DrawingView drawView) {
		// Fixed width of 260 dip converted to pixels; the height wraps the content.
		super(contentView, AQUtility.dip2pixel(contentView.getContext(), 260), ViewGroup.LayoutParams.WRAP_CONTENT );
		this.drawView = drawView;
		
		init();
	}
	public void init() {
		aq = new JQuery(getContentView());

		aq.id(R.id.toolColorWhite).clicked(this)
		  .id(R.id.toolColorRed).clicked(this)
		  .id(R.id.toolColorBlack).clicked(this);
		aq.id(R.id.toolWidthSmall).clicked(this)
		  .id(R.id.toolWidthMedium).clicked(this)
		  .id(R.id.toolWidthBig).clicked(this);
		aq.id(R.id.toolStyleNormal).clicked(this)
		  .id(R.id.toolStyleDashed).clicked(this)
		  .id(R.id.toolStyleDotted).clicked(this);
		aq.id(R.id.toolPencil).clicked(this)
		  .id(R.id.toolEraser).clicked(this);
		
		// Highlights are set only when the layout contains the tool buttons; in a layout lacking
		// them, getView returns null and this step is skipped.
		if(aq.id(R.id.toolColorWhite).getView() != null) {
			setActivateStates();
		}
		
		aq.id(R.id.textPhoto).clicked(this)
		  .id(R.id.textText).clicked(this);
	}
	/**
	 * Presses the button that matches each current setting. Widths compare the paint's stroke
	 * width to 5, 10 and 15 dip in pixels with exact float equality, so any other width lights no
	 * width button. Pencil and eraser are marked by text colour instead: the active one takes the
	 * pressed-background colour and the other stays white.
	 */
	private void setActivateStates() {
		aq.id(R.id.toolColorWhite).getView().setPressed(drawView.getPaint().getColor() == Color.WHITE);
		aq.id(R.id.toolColorBlack).getView().setPressed(drawView.getPaint().getColor() == Color.BLACK);
		aq.id(R.id.toolColorRed).getView().setPressed(drawView.getPaint().getColor() == Color.RED);
		
		aq.id(R.id.toolStyleNormal).getView().setPressed(drawView.getDashStyle() == DrawingView.DashStyle.NORMAL);
		aq.id(R.id.toolStyleDashed).getView().setPressed(drawView.getDashStyle() == DrawingView.DashStyle.DASHED);
		aq.id(R.id.toolStyleDotted).getView().setPressed(drawView.getDashStyle() == DrawingView.DashStyle.DOTTED);
		
		aq.id(R.id.toolWidthSmall).getView().setPressed((drawView.getPaint().getStrokeWidth() == AQUtility.dip2pixel(getContentView().getContext(), 5)));
		aq.id(R.id.toolWidthMedium).getView().setPressed((drawView.getPaint().getStrokeWidth() == AQUtility.dip2pixel(getContentView().getContext(), 10)));
		aq.id(R.id.toolWidthBig).getView().setPressed((drawView.getPaint().getStrokeWidth() == AQUtility.dip2pixel(getContentView().getContext(), 15)));
		
		aq.id(R.id.toolPencil).getTextView().setTextColor(drawView.getEraser() ? Color.WHITE : getContentView().getResources().getColor(R.color.textview_background_pressed));
		aq.id(R.id.toolEraser).getTextView().setTextColor(drawView.getEraser() ? getContentView().getResources().getColor(R.color.textview_background_pressed) : Color.WHITE);
	}
	/**
	 * Deferred by 150 ms so the highlight is applied after the tapped button has finished its own
	 * press handling, which would otherwise clear the pressed state just set.
	 */
	private void setActivateStatesDelayed() {
		getContentView().postDelayed(new Runnable() {
			public void run() {
				setActivateStates();
			}
		}, 150);
	}
	/**
	 * With an outside listener set, that listener receives every click and none of the built-in
	 * handling runs.
	 */
	public void onClick(View view) {
		if(clickListener != null) {
			clickListener.onClick(view);
		}
		else {
			switch(view.getId()) {
				// Any colour, width or style choice also switches off the eraser and leaves the
				// popup open, while pencil and eraser close it.
				case R.id.toolColorWhite:
					drawView.setEraser(false);
					drawView.setColor(Color.WHITE);
					setActivateStatesDelayed();
					break;
				case R.id.toolColorBlack:
					drawView.setEraser(false);
					drawView.setColor(Color.BLACK);
					setActivateStatesDelayed();
					break;
				case R.id.toolColorRed:
					drawView.setEraser(false);
					drawView.setColor(Color.RED);
					setActivateStatesDelayed();
					break;
				case R.id.toolWidthSmall:
					drawView.setEraser(false);
					drawView.setWidth(5);
					setActivateStatesDelayed();
					break;
				case R.id.toolWidthMedium:
					drawView.setEraser(false);
					drawView.setWidth(10);
					setActivateStatesDelayed();
					break;
				case R.id.toolWidthBig:
					drawView.setEraser(false);
					drawView.setWidth(15);
					setActivateStatesDelayed();
					break;
				case R.id.toolStyleNormal:
					drawView.setEraser(false);
					drawView.setDashStyle(DrawingView.DashStyle.NORMAL);
					setActivateStatesDelayed();
					break;
				case R.id.toolStyleDashed:
					drawView.setEraser(false);
					drawView.setDashStyle(DrawingView.DashStyle.DASHED);
					setActivateStatesDelayed();
					break;
				case R.id.toolStyleDotted:
					drawView.setEraser(false);
					drawView.setDashStyle(DrawingView.DashStyle.DOTTED);
					setActivateStatesDelayed();
					break;
				case R.id.toolPencil:
					drawView.setEraser(false);
					this.dismiss();
					break;
				case R.id.toolEraser:
					drawView.setEraser(true);
					this.dismiss();
					break;
			}
		}
	}
	/**
	 * Passing null restores the built-in handling.
	 */
	public void setOnClickedListener(OnClickListener listener) {
		this.clickListener = listener;
	}
}
