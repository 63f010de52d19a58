/*
 * Shows colored custom toasts, unless the "show_alerts" preference is false. Every overload ends
 * in the seven-argument AlertToast, which inflates the layout and applies text, color, gravity and
 * duration. The four-argument String form takes gravity from the "alert_position" preference. The
 * Error, Info and Warn variants fix red, dark green or orange and default to a long duration, and
 * resource-id forms resolve text with getString first.
 */
package radix.android.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import radix.android.activationlib.R;

public class UITools {
	/**
	 * The preference is read on every call and defaults to true, so alerts stop only when it is
	 * explicitly false; returning before inflation means nothing is built when they are off.
	 */
	public static void AlertToast(Context context,String message,int color,int duration,int gravity,int xOffset, int yOffset) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean showAlerts =sp.getBoolean("show_alerts", true);
		if(!showAlerts) return;
		LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		View toastView = inflater.inflate(R.layout.toast_layout, null);
		TextView tv = (TextView)toastView.findViewById(R.id.toasTextView);
		// The float overload of setTextSize is in scaled pixels, so this text follows the user's
		// font scale.
		tv.setTextSize(20);
		tv.setText(message);
		tv.setTextColor(color);
		Toast toast = new Toast(context);
		toast.setGravity(gravity, xOffset,yOffset);
		toast.setDuration(duration);
		toast.setView(toastView);
		toast.show();
	}
	
	
	/**
	 * Zero offsets leave positioning to gravity alone.
	 */
	public static void AlertToast(Context context,String message,int color,int duration,int gravity) {	
		AlertToast(context, message, color, duration, gravity, 0, 0);
	}
	public static void AlertToast(Context context, int message, int color, int duration, int gravity) {
		AlertToast(context, context.getString(message), color, duration, gravity);
	}
	
	public static void AlertToast(Context context,String message,int color, int duration) {
		// Unknown positions fall back to bottom right
		int gravity=Gravity.BOTTOM | Gravity.RIGHT;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Matching ignores case, so "TOP_RIGHT" also matches; with no stored value the default
		// yields Gravity.BOTTOM | Gravity.LEFT.
		String pos =sp.getString("alert_position", "buttom_left");
		if(pos.equalsIgnoreCase("buttom_right")) {
			gravity=Gravity.BOTTOM | Gravity.RIGHT;
		}
		else if(pos.equalsIgnoreCase("buttom_left")) {
			gravity=Gravity.BOTTOM | Gravity.LEFT;
		}
		else if(pos.equalsIgnoreCase("top_left")) {
			gravity=Gravity.TOP | Gravity.LEFT;
		}
		else if(pos.equalsIgnoreCase("top_right")) {
			gravity=Gravity.TOP | Gravity.RIGHT;
		}
		AlertToast(context,message,color, duration,gravity);
	}
	
	
	/**
	 * An unstyled message takes the info path: dark green, long duration, preference position.
	 */
	public static void AlertToast(Context ctx, String message) {
		AlertToastInfo(ctx,message);
	}
	public static void AlertToast(Context ctx, int message) {
		AlertToastInfo(ctx,message);
	}
	public static void AlertToast(Context ctx, String message,int color) {
		AlertToast(ctx, message,color, Toast.LENGTH_LONG);
	}
	public static void AlertToast(Context ctx, int message,int color) {
		AlertToast(ctx, message, color,Toast.LENGTH_LONG);
	}
	public static void AlertToast(Context ctx, int message,int color, int duration) {
		AlertToast(ctx, ctx.getString(message),color, duration);
	}
	
	public static void AlertToastError(Context ctx,int message) {
		AlertToastError(ctx, ctx.getString(message));
	}
	public static void AlertToastError(Context ctx, String message) {
		AlertToast(ctx, message,Color.RED, Toast.LENGTH_LONG);
	}
	
	public static void AlertToastInfo(Context ctx,int message) {
		AlertToastInfo(ctx,ctx.getString(message));
	}
	public static void AlertToastInfo(Context ctx, String message,int duration) {
		AlertToast(ctx, message,Color.rgb(0, 100, 0), duration);
	}
	public static void AlertToastInfo(Context ctx, String message) {
		AlertToastInfo(ctx, message,Toast.LENGTH_LONG);
	}
	/**
	 * Shows the exception's toString, its class name followed by any message.
	 */
	public static void AlertToastError(Context ctx,Exception e) {
		String mes= e.toString();
		AlertToastError(ctx,mes);
	} 
	
	/**
	 * Routing through the three-argument form gives a long duration and the preference-based
	 * position.
	 */
	public static void AlertToastWarn(Context ctx,String message) {
		AlertToast(ctx, message, Color.rgb(255, 102, 0));
	}
	
	
	}
