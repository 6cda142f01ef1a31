/*
 * Shows the history of cache cleanings stored in the DataBaseHelper table TB_CLEANDATA and lets
 * the user erase it. onCreate cancels the auto-clean notification when AutoCleanReceiver has
 * posted one, then binds CleanDataAdapter to cleandataList. onStart calls queryData every time the
 * activity becomes visible, rebuilding the list from the table. The button opens a confirmation
 * dialog whose positive choice calls deleteData. queryData and deleteData each open their own
 * helper and database and close them before returning.
 */
package com.teltetec.optimize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetec.optimize.adapter.CleanDataAdapter;
import com.teltetec.optimize.bean.CleanDataBean;
import com.teltetec.optimize.db.DataBaseHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CleanDataActivity extends Activity implements View.OnClickListener
{
		
	private List<CleanDataBean> cleandataList;
	private TextView btn_cleandata;
	private ListView lv_cleandata;
	private CleanDataBean cleandataInfo;
	private CleanDataAdapter cleandataAdapter;
	
	//数据库
	private SQLiteDatabase db;
	private DataBaseHelper dbHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The flag only becomes true after AutoCleanReceiver assigns notificationManager, so the
		// static manager is never used while still null.
		if(AutoCleanReceiver.notify_flag)
		{
				AutoCleanReceiver.notificationManager.cancel(R.drawable.cache);
		}
		// A window feature must be requested before setContentView, or Android throws an
		// exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置无标题
		setContentView(R.layout.clean_data);
		btn_cleandata = (TextView)findViewById(R.id.btn_cleanData);
		btn_cleandata.setOnClickListener(this);
		lv_cleandata = (ListView)findViewById(R.id.lv_cleanData);
		cleandataList = new ArrayList<CleanDataBean>();
		cleandataAdapter = new CleanDataAdapter(this, cleandataList);
		lv_cleandata.setAdapter(cleandataAdapter);
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	protected void onStart() 
	{
		queryData();
		super.onStart();
	}


	@Override
	protected void onPause() 
	{	
		super.onPause();
		MobclickAgent.onPause(this);
	}


	@Override
	protected void onResume() 
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}


	@Override
	public void onClick(View v)
	{
		// Only btn_cleandata is registered with this listener; the negative button does nothing
		// beyond closing the dialog.
		new AlertDialog.Builder(this)
        .setIcon(R.drawable.icon)//设置标题的图片
        .setTitle(R.string.remind)//设置对话框的标题
        .setMessage(R.string.suretoclean)
        .setPositiveButton(R.string.sure,
            new DialogInterface.OnClickListener() 
        	{
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                	deleteData();
                }
            })
            .setNegativeButton(R.string.console,new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                	
                }
            })
            .show();
	}

	
	/**
	 * 查询数据
	 * @return 清理记录列表
	 */
	private List<CleanDataBean> queryData()
	{
		cleandataList.clear();//查询之前清空旧的记录，避免重复显示
		dbHelper = new DataBaseHelper(CleanDataActivity.this, DataBaseHelper.DB_NAME, null, DataBaseHelper.VERSION);//数据库创建
		db = dbHelper.getWritableDatabase();
		// Reads every stored record; the columns are looked up by name below.
		Cursor cursor = db.rawQuery("select * from "+dbHelper.TB_CLEANDATA, null);
		// With no rows the button is disabled and the already cleared list stays empty; the list's
		// visibility is left unchanged.
		if(cursor.getCount()>0)
		{
			btn_cleandata.setEnabled(true);
			lv_cleandata.setVisibility(View.VISIBLE);
			// Rows are walked from last to first, so the list shows them in reverse cursor order.
			if(cursor.moveToLast())
			{
				do
				{
					cleandataInfo = new CleanDataBean();
					// The stored size is a byte count, turned into a readable unit string for
					// display.
					long clean_size = cursor.getLong(cursor.getColumnIndex("cleansize"));//得到该条记录清理的size
					//****************************************************************************
					//******把清理的cache size的 long 转为string 为显示在ui上做准备*******************
					//****************************************************************************
					String str_cleansize = Formatter.formatFileSize(this, clean_size);
					//***********设置清理的size************
					cleandataInfo.setCleansize(str_cleansize);
					//****************************************************************************
					//******把清理日期的  long 转为字符串 为显示在ui上做准备*******************
					//****************************************************************************
					long clean_date = cursor.getLong(cursor.getColumnIndex("cleandate"));
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(clean_date);
					
					// Only the minute is zero-padded; e.g. minute 5 becomes "05" while hour 9
					// stays "9".
					int int_minute = calendar.get(Calendar.MINUTE);
					
					String str_minute ;
					if(int_minute < 10)
					{
						str_minute = "0" + int_minute;
					}
					else
					{
						str_minute = String.valueOf(int_minute);
					}
						
					// Calendar.MONTH is zero-based, so January's 0 is shown as 1.
					String str_cleandata = calendar.get(Calendar.YEAR)+"/"+(calendar.get(Calendar.MONTH)+1)+"/"
					                          +calendar.get(Calendar.DAY_OF_MONTH)+" "+calendar.get(Calendar.HOUR_OF_DAY)+":"+str_minute;
					cleandataInfo.setCleandate(str_cleandata);
				    cleandataList.add(cleandataInfo);
					
				}while(cursor.moveToPrevious());
			}
		}
		else
		{
			 btn_cleandata.setEnabled(false);
		}
		// The cursor is closed first, while its database is still open.
		cursor.close();
		dbHelper.close();
		db.close();
		cleandataAdapter.notifyDataSetChanged();
		return cleandataList;
		
	}
	

	/**
	 * 清除所有的数据
	 */
	private void deleteData()
	{
		dbHelper = new DataBaseHelper(CleanDataActivity.this, DataBaseHelper.DB_NAME, null, DataBaseHelper.VERSION);
		db = dbHelper.getWritableDatabase();
		// A null where-clause deletes every row in the table.
		db.delete(dbHelper.TB_CLEANDATA,null ,null );
		cleandataList.clear();
		// The list is hidden rather than refreshed; the next queryData shows it again only when
		// the table has rows.
		lv_cleandata.setVisibility(View.GONE);
		btn_cleandata.setEnabled(false);
		dbHelper.close();
		db.close();
		Toast.makeText(CleanDataActivity.this, R.string.datacleaned,Toast.LENGTH_SHORT).show();
	}

	
}
