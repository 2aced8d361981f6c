package jh.widget;

public final class R {

	 public static final class attr {
		 public static final int handlePosition = 0x7f010000;
	 }
	 
	 public static final class id{
		 public static final int center = 0X7f020000;
		 public static final int left = 0X7f020001;
		 public static final int right = 0X7f020002;
		 public static final int top = 0X7f020003;
		 public static final int bottom = 0X7f020004;
	 }
	 
	 public static final class styleable {
		 public static final int[] HandleDrawer = {
		 	R.attr.handlePosition
		 };
		 public static final int HandleDrawer_handlePosition = 0;
		 
	 }
}
