/*
 * Shows centred custom toasts built from one layout that holds an image view and a text view. The
 * first overload sets both the image and the message. The other two collapse the image to zero
 * height and drop the text's top margin so only the message shows. The last one also cancels its
 * own toast after 1000 ms.
 */
package apps.views;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentelix.shell.shop.ydt.R;

public class AppsToast {

	/**
	 * imageid is applied as the image view's background resource, so it must be a valid drawable
	 * id.
	 */
	public static void toast(Activity context,int duration,String message,int imageid){
		LayoutInflater inflater=context.getLayoutInflater();
		View view=inflater.inflate(R.layout.view_base_toast_mesage, null);
		Toast toast=new Toast(context);
		ImageView imageView=(ImageView) view.findViewById(R.id.toast_image_view);
		TextView textView=(TextView) view.findViewById(R.id.toast_text_view);
			
		imageView.setBackgroundResource(imageid);
		textView.setText(message);
		
		toast.setGravity(Gravity.CENTER, 0,0);
		toast.setDuration(duration);
		toast.setView(view);
		toast.show();
	}
	public static void toast(Activity context,int duration,String message){
		LayoutInflater inflater=context.getLayoutInflater();
		View view=inflater.inflate(R.layout.view_base_toast_mesage, null);
		Toast toast=new Toast(context);
		ImageView imageView=(ImageView) view.findViewById(R.id.toast_image_view);
		TextView textView=(TextView) view.findViewById(R.id.toast_text_view);
		
		// These casts assume both views sit directly inside a LinearLayout in the inflated layout;
		// otherwise they throw ClassCastException.
		LinearLayout.LayoutParams imageParams=(LinearLayout.LayoutParams) imageView.getLayoutParams();
		imageParams.height=0;
		imageView.setLayoutParams(imageParams);
		
		LinearLayout.LayoutParams textParams=(LinearLayout.LayoutParams) textView.getLayoutParams();
		textParams.topMargin=0;
		textView.setLayoutParams(textParams);
		
		textView.setText(message);
		toast.setGravity(Gravity.CENTER, 0,0);
		toast.setDuration(duration);
		toast.setView(view);
		toast.show();
	}
	public static void toast(Activity context,String message){
		// Used both as the toast duration and as the delay before the toast is cancelled.
		final int time=1000;
		LayoutInflater inflater=context.getLayoutInflater();
		View view=inflater.inflate(R.layout.view_base_toast_mesage, null);
		final Toast toast=new Toast(context);
		ImageView imageView=(ImageView) view.findViewById(R.id.toast_image_view);
		TextView textView=(TextView) view.findViewById(R.id.toast_text_view);
		
		LinearLayout.LayoutParams imageParams=(LinearLayout.LayoutParams) imageView.getLayoutParams();
		imageParams.height=0;
		imageView.setLayoutParams(imageParams);
		
		LinearLayout.LayoutParams textParams=(LinearLayout.LayoutParams) textView.getLayoutParams();
		textParams.topMargin=0;
		textView.setLayoutParams(textParams);
		
		textView.setText(message);
		toast.setGravity(Gravity.CENTER, 0,0);
		toast.setDuration(time);
		toast.setView(view);
		toast.show();
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, such as the main thread; the posted cancel then hides the toast after 1000 ms.
		new Handler().postDelayed(new Runnable(){
			public void run(){
				toast.cancel();
			}
		},time);
	}
}
