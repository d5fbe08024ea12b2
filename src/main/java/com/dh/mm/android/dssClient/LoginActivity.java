/*
 * Runs the login screen. It restores the last connection fields from preferences, keeps a local
 * SQLite table of saved server entries the user can pick from, checks the input, and logs in on a
 * background thread. After a successful CMSClientBuilder login, an organization/device-list fetch
 * reports progress through onGetOrganizationProgress, which posts its updates to the UI via
 * mHandler. On success the screen opens MainActivity; on failure it logs out and shows a message
 * chosen from the returned code. The fields mThread, mCanClick, threadId and mDialog coordinate
 * the UI thread with the worker, and db is opened in onCreate and closed in onDestroy.
 */
package com.dh.mm.android.dssClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dh.mm.android.client.CMSClientBuilder;
import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.IGetOrganizationListener;
import com.dh.mm.android.model.Server;
import com.dh.mm.android.utilty.DSSInfo;

import dh.android.protocol.dssprotocol.DHCFLGetFileResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoginActivity extends Activity implements IGetOrganizationListener 
{
	private EditText login_ip, login_port, login_name, login_password;
	private Button login_button, config_button;
	private ImageView select_button;
	private CheckBox cBox;
	
	private SharedPreferences sharedPreferences;

	private Handler mHandler = new Handler();

	/**
	 * Holds a string resource id for the failure message. doLogin resets it to 0 on every attempt
	 * so its switch picks a fresh message.
	 */
	private int errorCode = 0;

	/**
	 * doLogin puts this in place of 531 when 531 comes from getDeviceList, so that case shows the
	 * group message rather than the database one.
	 */
	private final static int GROUPS_NO_RECORD = 101;

	/**
	 * The base schema has no bsavepw column. upgradeToVersion100 adds it, and GET_SERVERS_SQL and
	 * findServer both depend on it.
	 */
	private final static String sql = "CREATE TABLE IF NOT EXISTS serverConfig(id INTEGER PRIMARY KEY autoincrement,name VARCHAR,ip VARCHAR,port VARCHAR,userName VARCHAR,passWord VARCHAR)";

	private final static String GET_SERVERS_SQL = "select id,name,ip,port,userName,passWord,bsavepw from serverConfig";
	/**
	 * Dialog id passed to showDialog in onKeyDown and matched in onCreateDialog.
	 */
	private final static int BACK = 0x6f;

	static 
	{
		System.loadLibrary("SimplePlayer");
	}

	/**
	 * Cleared at the start of every login run and not read anywhere else here.
	 */
	private HashMap<String, Integer> DepTempMap = new HashMap<String, Integer>();

	private HashMap<String, Integer> DevTempMap = new HashMap<String, Integer>();

	private HashMap<String, Integer> CTempMap = new HashMap<String, Integer>();

	/**
	 * False while a login attempt is running, so repeated taps on the login button start nothing
	 * new. It becomes true again when the progress dialog is dismissed by the worker or by the
	 * cancel button.
	 */
	private boolean mCanClick = true;

	private boolean isLoginSuccess = true;

	/**
	 * Cache of the table rows, refilled by setData. Its indices match the picker items because
	 * switchToArray keeps the same order.
	 */
	private List<Server> servers = new ArrayList<Server>();
	
	/**
	 * Index into servers chosen in the picker, or -1 when nothing is chosen. onResume resets it.
	 */
	private int mSingleSelected = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		// 将父布局向上推而不是覆盖
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		sharedPreferences = getSharedPreferences("user", MODE_PRIVATE);
		
		// Reads sharedPreferences, so it has to run after the preferences are fetched on the line
		// above.
		initViewElement();		

		// The table is created and upgraded before setData runs, because GET_SERVERS_SQL selects
		// the bsavepw column that the upgrade adds.
		db = openOrCreateDatabase("serverConfig.db", Context.MODE_PRIVATE, null);
		db.execSQL(sql);  //创建配置表格
		
		upgradeToVersion100(db);		
		
		setData();

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated once and reused by mDialog for every attempt. The determinate progressBar and
		// the cancel button stay hidden until the first progress callback, and the indeterminate
		// progressBar2 is shown in the meantime.
		view = layoutInflater.inflate(R.layout.progress, null);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		progressBar2 = (ProgressBar) view.findViewById(R.id.progressBar2);
		progressBar.setVisibility(View.GONE);
		progressButton = (Button) view.findViewById(R.id.progressBtn);
		progressButton.setVisibility(View.GONE);
		// Cancel re-enables the login button, asks the client to stop the organization fetch, and
		// closes the wait dialog.
		progressButton.setOnClickListener(new View.OnClickListener() 
		{

			public void onClick(View arg0) 
			{
				mCanClick = true;
				DHClientManager.getCMSClientSingleInstance().cancelGetOrganization();
				if (mDialog != null && mDialog.isShowing()) 
				{
					mDialog.dismiss();
				}
			}
		});

		DHClientManager.init(this.getPackageName());

		login_button.setOnClickListener(new View.OnClickListener() 
		{

			public void onClick(View v) 
			{
				// A previous attempt may have left the determinate bar and cancel button visible,
				// so they are reset to the indeterminate state before each new attempt.
				if (loginCheck() && mCanClick) 
				{
					progressBar2.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					progressButton.setVisibility(View.GONE);
					doLogin();
				}
			}
		});
		
		config_button.setOnClickListener(new View.OnClickListener() 
		{

			public void onClick(View v) 
			{
				Intent i = new Intent();
				i.setClass(LoginActivity.this, ServerList.class);
				LoginActivity.this.startActivity(i);
			}
		});
		
		// The picker lists server names. A tap only records the index; the fields are filled in
		// when the user confirms.
		select_button.setOnClickListener(new View.OnClickListener() 
		{

			public void onClick(View v) 
			{
				  new AlertDialog.Builder(LoginActivity.this) 
		            .setTitle(R.string.please_select)  
		            .setSingleChoiceItems(switchToArray(servers), -1, new  
		               DialogInterface.OnClickListener() {  
		         
		                public void onClick(DialogInterface dialog, int which) {  
		                    mSingleSelected = which;
		                }  
		            }).setPositiveButton(R.string.confirm,  
		                new DialogInterface.OnClickListener() {  
		                  
		                    // Order matters here. The checkbox state is first saved for the entry
		                    // still shown, then servers is reloaded so that write is visible, and
		                    // only then is the new entry copied into the fields.
		                    public void onClick(DialogInterface dialog, int which) {
		                    	//判断前一个是否有需要保存的条目
		                    	updatePassWord(cBox.isChecked());
		                    	
		                    	//更新列表
		                    	setData();
		                    	
		                    	//将新选中的条目显示到控件上
		                    	if (mSingleSelected != -1) 
		                    	{
									Server server = servers.get(mSingleSelected);
									login_ip.setText(server.getAddress());
									login_port.setText(server.getPort());
									login_name.setText(server.getUserName());
									
									// A bsavepw of 1 means a password is stored. Calling
									// setChecked fires the checkbox listener whenever the state
									// changes, and by then the fields already hold the new entry,
									// so that entry's row gets rewritten with these values.
									int bSave = server.getbSavePW();
									if (bSave == 1) 
									{
										login_password.setText(server.getPassWord());
										cBox.setChecked(true);
									}
									else
									{
										login_password.setText("");
										cBox.setChecked(false);
									}
								}
		                    }  
		                }).setNegativeButton(R.string.cancel, null)  
		            .create()  
		            .show();
			}
		});
		
		// Each toggle writes to every matching table row and also to the "remember" preference
		// that initViewElement reads.
		cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				updatePassWord(isChecked);
				
				//记住
				SharedPreferences.Editor editor = sharedPreferences.edit();				
				editor.putBoolean("remember", isChecked);
				editor.commit();
			}
		});
	}
	
	/**
	 * Matches on all three values, so several rows can come back. Column 0 is id and column 1 is
	 * bsavepw, and the caller closes the cursor.
	 */
	private Cursor findServer(String ip, String port, String userName)
	{
		String sql = "select id ,bsavepw from serverConfig where ip = ? and port = ? and userName = ?";
	
		Cursor cursor = db.rawQuery(sql, new String[]{ip, port, userName});
		
		return cursor;
	}
	
	/**
	 * Writes the current password text and the flag as 1 or 0 to every row matching ip, port and
	 * user name; if nothing matches, nothing changes. The text is written even when the box is
	 * unchecked, in which case bsavepw becomes 0.
	 */
	private void updatePassWord(boolean isChecked)
	{
		String ip = login_ip.getText().toString();;
		String port = login_port.getText().toString();
		String userName = login_name.getText().toString();
		String passWord = login_password.getText().toString();
		
		Cursor cursor = findServer(ip, port, userName);
		
		if (cursor != null) 
		{
			while (cursor.moveToNext()) 
			{
				int id = cursor.getInt(0);
				
				String sql = "UPDATE serverConfig SET passWord=? ,bsavepw=? where id=?";
				int i = isChecked ? 1 : 0;
				db.execSQL(sql, new String []{passWord, String.valueOf(i), String.valueOf(id)});
			}
		}
		
		cursor.close();
	}
	

	/**
	 * Checks ip, port, port range and user name in that order; the first failure sets the field
	 * error, takes focus and returns false. An empty password is allowed. For example, port "0" or
	 * "70000" is rejected and "8080" passes.
	 */
	private boolean loginCheck() {
		if (login_ip.getText().toString().length() == 0) {
			login_ip.setError(getString(R.string.login_ip_null));
			login_ip.requestFocus();
			return false;
		}

		if (login_port.getText().toString().length() == 0) {
			login_port.setError(getString(R.string.login_port_null));
			login_port.requestFocus();
			return false;
		}

		if (Integer.parseInt(login_port.getText().toString()) < 1
				|| Integer.parseInt(login_port.getText().toString()) > 65535) {
			login_port.setError(getString(R.string.login_port_error));
			login_port.requestFocus();
			return false;
		}

		if (login_name.getText().toString().length() == 0) {
			login_name.setError(getString(R.string.login_username_null));
			login_name.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Set from mThread inside each run and compared with that run's local copy mId, so only a run
	 * whose id still matches touches the screen.
	 */
	private Long threadId;

	private void doLogin() {
		mCanClick = false;

		// The dialog is built once around the progress view and then only shown again on later
		// attempts.
		if (mDialog == null) 
		{
			mDialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.wait)) 
			.setView(view)
			.setCancelable(false)
			.show();
		}
		else
		{
			mDialog.setTitle(getString(R.string.wait));  
			mDialog.show();
		}

		errorCode = 0;
		// Only one worker runs at a time. While mThread is non-null, a tap only shows the dialog
		// again.
		if (mThread == null) {
			mThread = new Thread() {
				public void run() {

					if (mDepartment != null) {
						mDepartment = null;
					}

					// 清下MAP
					DevTempMap.clear();
					DepTempMap.clear();
					CTempMap.clear();

					threadId = mThread.getId();
					Log.d("threadId", "threadId:" + String.valueOf(threadId));
					Long mId = threadId;

					String ip = login_ip.getText().toString();
					int port = Integer
							.parseInt(login_port.getText().toString());
					String username = login_name.getText().toString();
					String password = login_password.getText().toString();

					// The fields are saved before the network call, so the next launch shows the
					// last attempt even if it failed.
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("ip", ip);
					editor.putString("port", login_port.getText().toString());
					editor.putString("username", username);
					// The password is kept only when the user asks to remember it.
					editor.putString("password", cBox.isChecked() ? password : "");
					editor.commit();

					// A return of 0 is treated as success; any other value goes to the failure
					// branch that clears the stored password.
					int nRet = new CMSClientBuilder().login(ip, port, username, password, 15000);

					if (nRet == 0) 
					{
						// onGetOrganizationProgress checks the version read here to choose how it
						// reports progress.
						dssVersion = DSSInfo.getDssVersion();

						// The listener is registered before getDeviceList so that progress
						// callbacks reach this activity.
						DHClientManager.getCMSClientSingleInstance().setGetOrganizationListener(LoginActivity. this);
						
						nRet = DHClientManager.getCMSClientSingleInstance().getDeviceList();

						// For this code the run only clears mThread and returns, skipping the
						// logout, the message and the dialog handling below.
						if (nRet == 1102) 
						{
							mThread = null;
							return;
						}

						if (nRet == 0) 
						{
							isLoginSuccess = true;
						} 
						else 
						{
							// For example, getDeviceList returning 531 ends up as
							// LOGIN_GROUP_NO_RECORD, while login returning 531 maps to
							// login_DATABASE_NO_RECORD.
							if (nRet == 531) 
							{
								nRet = GROUPS_NO_RECORD;
							}
							isLoginSuccess = false;
						}

						if (threadId.longValue() == mId.longValue()
								&& isLoginSuccess) {
							Intent i = new Intent();
							i.setClass(LoginActivity.this, MainActivity.class);
							LoginActivity.this.startActivity(i);
							// Clearing mThread lets the next tap start a new worker. connectToDMS
							// is called after MainActivity has been started.
							mThread = null;

							DHClientManager.getCMSClientSingleInstance().connectToDMS();
						}
					} 
					else 
					{
						isLoginSuccess = false;
						// A failed login clears the stored password whatever the checkbox says.
						editor.putString("password", "");
						editor.commit();
					}

					if (!isLoginSuccess) 
					{
						DHClientManager.getCMSClientSingleInstance().logout();

						// Codes not listed fall through to login_WAIT_TIMEOUT.
						if (errorCode == 0) {
							switch (nRet) {
							case 531:
								errorCode = R.string.login_DATABASE_NO_RECORD;
								break;
							case GROUPS_NO_RECORD:
								errorCode = R.string.LOGIN_GROUP_NO_RECORD;
								break;
							case 1001:
								errorCode = R.string.login_CONNECT_TIMEOUT;
								break;
							case 1002:
								errorCode = R.string.login_WAIT_TIMEOUT;
								break;
							case 426:
								errorCode = R.string.login_USER_LOCKED;
								break;
							case 424:
								errorCode = R.string.login_PASSWORD_INVALID;
								break;
							case 530:
								errorCode = R.string.login_DATABASE_ACCESS_FAILED;
								break;
							case 427:
								errorCode = R.string.SESSION_EXIST;
								break;
							case 1101:
								errorCode = R.string.LOGIC_USER_NOT_LOGIN;
								break;
							default:
								errorCode = R.string.login_WAIT_TIMEOUT;
								break;
							}
						}

						if (threadId.longValue() == mId.longValue()) {
							// The message dialog is built on the UI thread through mHandler, and
							// mThread is cleared there as well.
							mHandler.post(new Runnable() {
								public void run() {
									new AlertDialog.Builder(LoginActivity.this)
											.setMessage(errorCode)
											.setPositiveButton(
													R.string.confirm, null)
											.show();
									mThread = null;
								}
							});
						}
					}
					// Only the run that still matches closes the wait dialog and lets the button
					// be used again.
					if (threadId.longValue() == mId.longValue()
							&& mDialog.isShowing()) {
						mDialog.dismiss();
						mCanClick = true;
					}
				}
			};

			mThread.start();
		}
	}

	/**
	 * Restores the fields from preferences. The password is filled in only when "remember" was
	 * saved as true.
	 */
	private void initViewElement() 
	{
		login_ip = (EditText) findViewById(R.id.edit_ip);
		login_port = (EditText) findViewById(R.id.edit_port);
		login_name = (EditText) findViewById(R.id.username_edit);
		login_password = (EditText) findViewById(R.id.password_edit);
		login_button = (Button) findViewById(R.id.signin_button);
		config_button = (Button) findViewById(R.id.config_button);
		select_button = (ImageView) findViewById(R.id.select_server);
		cBox = (CheckBox) findViewById(R.id.cbox);
		
		cBox.setChecked(sharedPreferences.getBoolean("remember", false));

		login_ip.setText(sharedPreferences.getString("ip", ""));
		login_port.setText(sharedPreferences.getString("port", ""));
		login_name.setText(sharedPreferences.getString("username", ""));
		
		if (cBox.isChecked()) 
		{
			login_password.setText(sharedPreferences.getString("password", ""));
		}		
	}

	/**
	 * Back opens the BACK confirmation instead of leaving the screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(BACK);
			// The dialog's OK closes the app: Back itself must not finish the screen.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case BACK:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.main_dialog_mess)
					.setTitle(R.string.dahua)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
									System.exit(0);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	private DHCFLGetFileResponse.Department mDepartment;

	private Thread mThread;
	private Button progressButton;

	private Dialog mDialog;

	private ProgressBar progressBar;
	private ProgressBar progressBar2;
	private SQLiteDatabase db;
	private View view;
	private String dssVersion = "";

	@Override
	public int onGetOrganizationProgress(final int current, final int total, final int index, final int groupCount) {
		final int t = total;
		final int c = current;
		final int cUserIndex = index;
		final int groupSize = groupCount;

		if (dssVersion.startsWith("3.0")) {
			if (progressBar.getVisibility() == View.GONE) {
				mHandler.post(new Runnable() {
					public void run() {
						progressBar2.setVisibility(View.GONE);
						progressBar.setVisibility(View.VISIBLE);
						progressBar.setProgress(0);
						progressButton.setVisibility(View.VISIBLE);
						progressBar.setMax(t);
						progressBar.setProgress(c);
					}
				});
			} else {
				mHandler.post(new Runnable() {
					public void run() {
						progressBar.setMax(t);
						progressBar.setProgress(c);
					}
				});
			}
		} else {
			if (progressBar.getVisibility() == View.GONE) {
				mHandler.post(new Runnable() {
					public void run() {

						mDialog.setTitle(getString(R.string.progress)
								+ cUserIndex + "/" + groupSize);
						progressBar2.setVisibility(View.GONE);
						progressBar.setVisibility(View.VISIBLE);
						progressBar.setProgress(0);
						progressButton.setVisibility(View.VISIBLE);
						progressBar.setMax(t);
						progressBar.setProgress(c);
					}
				});
			} else {
				mHandler.post(new Runnable() {
					public void run() {
						mDialog.setTitle(getString(R.string.progress)
								+ cUserIndex + "/" + groupSize);
						progressBar.setMax(t);
						progressBar.setProgress(c);
					}
				});
			}
			Log.d("progress", "progress" + current + "   " + total);
		}

		return 0;
	}		
	
	/**
	 * Replaces servers with every table row, reading columns by position in the order that
	 * GET_SERVERS_SQL selects them.
	 */
	private void setData()
	{
		Cursor cursor = db.rawQuery(GET_SERVERS_SQL, null);
		
		servers.clear();
		while (cursor.moveToNext()) 
		{
			Server server = new Server();
			server.setId(cursor.getInt(0));
			server.setName(cursor.getString(1));
			server.setAddress(cursor.getString(2));
			server.setPort(cursor.getString(3));
			server.setUserName(cursor.getString(4));
			server.setPassWord(cursor.getString(5));
			server.setbSavePW(cursor.getInt(6));
			servers.add(server);
		}
		
		cursor.close();
	}
	
	/**
	 * Builds the picker labels in list order, so a picker index can be used directly on servers.
	 */
	private String[] switchToArray(List<Server> list)
	{
		int size = list.size();
		String[] items = new String[size];
		
		for (int i = 0; i < size; i++) 
		{
			items[i] = list.get(i).getName();
		}
		
		return items;
	}

	/**
	 * When user_version is below 100, adds bsavepw and sets it to 1 on every existing row inside
	 * one transaction. A fresh database also starts at version 0, so the column is added there
	 * too.
	 */
	private void upgradeToVersion100(SQLiteDatabase db) 
	{
		int oldVersion = db.getVersion();	

		if (oldVersion < 100) 
		{
			db.beginTransaction();
			try 
			{
				//表结构变更，增加"bsavepw"字段,添加新字段使用默认值代替  
				String alterSql = "ALTER TABLE serverConfig ADD bsavepw INTEGER";
				db.execSQL(alterSql);
				//给默认值发生字段定义额度默认值，原先的默认是记住密码，因此附上默认值为1
				String updateSql = "UPDATE serverConfig SET bsavepw = ? WHERE id = ?";
	                 
				SQLiteStatement update = db.compileStatement(updateSql);
                 
				String selectSql = "SELECT id FROM serverConfig";
				Cursor c = db.rawQuery(selectSql, null);
	                 
				while (c.moveToNext()) 
				{
					// Each existing row gets 1, meaning its password counts as remembered.
					update.bindLong(1, 1); //从第一个问号开始，  
					update.bindLong(2, c.getInt(0));
					update.execute();
				}
				c.close();
				update.close();
				
				db.setTransactionSuccessful();
	            // Because the version is set inside the transaction, an exception rolls back both
	            // the version and the schema change, and the upgrade runs again on the next
	            // launch.
	            db.setVersion(100);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			finally
			{
				db.endTransaction();
			}
		}
	}

	@Override
	protected void onResume() 
	{		
		// Reloads servers so rows changed while another screen was in front show up in the picker,
		// and clears the old selection because its index may no longer be valid.
		setData();
		
		mSingleSelected = -1;
		
		super.onResume();
	}
	
	private void closeDataBase()
	{
		// Setting db to null afterwards makes a second call do nothing.
		if (db != null && db.isOpen()) 
		{
			db.close();
			db = null;
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		closeDataBase();
		
		super.onDestroy();
	}
}
