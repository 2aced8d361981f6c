/*
 * SlidingDrawer whose handle can be pinned to one edge of the drawer, chosen by the handlePosition
 * XML attribute that is read once in the constructor. onLayout lets the parent lay everything out
 * first, then places the handle flush against the chosen edge at its measured size and keeps its
 * other coordinate. Center, or any unrecognized value, keeps the default placement.
 */
package jh.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

public class HandleDrawer extends SlidingDrawer {
	
	private final int HANDLE_CENTER = 0;
	private final int HANDLE_LEFT = 1;
	private final int HANDLE_RIGHT = 2;
	private final int HANDLE_TOP = 3;
	private final int HANDLE_BOTTOM = 4;
	private int handlePosition;

	public HandleDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HandleDrawer);
		// Falls back to center when the attribute is absent from the layout XML.
		handlePosition = a.getInt(R.styleable.HandleDrawer_handlePosition, HANDLE_CENTER);
		a.recycle();
	}

	public HandleDrawer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// Child layout coordinates are relative to this view, so the edges are 0 and width or
		// height. For example, with the drawer 300 wide and the handle measured at 60, RIGHT
		// places the handle from 240 to 300.
		int width = r - l;
        int height = b - t;

        // Move the handle to the configured edge; center keeps the default layout
        View handle = getHandle();
        int handleLeft = handle.getLeft();
        int handleTop = handle.getTop();
        int handleWidth = handle.getMeasuredWidth();
        int handleHeight = handle.getMeasuredHeight();
        
        if(handlePosition == HANDLE_LEFT){
        	handle.layout(0, handleTop, handleWidth, handleTop + handleHeight);
        	
        } else if(handlePosition == HANDLE_RIGHT){
        	handle.layout(width - handleWidth, handleTop, width, handleTop + handleHeight);
        	
        } else if(handlePosition == HANDLE_TOP){
        	handle.layout(handleLeft, 0, handleLeft + handleWidth, handleHeight);
        	
        } else if(handlePosition == HANDLE_BOTTOM){
        	handle.layout(handleLeft, height - handleHeight, handleLeft + handleWidth, height);
        	
        }
	}

}
