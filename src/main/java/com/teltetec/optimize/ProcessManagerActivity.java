/*
 * Lists running processes with checkboxes, kills the checked unprotected ones in one tap, and
 * offers a long-press menu per process to view app details, kill it, or add or remove protection
 * stored in an SQLite table. onCreate obtains the ActivityManager and MemoryInfo, and each
 * onResume then calls init, which builds a fresh adapter whose constructor loads processlist from
 * MakeDate. Each kill, refresh and protection change reloads processlist from MakeDate and
 * notifies the adapter, which reads that same field. A long-press stores the chosen name in
 * processname, and the dialog handlers read it later.
 */
package com.teltetec.optimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetec.optimize.bean.ProcessBean;
import com.teltetec.optimize.db.DataBaseHelper;
import com.teltetec.optimize.utils.ImportantProcessUtil;
import com.teltetec.optimize.utils.MakeDate;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/*进程管理界面*/
public class ProcessManagerActivity extends Activity {
	private PackageManager pm;										//管理应用程序的，get application'name, icon
	/**
	 * Static and shared with memory; getMemoryInfo fills memory in place, so readers see only the
	 * latest snapshot.
	 */
	private static ActivityManager am ;								//获取手机运行进程
	private static ActivityManager.MemoryInfo memory;				//可用内存，总共内存
	private TextView memoryvalue;										//可用内存
	private Button onekeykill;											//一键清理
	private ListView list;												//显示进程列表
	private CheckBox selectall;										//全选
	private ImageView refresh;										//刷新列表
	/**
	 * Replaced on every resume by init, together with its image loader.
	 */
	private static ProcessAdapter processadapter;						//数据适配器
	
	private final String APP_DETAIL_PACKGENAME="com.android.settings";						//查看详细信息的包名
	private final String APP_DETAIL_CLASS = "com.android.settings.InstalledAppDetails";	//查看详细信息的class
	private final String PKG22 = "pkg";																//android2.2的参数名
	private final String PKG21 = "com.android.settings.ApplicationPkgName";					//android2.1的参数名
	/**
	 * Both kill paths skip this package name.
	 */
	private final String PROCESS = "com.teltetec.optimize";                                                //本软件的包名
	
	/**
	 * Written by the long-click handler before a dialog is shown, and read by whichever dialog
	 * item is picked.
	 */
	private static String processname;								//缓存当前的进程名	
	private DecimalFormat decimalformat=new DecimalFormat("0.00");		//数值保留两位小数
	/**
	 * Reassigned rather than mutated on reload; the adapter reads this field on every call, so a
	 * reassignment followed by notifyDataSetChanged is enough to update the list.
	 */
	private List<ProcessBean> processlist = new ArrayList<ProcessBean>();	
	private LinearLayout adLayout;
	private AsyncImageLoader asyncimageloader;

	private SQLiteDatabase db;
	private DataBaseHelper dbHelper;
	
	/**
	 * am and memory must exist before onResume runs initmemory, so these assignments cannot move
	 * into init.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SystemOptimizeActivity.quit_flag = true;
		MainActivity.quit_flag =true;
		setContentView(R.layout.processmanager);
		ImportantProcessUtil.initprocess(ProcessManagerActivity.this);	//初始化系统关键进程
		am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
		memory = new ActivityManager.MemoryInfo();
		this.adLayout =  ((LinearLayout)findViewById(R.id.adlayout));
	}
	/**
	 * Runs on every resume, so views get their listeners again and the list is reloaded each time
	 * the screen returns.
	 */
	private void init() {
		pm = this.getApplication().getPackageManager();			//程序管理器
		memoryvalue = (TextView)findViewById(R.id.memoryvalue);		//可用内存
		onekeykill = (Button)findViewById(R.id.onekey);				//一键清理
		list = (ListView)findViewById(R.id.listinfo);				//进程列表
		selectall = (CheckBox)findViewById(R.id.selectall);			//全选
		refresh = (ImageView)findViewById(R.id.refersh);				//刷新列表
		
		processadapter = new ProcessAdapter(this);
		asyncimageloader=new AsyncImageLoader(this);
		list.setAdapter(processadapter);
		
		//一键清理
		onekeykill.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Free memory is sampled before and after the kills to report what was reclaimed.
				long before = getnowmemory();
				int num = 0;
				for(ProcessBean p:processlist){
					// Only rows that are both checked and unprotected are killed and counted.
					if(p.getIschecked()&&!p.getProtect()){
						num++;
						killwithoutrefresh(p.getProcessname(),am);
					}
				}
				// Reloaded once after the whole loop, not per kill, so killed processes drop out
				// of the list.
				processlist = new MakeDate(ProcessManagerActivity.this).getprocesslist();
				processadapter.notifyDataSetChanged();
				// Unchecking fires the select-all listener, which clears every checked flag in the
				// reloaded list.
				selectall.setChecked(false);
				long after = getnowmemory();
				
				// Converts the gain in bytes to MB and clamps a drop to zero; e.g. 100 MB free
				// before and 112.5 MB after gives 12.50MB.
				double d = (after-before)/(1024.0*1024)>0?((double)(after-before)/(1024*1024)):0; //转换成M
				String s = getResources().getString(R.string.sum_kill);
				Toast.makeText(ProcessManagerActivity.this, String.format(s, num+"", decimalformat.format(d)+"MB"), Toast.LENGTH_SHORT).show();
				initmemory();
			}
		});
		
		//长按某个item弹出对话框
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Remembered for the dialog, whose handlers run after this method has returned.
				processname = processlist.get(position).getProcessname();
				// A row in the protection table selects the menu whose second item removes
				// protection instead of adding it.
				if(!isprotected(processname)){
					showunprotecteddialog();
				}else{
					showprotecteddialog();
				}
				// Returning true consumes the long press so the item-click toggle does not also
				// run.
				return true;
			}
		});
		//点击选中或取消选中某个item
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// A plain tap flips the row's checked flag; the adapter redraws the checkbox from
				// it.
				if(processlist.get(pos).getIschecked()){
					processlist.get(pos).setIschecked(false);
				}else{
					processlist.get(pos).setIschecked(true);
				}
				processadapter.notifyDataSetChanged();
			}
		});
		//全选 
		//select all
		selectall.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Sets or clears the flag on every row, including protected ones; one-key kill
				// skips those anyway.
				if(isChecked){
					for(ProcessBean p:processlist){
						if(!p.getIschecked()){
							p.setIschecked(true);
						}
					}
					processadapter.notifyDataSetChanged();
				}
				else{
					for(ProcessBean p:processlist){
						if(p.getIschecked()){
							p.setIschecked(false);
						}
					}
					processadapter.notifyDataSetChanged();
				}
				
			}
		});
		//刷新列表
		refresh.setOnClickListener(new ImageView.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
	}
	/*刷新界面
     * Refresh interface*/
	private void refresh() {
		// Reloads the list and the free-memory label together.
		processlist = new MakeDate(this).getprocesslist();
		processadapter.notifyDataSetChanged();
		initmemory();
	}

	/*加载内存 
	 * Load Memory*/
	private void initmemory() {
		am.getMemoryInfo(memory);
		// availMem is in bytes; e.g. 536870912 bytes shows as 512.00MB.
		double memvalue = memory.availMem/(1024.0*1024);
		memoryvalue.setText(decimalformat.format(memvalue)+"MB");
	}
	
	/*获取可用剩余内存
	 * Get available free memory*/
	private long getnowmemory(){
		am.getMemoryInfo(memory);
		return memory.availMem;
	}
	/*显示长按弹出的对话框,非保护*/
	private void showunprotecteddialog(){
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index of the tapped entry in the item array: 0 details, 1 protect,
				// 2 kill.
				switch(which){
				case 0:
					lookprocessdetail(processname);
					break;
				case 1:
					addprotection(processname);
					break;
				case 2:
					killprocess(processname);
					break;
				default:
					break;
				
				}
			}
		};
		try {
			// The process name is used as a package name for icon and label; if no such package
			// exists, NameNotFoundException skips the dialog and shows a toast.
			AlertDialog dialoglongclick = new AlertDialog.Builder(ProcessManagerActivity.this).setIcon(pm.getApplicationIcon(processname))
					.setTitle(pm.getApplicationLabel(pm.getApplicationInfo(processname, PackageManager.GET_SHARED_LIBRARY_FILES)))
					.setItems(R.array.longclickitem1, listener).create();
			dialoglongclick.show();
		} catch (PackageManager.NameNotFoundException e) {
			Toast.makeText(ProcessManagerActivity.this, R.string.lookdetails_tip, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	/*显示长按弹出的对话框,保护*/
	private void showprotecteddialog(){
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Same index order as the unprotected menu, with index 1 removing protection.
				switch(which){
				case 0:
					lookprocessdetail(processname);
					break;
				case 1:
					cancelprotection(processname);
					break;
				case 2:
					killprocess(processname);
					break;
				default:
					break;
				
				}
			}
		};
		try {
			AlertDialog dialoglongclick = new AlertDialog.Builder(ProcessManagerActivity.this).setIcon(pm.getApplicationIcon(processname))
					.setTitle(pm.getApplicationLabel(pm.getApplicationInfo(processname, PackageManager.GET_SHARED_LIBRARY_FILES)))
					.setItems(R.array.longclickitem2, listener).create();
			dialoglongclick.show();
		} catch (PackageManager.NameNotFoundException e) {
			Toast.makeText(ProcessManagerActivity.this, R.string.lookdetails_tip, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	/*杀死某个具体进程
	 * Kill a specific process*/
	private void killprocess(String processname){
		long before = getnowmemory();
		// This app's own package is always skipped, and the toast below then reports none killed.
		if(!processname.equals(PROCESS)){
			// Above API 7, killBackgroundProcesses is looked up and called by reflection; older
			// releases fall back to restartPackage.
			if(android.os.Build.VERSION.SDK_INT>7){
				 try {
		             Class[] param = new Class[1];  
		             param[0] = String.class;  
		             Method method = am.getClass().getMethod("killBackgroundProcesses", param);  
		             method.invoke(am, processname);  
		         } catch (Exception e) {  
		        	 e.printStackTrace();
		             System.out.println("i have trouble");  
		         }  
			}else{
				am.restartPackage(processname);
			}
		}
		processlist = new MakeDate(this).getprocesslist();
		processadapter.notifyDataSetChanged();
		long after = getnowmemory();
		
		double d = (after-before)/(1024.0*1024)>0?((double)(after-before)/(1024*1024)):0; //转换成M
		String s = getResources().getString(R.string.sum_kill);
		initmemory();
		// The count is "0" only for this app's own package and "1" otherwise, whether or not
		// memory was freed.
		Toast.makeText(ProcessManagerActivity.this, String.format(s, processname.equals(PROCESS) ? "0" : "1",decimalformat.format(d)+"MB"), Toast.LENGTH_SHORT).show();
	}
	/*杀死某个具体进程
	 * Kill a specific process*/
	public void killwithoutrefresh(String processname,ActivityManager am){
		if(!processname.equals(PROCESS)){
			if(android.os.Build.VERSION.SDK_INT>7){
				 try {
		             Class[] param = new Class[1];  
		             param[0] = String.class;  
		             Method method = am.getClass().getMethod("killBackgroundProcesses", param);  
		             method.invoke(am, processname);  
		         } catch (Exception e) {  
		        	 e.printStackTrace();
		             System.out.println("i have trouble");  
		         }  
			}else{
				am.restartPackage(processname);
			}
		}
	}
	
	
	/*查看程序详情
	 * View program details*/
	private void lookprocessdetail(String packagename){
		// From API 9 the standard app-details action is used with a package: URI and an explicit
		// settings class; earlier releases pass the package in an extra whose key is "pkg" on API
		// 8 and the longer name otherwise.
		if(android.os.Build.VERSION.SDK_INT>=9){
			Uri localuri = Uri.parse("package:"+packagename);
			Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,localuri);
			i.setClassName(APP_DETAIL_PACKGENAME, "com.android.settings.applications.InstalledAppDetails");
			startActivity(i);
		}else{
			String pkgname = PKG21;
			if(android.os.Build.VERSION.SDK_INT==8){
				pkgname = PKG22;
			}else{
				pkgname = PKG21;
			}
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setClassName(APP_DETAIL_PACKGENAME, APP_DETAIL_CLASS);
			i.putExtra(pkgname, packagename);
			startActivity(i);
		}
	}
	
	/*查询当前进程是否加锁
	 * Is to find the current process locked*/
	private boolean isprotected(String packagename){
		// Opens a new helper and database for each lookup and closes both before returning.
		dbHelper = new DataBaseHelper(this, DataBaseHelper.DB_NAME, null, DataBaseHelper.VERSION);
		db = dbHelper.getWritableDatabase();
		boolean flag = false;
		// A process counts as protected when at least one row's protect column equals its name.
		String sql = "select * from "+"table_pretect"+" where protect=?";
		Cursor cursor = db.rawQuery(sql, new String[]{packagename});
		if(cursor.getCount()>0){
			flag = true;
		}else{
			flag =false;
		}
		cursor.close();
		dbHelper.close();
		db.close();
		return flag;
	}
	/*添加进程保护，加锁
	 * Add the process to protect, lock*/
	private void addprotection(String packagename){
		dbHelper = new DataBaseHelper(this, DataBaseHelper.DB_NAME, null, DataBaseHelper.VERSION);
		db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("protect", packagename);
		// Inserts one row holding the name, after which isprotected returns true for it.
		db.insert("table_pretect", null, values);
		values.clear();
		dbHelper.close();
		db.close();
		// Reloaded so the lock icon and the protect flag of the row change at once.
		processlist = new MakeDate(this).getprocesslist();
		processadapter.notifyDataSetChanged();
	}
	/*取消进程保护，解锁
	 * Cancel process protection, unlock*/
	private void cancelprotection(String packagename){
		dbHelper = new DataBaseHelper(this, DataBaseHelper.DB_NAME, null, DataBaseHelper.VERSION);
		db = dbHelper.getWritableDatabase();
		// Deletes every row holding this name, so one call fully unprotects it.
		db.delete("table_pretect", "protect=?", new String[]{packagename});
		dbHelper.close();
		db.close();
		processlist = new MakeDate(this).getprocesslist();
		processadapter.notifyDataSetChanged();
	}
	/**
	 * The quit flag is set on each pause as well as in onCreate.
	 */
	protected void onPause() {
		MainActivity.quit_flag =true;
		super.onPause();
		MobclickAgent.onPause(this);
	}
	protected void onResume() {
		super.onResume();
		// init must precede initmemory, since initmemory writes to the label that init looks up.
		init();
		initmemory();
		MobclickAgent.onResume(this);
	}
	protected void onDestroy() {
		super.onDestroy();
	}
	/*自定义adapter用来显示
	 * Custom adapter used to display*/
	class ProcessAdapter extends BaseAdapter{
		private Context c;
		private LayoutInflater mInflater;
		private DecimalFormat decimalformat=new DecimalFormat("0.00");		//数值保留两位小数
		public MakeDate makedate;
		public ProcessAdapter(Context context){
			this.c = context;
			mInflater = LayoutInflater.from(context);
			makedate = new MakeDate(context);
			// Overwrites processlist, so each new adapter starts from a freshly loaded list.
			processlist = makedate.getprocesslist();
		}
		@Override
		public int getCount() {
			return processlist.size();
		}

		@Override
		public Object getItem(int position) {
			return processlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, as rows have no separate key.
			return position;
		}

		@Override
		public View getView(final int position, View view, final ViewGroup parent) {
			ViewHolder viewholder;
			// Recycled row views reuse their ViewHolder from the tag and skip the inflate and
			// lookups.
			if(view==null){
				viewholder = new ViewHolder();
				view = mInflater.inflate(R.layout.procesmanager_item, null);
				viewholder.icon=(ImageView)view.findViewById(R.id.icon);
				viewholder.protect=(ImageView)view.findViewById(R.id.protect);
				// The lock image is display only and takes no input.
				viewholder.protect.setEnabled(false);
				viewholder.applicationname=(TextView)view.findViewById(R.id.applicationname);
				viewholder.processinfo=(TextView)view.findViewById(R.id.processinfo);
				viewholder.check=(CheckBox)view.findViewById(R.id.check);
				view.setTag(viewholder);
			}else{
				viewholder = (ViewHolder)view.getTag();
			}
			// The icon is tagged with the process name so the async callback can find its view
			// with findViewWithTag; if the row was recycled for another process, the lookup fails
			// and the image is dropped instead of landing on the wrong row.
			viewholder.icon.setTag(processlist.get(position).getProcessname());
			Drawable cacheimage = asyncimageloader.loadDrawable(processlist.get(position).getProcessname(), new AsyncImageLoader.ImageCallback() {
				
				@Override
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					ImageView imageview = (ImageView)parent.findViewWithTag(imageUrl);
					if(imageview != null){
						imageview.setImageDrawable(imageDrawable);
					}
				}
			});
			// With no cached icon, the default activity icon shows until the callback replaces it.
			if(cacheimage==null){
				viewholder.icon.setImageDrawable(getPackageManager().getDefaultActivityIcon());
			}
			else{
				viewholder.icon.setImageDrawable(cacheimage);
			}
			if(processlist.get(position).getProtect()){
				viewholder.protect.setBackgroundResource(R.drawable.pretectlock);
			}
			else{
				// Resource 0 clears the lock background left over from a recycled protected row.
				viewholder.protect.setBackgroundResource(0);
			}
			viewholder.applicationname.setText(processlist.get(position).getApplicationname());
			String s= c.getResources().getString(R.string.process_memory_info);
			// The stored value is divided by 1024 and labeled MB; e.g. 20480 displays as 20.00MB.
			double memory=(double)processlist.get(position).getMemory()/1024;
			viewholder.processinfo.setText(String.format(s,processlist.get(position).getCpupercent(),decimalformat.format(memory)+"MB"));
			viewholder.check.setChecked(processlist.get(position).getIschecked());
			// The checkbox takes neither focus nor clicks, so taps reach the list's item-click
			// handler, which toggles the bean.
			viewholder.check.setFocusable(false);
			viewholder.check.clearFocus();
			viewholder.check.setSelected(false);
			viewholder.check.setClickable(false);
			return view;
		}
		/**
		 * Caches the row's child views so getView avoids repeated findViewById calls.
		 */
		public final class ViewHolder{
			public ImageView icon;
			public ImageView protect;
			public TextView applicationname;
			public TextView processinfo;
			public CheckBox check;
		}
	}
}
