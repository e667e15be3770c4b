/*
 * Lets the user pick an hour and a minute with four buttons and shows both as two-digit text. Each
 * button changes the hour or minute field and then calls updateViewData, the only place the text
 * is set; setTime sets both fields from outside, and getHour and getMinute read them back.
 */
package com.torbedor.ting.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tiger.unfamous.R;

/**
 * 定时任务启动视图
 * 
 */
public class TimedScheduledView extends RelativeLayout {
	
	private TextView tvHour;
	private TextView tvMinute;
	
	private View btnUpMinute;
	private View btnDownMinute;
	private View btnUpHour;
	private View btnDownHour;
	
	private int minute;
	private int hour;
	
	public TimedScheduledView(Context context) {
		super(context);
		initialize();
	}
	
	private void initialize() {		
		LayoutInflater.from(getContext()).inflate(R.layout.ctl_timescheduled_view, this);
		tvHour = (TextView)this.findViewById(R.id.tvHour);
		tvMinute = (TextView)this.findViewById(R.id.tvMinute);
		btnUpMinute = findViewById(R.id.btnUpMinute);
		btnDownMinute = findViewById(R.id.btnDownMinute);
		btnUpHour = findViewById(R.id.btnUpHour);
		btnDownHour = findViewById(R.id.btnDownHour);
		
		btnUpMinute.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				upMinute();
			}			
		});
		
		btnDownMinute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downMinute();				
			}
		});
		
		btnUpHour.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				upHour();				
			}			
		});
		
		btnDownHour.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downHour();				
			}
		});
	}
	
	/**
	 * Clamps at 0 instead of wrapping to 23.
	 */
	protected void downHour() {
		if(hour - 1 <0)
			hour = 0;
		else
			hour--;
		updateViewData();
		
	}

	/**
	 * Clamps at 23 instead of wrapping to 0.
	 */
	protected void upHour() {
		if(hour + 1 > 23)
			hour = 23;
		else
			hour++;
		updateViewData();		
	}

	/**
	 * At hour 0 the minute never drops below 10: from 00:10 or 00:00 the result is 00:10, so 00:00
	 * is not reached this way.
	 */
	protected void downMinute() {
		if(minute - 10 <=  0){
			if(hour - 1 < 0){
				minute = 10;
			}
			else{
				minute = 50;
				downHour();
			}
		}
		else{
			minute -= 10;
		}	
		updateViewData();
	}

	/**
	 * Minutes move in steps of ten and carry into the hour, so 02:50 becomes 03:00.
	 */
	protected void upMinute() {
		if(minute + 10 >= 60){
			if(hour + 1 <= 24){
				minute = 0;
				upHour();
			}
		}
		else{
			minute += 10;
		}
		updateViewData();	
	}
	
	/**
	 * 00:00 is stored as 00:10, matching downMinute, which never goes below that at hour 0.
	 */
	public void setTime(int hour, int minute){
		int min = minute;
		if(hour == 0 && minute == 0)
			min = 10;
		this.hour = hour;
		this.minute = min;
		updateViewData();
	}
	
	public int getHour(){
		return hour;
	}
	
	public int getMinute(){
		return minute;
	}
	
	/**
	 * Pads single digits with a zero, so hour 7 shows as 07.
	 */
	private void updateViewData(){
		if(hour < 10)
			tvHour.setText("0" + hour);
		else
			tvHour.setText(hour + "");
		
		if(minute < 10)
			tvMinute.setText("0" + minute);
		else
			tvMinute.setText(minute + "");
	}
}
