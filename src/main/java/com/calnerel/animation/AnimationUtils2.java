package com.calnerel.animation;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * Builds a full-window overlay and runs a "fly to" animation of a view across it.
 */
public class AnimationUtils2 {

	/**
	 * Milliseconds shared by the rotate, scale and translate parts, so they finish together.
	 */
	public static int animationDuration = 1000;

	
	/**
	 * The overlay is added to the window's decor view, so it draws above the activity content;
	 * nothing here removes it.
	 */
	public static FrameLayout createOverlay(final Activity ctx) {
		// Add an overlay layout to the current window
		ViewGroup rootView = (ViewGroup)ctx.getWindow().getDecorView();
		FrameLayout overlay = new FrameLayout(ctx);
		overlay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		overlay.setBackgroundResource(android.R.color.transparent);
		rootView.addView(overlay);
		return overlay;
	}
	
	/**
	 * Add a view to overlay of acticity based on position
	 */
	public static View addViewAt(final Context ctx, ViewGroup overlay, View view, final int[] position) {

		// Start position X/Y
		final int startX = position[0];
		final int startY = position[1];

		// Add the new view to the overlay
		overlay.addView(view);
		
		// Set view params
		int sizeView = AnimationUtils2.dpToPx(ctx, 90);
		// The view is a 90 dp square whose top-left corner sits at position, in overlay
		// coordinates.
		FrameLayout.LayoutParams startParams = new FrameLayout.LayoutParams(sizeView, sizeView);
		startParams.leftMargin = startX;
		startParams.topMargin = startY;
		// These 5s are raw pixels, not dp.
		view.setPadding(5, 5, 5, 5);
		view.setLayoutParams(startParams);
		return view;
	}
	
	public static int dpToPx(Context context, float dp){
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to nearest; e.g. 90 dp at density 2.625 gives 236.25
		// + 0.5 = 236.75, so 236 px.
		return (int) (dp * scale + 0.5f);
	}
	
	/**
	 * Animate a view from start position to end position
	 * @param ctx Context of activity
	 * @param overlay Overlay of activity
	 * @param image new view
	 * @param start Start position (x, y)
	 * @param end End position (x, y)
	 * @param listener Listener for end animation
	 */
	public static void animateFlyTo(Context ctx, ViewGroup overlay, final View image, int[] start, int[] end, Animation.AnimationListener listener) {
		
		// Only ctx and overlay are checked; null image, start or end arrays still throw.
		if (ctx == null || overlay == null)
			return;
		
		// Shrinks from 1.5x to nothing around a point 10% in from the view's top-left corner.
		Animation anim = new ScaleAnimation(1.5f, 0f, 1.5f, 0f, Animation.RELATIVE_TO_SELF, 0.1f, Animation.RELATIVE_TO_SELF, .1f);
		anim.setDuration(animationDuration);
		anim.setFillAfter(true);
				
		// Add the new view to the overlay
		addViewAt(ctx, overlay, image, start);
		
		// x, y translation animation
		int startXpos = start[0];
		int endXpos = end[0];
		int startYpos = start[1];
		int endYpos = end[1];
		
		// Each offset is the difference between end and start; e.g. start y 400 and end y 100
		// give -300, moving up.
		Animation translate = new TranslateAnimation(0, endXpos - startXpos, 0, endYpos - startYpos);
		Animation rotate = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		
		rotate.setDuration(animationDuration);
				
		translate.setDuration(animationDuration);
		
		// true makes all three parts share one interpolator; fill-after leaves the view in its end
		// state.
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setFillAfter(true);
		animationSet.addAnimation(rotate);		
		animationSet.addAnimation(anim);
		animationSet.addAnimation(translate);
		animationSet.setAnimationListener(listener);

		image.startAnimation(animationSet);
	}
	
}
