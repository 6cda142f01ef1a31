/*
 * A custom View that samples CPU, SD card, RAM and ROM usage and draws them as two pie wedges over
 * ring bitmaps and two horizontal fill bars, and raises or cancels a low-memory notification. The
 * constructor calls initdata once, which fills the cached numeric fields; onDraw paints only from
 * those fields. At the end of each draw, redrawThread schedules another initdata plus invalidate
 * 3000 ms later, so drawing and sampling keep alternating until onDetachedFromWindow removes the
 * pending callback. notificationManager and notify_Flag are static, so every instance shares them.
 */
package com.teltetec.optimize.view;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.teltetec.optimize.MainActivity;
import com.teltetec.optimize.R;
import com.teltetec.optimize.utils.CpuMemoryUtil;
import com.teltetec.optimize.utils.SystemOptimizeUtil;

import java.text.DecimalFormat;
import java.util.List;

public class SystemOptimizeView extends View {
	private Paint paint = new Paint();

	/**
	 * Static, so each newly constructed view overwrites the manager that the others use.
	 */
	public static NotificationManager notificationManager;
	public static boolean notify_Flag = false;
	/**
	 * canvaswidth and canvasheight are refreshed at the start of every onDraw, and every position
	 * is scaled from them.
	 */
	private int canvaswidth, canvasheight, cpuUsed;
	/**
	 * After initdata, the RAM and ROM values are in KB, which is why onDraw divides by 1024 to
	 * label them in MB. The SD values appear only as a ratio, so their unit does not matter.
	 */
	private long sdTotal, sdAvail, ramTotal, ramAvail, romTotal, romAvail;

	/**
	 * initdata writes these and onDraw reads them: two sweep angles in degrees and two available
	 * fractions.
	 */
	private float cpuAngle, sdAngle, ramAvailRatio, romAvailRatio;
	private Context con;
	private ActivityManager activitymanager;
	private CpuMemoryUtil cpumemoryUtil;
	private SystemOptimizeUtil systemoptimizeUtil;

	private DecimalFormat decimalformat = new DecimalFormat("0.00");

	private final ReDrawThread redrawThread = new ReDrawThread();

	/**
	 * This two-argument constructor lets the view be inflated from XML. The first sample is taken
	 * here, so the first draw already has data.
	 */
	public SystemOptimizeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		con = context;
		activitymanager = (ActivityManager) con.getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		notificationManager = (NotificationManager) con
				.getSystemService(Context.NOTIFICATION_SERVICE);
		cpumemoryUtil = new CpuMemoryUtil();
		systemoptimizeUtil = new SystemOptimizeUtil();
		initdata();

	}

	/**
	 * Draws two ring bitmaps with CPU and SD wedges, then the RAM and ROM bars with their text,
	 * and ends by calling redrawThread.run() directly on the UI thread. That call only reschedules
	 * the next refresh; it does not start a thread.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvaswidth = canvas.getWidth();
		canvasheight = canvas.getHeight();

		paint.setAntiAlias(true);

		BitmapDrawable bmpdraw = (BitmapDrawable) con.getResources()
				.getDrawable(R.drawable.circle_out);
		Bitmap bitmap = bmpdraw.getBitmap();
		// The left ring sits at one eighth of the width. With a 480 px wide canvas it is at x=60,
		// and the second ring is at 240+60-10=290.
		canvas.drawBitmap(bitmap, canvaswidth >> 3, (canvasheight >> 5) - 10,
				paint);

		canvas.drawBitmap(bitmap, (canvaswidth >> 1) + (canvaswidth >> 3) - 10,
				(canvasheight >> 5) - 10, paint);
		// 绘制CPU、SD图片
		int bitmap_h = bitmap.getHeight();
		int bitmap_w = bitmap.getWidth();

		paint.setStrokeWidth(0);
		// 标识出CPU,SD，RAM，ROM
		paint.setColor(Color.LTGRAY);
		paint.setTextSize(canvaswidth / 20);
		paint.setTypeface(Typeface.create("", Typeface.BOLD));
		canvas.drawText("CPU:", canvaswidth >> 4, canvasheight >> 5, paint);
		canvas.drawText("SD:", (canvaswidth >> 1) + (canvaswidth >> 4),
				canvasheight >> 5, paint);

		// 标识出百分比，已用
		paint.setTextSize(canvaswidth / 24);
		paint.setTextAlign(Paint.Align.CENTER);
		// At density 0.75 the percentage labels go straight under the ring; other densities add
		// canvasheight/160 of extra gap.
		if (MainActivity.screendensity == 0.75) {
			// cpuUsed is shown divided by 100, so a value of 5000 reads as 50.00%.
			canvas.drawText(
					getResources().getString(R.string.hasused)
							+ decimalformat.format(cpuUsed / 100f) + "%",
					(canvaswidth >> 2) + 10, (canvasheight >> 5) + bitmap_h,
					paint);
			canvas.drawText(
					getResources().getString(R.string.hasused)
							+ decimalformat.format((sdTotal - sdAvail)
									/ (float) sdTotal * 100) + "%",
					(canvaswidth >> 2) * 3, (canvasheight >> 5) + bitmap_h,
					paint);
		} else {
			canvas.drawText(
					getResources().getString(R.string.hasused)
							+ decimalformat.format(cpuUsed / 100f) + "%",
					(canvaswidth >> 2) + 10, (canvasheight >> 5) + bitmap_h
							+ (canvasheight / 160), paint);
			canvas.drawText(
					getResources().getString(R.string.hasused)
							+ decimalformat.format((sdTotal - sdAvail)
									/ (float) sdTotal * 100) + "%",
					(canvaswidth >> 2) * 3, (canvasheight >> 5) + bitmap_h
							+ (canvasheight / 160), paint);
		}

		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText("RAM:", canvaswidth / 12, canvasheight / 4
				+ (canvasheight / 40), paint);
		canvas.drawText("ROM:", canvaswidth / 12, (canvasheight / 8 * 3)
				+ (canvasheight / 80), paint);
		paint.setTextSize(canvaswidth / 24);
		canvas.drawText(
				getResources().getString(R.string.total)
						+ decimalformat.format(ramTotal / 1024f) + "MB",
				(canvaswidth >> 1) + (canvaswidth / 10), canvasheight / 4
						+ (canvasheight / 80 * 3), paint);
		canvas.drawText(
				getResources().getString(R.string.avail)
						+ decimalformat.format(ramAvail / 1024f) + "MB",
				(canvaswidth >> 1) + (canvaswidth / 10), canvasheight / 4
						+ (canvasheight / 40 * 3), paint);

		canvas.drawText(
				getResources().getString(R.string.total)
						+ decimalformat.format(romTotal / 1024f) + "MB",
				(canvaswidth >> 1) + (canvaswidth / 10), (canvasheight / 8 * 3)
						+ (canvasheight / 40), paint);
		canvas.drawText(
				getResources().getString(R.string.avail)
						+ decimalformat.format(romAvail / 1024f) + "MB",
				(canvaswidth >> 1) + (canvaswidth / 10), (canvasheight / 8 * 3)
						+ (canvasheight / 16), paint);

		// These insets shrink the wedge's oval so it fits inside the ring bitmap. Any density
		// other than the three listed gets zero inset.
		int heightadd = 0;
		int widthadd = 0;
		if (MainActivity.screendensity == 1.5) {
			heightadd = 20;
			widthadd = 10;
		} else if (MainActivity.screendensity == 1.0) {
			heightadd = 17;
			widthadd = 8;
		} else if (MainActivity.screendensity == 0.75) {
			heightadd = 15;
			widthadd = 7;
		}

		// 绘制CPU占用率
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor("#ff17cb86"));
		// The sweep starts at 0 degrees (three o'clock) and runs clockwise; useCenter=true makes
		// it a pie wedge rather than an open arc.
		canvas.drawArc(new RectF((canvaswidth >> 3) + widthadd,
				canvasheight >> 5, (canvaswidth >> 3) + bitmap_w - widthadd,
				(canvasheight >> 5) - heightadd + bitmap_h), 0, cpuAngle, true,
				paint);
		// 绘制SD卡占用率
		paint.setColor(Color.parseColor("#ff22bcf5"));
		canvas.drawArc(new RectF((canvaswidth >> 1) + (canvaswidth >> 3),
				canvasheight >> 5, (canvaswidth >> 1) + (canvaswidth >> 3)
						- widthadd * 2 + bitmap_w, (canvasheight >> 5)
						- heightadd + bitmap_h), 0, sdAngle, true, paint);

		// 绘制RAM占用条
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor("#ff394147"));
		// The dark track spans the full bar. With width 480 it runs from 110 to 270 px.
		canvas.drawRoundRect(new RectF(canvaswidth / 4 - (canvaswidth / 48),
				canvasheight / 4 + (canvasheight / 40), canvaswidth / 2
						+ (canvaswidth / 16), canvasheight / 4
						+ (canvasheight / 13)), 5, 5, paint);
		paint.setColor(Color.parseColor("#ff17cb86"));
		// The fill starts at the track's left edge and spans ramAvailRatio times (w/4 + w/12).
		// With w=480 the span is 160 px, so a ratio of 1 reaches exactly 270, the track's end. A
		// ratio of 0.5 stops at 190, meaning the bar shows the available share, not the used
		// share.
		canvas.drawRoundRect(new RectF(canvaswidth / 4 - (canvaswidth / 48),
				canvasheight / 4 + (canvasheight / 40), canvaswidth / 4
						- (canvaswidth / 48)
						+ (int) (ramAvailRatio * (canvaswidth / 4 + canvaswidth
								/ 12)), canvasheight / 4
						+ (canvasheight / 13)), 5, 5, paint);

		paint.setStyle(Paint.Style.STROKE);
		// 绘制RAM占用条边框
		paint.setStrokeWidth(canvaswidth / 120);
		paint.setColor(Color.BLACK);
		// The stroke outline is drawn after both fills so the border stays on top.
		canvas.drawRoundRect(new RectF(canvaswidth / 4 - (canvaswidth / 48),
				canvasheight / 4 + (canvasheight / 40), canvaswidth / 2
						+ (canvaswidth / 16), canvasheight / 4
						+ (canvasheight / 13)), 5, 5, paint);

		// 绘制ROM占用条
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor("#ff394147"));
		canvas.drawRoundRect(new RectF(canvaswidth / 4 - (canvaswidth / 48),
				(canvasheight / 8 * 3) + (canvasheight / 80), canvaswidth / 2
						+ (canvaswidth / 16), (canvasheight / 8 * 3)
						+ (canvasheight / 16)), 5, 5, paint);
		paint.setColor(Color.parseColor("#ff22bcf5"));
		// This uses the same geometry as the RAM fill, scaled by romAvailRatio.
		canvas.drawRoundRect(new RectF(canvaswidth / 4 - (canvaswidth / 48),
				(canvasheight / 8 * 3) + (canvasheight / 80), canvaswidth / 4
						- (canvaswidth / 48)
						+ (int) (romAvailRatio * (canvaswidth / 4 + canvaswidth
								/ 12)), (canvasheight / 8 * 3)
						+ (canvasheight / 16)), 5, 5, paint);

		// 绘制ROM占用条边框
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		canvas.drawRoundRect(new RectF(canvaswidth / 4 - (canvaswidth / 48),
				(canvasheight / 8 * 3) + (canvasheight / 80), canvaswidth / 2
						+ (canvaswidth / 16), (canvasheight / 8 * 3)
						+ (canvasheight / 16)), 5, 5, paint);

		// 隔开ram,sd
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		// Frames the RAM and ROM area; at density 0.75 the top edge uses a fixed 3 px offset
		// instead of canvasheight/400.
		if (MainActivity.screendensity == 0.75) {
			canvas.drawRect(new Rect(canvaswidth / 80, canvasheight / 4
					- (canvasheight / 80) + 3, canvaswidth
					- (canvaswidth / 80), canvasheight / 2
					- (canvasheight / 80)), paint);
		} else {
			canvas.drawRect(new Rect(canvaswidth / 80, canvasheight / 4
					- (canvasheight / 80) + (canvasheight / 400), canvaswidth
					- (canvaswidth / 80), canvasheight / 2
					- (canvasheight / 80)), paint);
		}
		// 刷新UI
		redrawThread.run();

		super.onDraw(canvas);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Dropping the pending refresh stops initdata and invalidate from running after the view
		// has left the window.
		redrawThread.mHandler.removeCallbacks(redrawThread.redrawRunnable);
		super.onDetachedFromWindow();
	}

	// 获取CPU、SD、内存的各种占用
	private void initdata() {
		// A fresh CpuMemoryUtil is created on every sample.
		cpumemoryUtil = new CpuMemoryUtil();
		List<ActivityManager.RunningAppProcessInfo> runprocesslist = activitymanager
				.getRunningAppProcesses(); // 获得运行中的进程
		cpuUsed = 0;
		// Sums the value for each running process; an empty list leaves cpuUsed at 0.
		for (int i = 0; i < runprocesslist.size(); i++) { // 累计CPU
			cpuUsed += cpumemoryUtil.getProcessCpu(runprocesslist.get(i).pid);
		}

		// 获取SD卡内存
		sdTotal = systemoptimizeUtil.getSDCardMemory()[0]; // 获取SD卡总内存
		sdAvail = systemoptimizeUtil.getSDCardMemory()[1]; // 获取SD卡可用内存
		// A total of zero is replaced by 1/1, which reads as 0% used and keeps the divisions in
		// sdAngle and onDraw from dividing by zero.
		if (sdTotal == 0) // 为了防止异常
		{
			sdTotal = 1;
			sdAvail = 1;
		}

		// 获取手机内存
		ramTotal = CpuMemoryUtil.getmemorytotal();// 获取RAM内存

		ActivityManager.MemoryInfo memoryinfo = new ActivityManager.MemoryInfo();
		activitymanager.getMemoryInfo(memoryinfo);

		ramAvail = memoryinfo.availMem;// 可用内存
		// availMem is in bytes; shifting by 10 gives KB, matching ramTotal.
		ramAvail = ramAvail >> 10;
		// 获取手机ROM内存
		romTotal = systemoptimizeUtil.getRomMemory()[0]; // 获取ROM总内存
		romAvail = systemoptimizeUtil.getRomMemory()[1]; // 获取ROM剩余内存

		// Shifted by 10 so that onDraw's further division by 1024 yields the MB label.
		romTotal = romTotal >> 10;
		romAvail = romAvail >> 10;
		// 计算各种占用率,准备绘图
		cpuAngle = (float) (cpuUsed / 100f * 3.6);
		if (cpuAngle > 360) {
			cpuAngle = 360;
		}

		// Used share of 360 degrees. For example, a total of 8000 with 2000 available gives 270.
		sdAngle = (360 * (float) (sdTotal - sdAvail) / (float) sdTotal);
		// The available fraction, 0 to 1, scales the bar fill width.
		ramAvailRatio = ((float) ramAvail / (float) ramTotal);
		romAvailRatio = ((float) romAvail / (float) romTotal);

		// ramTotal is in KB, so shifting by 10 gives MB. A 512 MB device uses the 20% threshold,
		// while a 256 MB device uses 10%.
		if ((ramTotal >> 10) >= 400) {// 手机RAM大于400MB时，可用RAM低于20%时
			if (ramAvailRatio < 0.2) {
				// 在通知栏显示并提醒用户主动释放内存或清理运行的进程
				systemoptimizeUtil
						.showNotification(
								con,
								notificationManager,
								new Intent(con, MainActivity.class),
								con.getResources().getString(
										R.string.optimizenotify),
								con.getResources().getString(
										R.string.processmanager),
								con.getResources().getString(
										R.string.low_memory),
								R.drawable.process, R.drawable.icon);

				// Only ever set to true here; the cancel branches leave it unchanged.
				notify_Flag = true;
			} else {
				// Cancels by the id R.drawable.process, the same value passed to showNotification,
				// so the alert clears once memory recovers on a later sample.
				notificationManager.cancel(R.drawable.process);
			}
		} else { // 手机RAM小于400MB时，可用RAM低于10%时
			if (ramAvailRatio < 0.1) {
				// 在通知栏显示并提醒用户主动释放内存或清理运行的进程
				systemoptimizeUtil
						.showNotification(
								con,
								notificationManager,
								new Intent(con, MainActivity.class),
								con.getResources().getString(
										R.string.optimizenotify),
								con.getResources().getString(
										R.string.processmanager),
								con.getResources().getString(
										R.string.low_memory),
								R.drawable.process, R.drawable.icon);

				notify_Flag = true;
			} else {
				notificationManager.cancel(R.drawable.process);
			}
		}
	}

	/**
	 * The Handler is created with the view, so it binds to the UI thread. Each draw replaces the
	 * pending refresh, so one refresh runs 3000 ms after the last draw; detaching drops it.
	 */
	class ReDrawThread implements Runnable {
		final Handler mHandler = new Handler();

		/**
		 * Resamples first, then invalidates, so the next onDraw paints fresh values and also
		 * reschedules this runnable, continuing the cycle.
		 */
		final Runnable redrawRunnable = new Runnable() {
			public void run() {
				initdata();
				invalidate();
			}
		};

		public void run() {
			// Removing before posting keeps at most one refresh queued, even when onDraw runs
			// several times within 3000 ms.
			mHandler.removeCallbacks(redrawRunnable);
			mHandler.postDelayed(redrawRunnable, 3000);
		}

	}
}
