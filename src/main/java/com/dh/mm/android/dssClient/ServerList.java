/*
 * Lists the server entries stored in the local SQLite table serverConfig and lets the user add,
 * edit or delete them. onCreate finds the views, opens the database, loads every row into servers
 * and only then attaches MyAdapter, which reads that same list for each row. Adding and editing go
 * through ServerDetailActivity started for a result, while deleting happens in place from a
 * confirm dialog. After any change setData reloads the whole table and notifyDataSetChanged
 * redraws, so the list always mirrors the table. The database handle lives from onCreate until
 * onDestroy closes it.
 */
package com.dh.mm.android.dssClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.mm.android.model.Server;

import java.util.ArrayList;
import java.util.List;

public class ServerList extends Activity {
	private ListView lv;
	/**
	 * Shared by setData, which refills it, and MyAdapter, which reads it by position; initView
	 * creates it, so initView must run before setData.
	 */
	private List<Server> servers;
	private MyAdapter adapter;
	private TextView  titleText;
	private Button titleLeft;
	private Button  titleRight;
	/**
	 * The column order fixes the cursor indexes read in setData: 0 id, 1 name, 2 ip, 3 port, 4
	 * userName, 5 passWord.
	 */
	private static final String SQL = "select id,name,ip,port,userName,passWord from serverConfig";
	/**
	 * Opened in onCreate and closed and nulled in onDestroy; setData and the delete handler assume
	 * it is open.
	 */
	private SQLiteDatabase mDB;
	
	/**
	 * Both request codes lead to the same reload in onActivityResult.
	 */
	private static final int REQUEST_CODE_ADD = 1;
	private static final int REQUEST_CODE_EDIT = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_manager);
		
		initView();
		// Must come before setData, which queries through this handle.
		mDB = openOrCreateDatabase("serverConfig.db", Context.MODE_PRIVATE, null);
		setData();

		adapter = new MyAdapter(this);
		lv.setAdapter(adapter);
		
		titleLeft.setVisibility(View.GONE);
		
		titleRight.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(ServerList.this, ServerDetailActivity.class);
				// The type extra is add here and edit in the item handler, which also sends the
				// row id.
				i.putExtra("type", "add");
				
				startActivityForResult(i, REQUEST_CODE_ADD);
			}
		});
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent i = new Intent();
				i.setClass(ServerList.this, ServerDetailActivity.class);
				i.putExtra("type", "edit");
				// The id comes from getItemId, which returns the database id rather than the
				// position, so a row at position 0 with database id 7 sends 7.
				i.putExtra("id", (int)id);
				
				startActivityForResult(i, REQUEST_CODE_EDIT);				
			}
			
		});
	}
	
	/**
	 * 初始化View
	 */
	private void initView(){
		titleText = (TextView) findViewById(R.id.title_center);
		titleText.setText(R.string.serverConfig);
		titleLeft =  (Button)findViewById(R.id.title_left);
		titleLeft.setText(R.string.back);
		titleRight = (Button)findViewById(R.id.title_right);
		titleRight.setVisibility(View.VISIBLE);
		titleRight.setText(R.string.add);
		lv = (ListView) findViewById(R.id.server_manager);
		servers = new ArrayList<Server>();
	}
	
	/**
	 * 遍历数据库，填充list
	 */
	private void setData(){	
		// The whole table is reloaded each time: the list is cleared and refilled in cursor order,
		// and an empty table leaves the list blank.
		Cursor cursor = mDB.rawQuery(SQL, null);
		servers.clear();
		while(cursor.moveToNext()){
			Server server = new Server();
			server.setId(cursor.getInt(0));
			server.setName(cursor.getString(1));
			server.setAddress(cursor.getString(2));
			server.setPort(cursor.getString(3));
			server.setUserName(cursor.getString(4));
			server.setPassWord(cursor.getString(5));
			servers.add(server);			
		}
		cursor.close();
	}
	
	/**
	 * 填充ListView的内容的Adapter
	 *
	 */
	class MyAdapter extends BaseAdapter{
		private LayoutInflater mInflater;

		public MyAdapter(Context context){
			this.mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return servers.size();
		}

		@Override
		public Object getItem(int position) {
			return servers.get(position);
		}

		@Override
		public long getItemId(int position) {
			Server server = servers.get(position);
			return server.getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A fresh row view is inflated and its children looked up once, with the lookups kept
			// in a ViewHolder set as the tag; a recycled view reuses that holder.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.server_item, null);
				holder.serverName = (TextView)convertView.findViewById(R.id.server_name);
				holder.serverAddress = (TextView)convertView.findViewById(R.id.server_address);
				holder.serverPort = (TextView)convertView.findViewById(R.id.server_port);
				holder.serverDelete = (ImageView)convertView.findViewById(R.id.server_delete);
				convertView.setTag(holder);
			} else{
				holder = (ViewHolder) convertView.getTag();
			}	
			Server server = servers.get(position);
			// Captured at bind time, and a new listener replaces the old one on every bind, so a
			// recycled delete icon always acts on the row it now shows.
			final String serverId = String.valueOf(server.getId());
			String name = server.getName(); 
			String address = server.getAddress();
			String port = server.getPort();
			
			holder.serverName.setText(name);
			holder.serverAddress.setText(address);
			holder.serverPort.setText(port);
			holder.serverDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(ServerList.this)
					.setTitle(R.string.dahua)
					.setMessage(R.string.delete_server)
					.setPositiveButton(R.string.confirm, 
							new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{
								// Deletes by id; if no row matches, nothing is removed and the
								// reload shows the same list.
								mDB.delete("serverConfig", "id=?", new String[]{serverId});									
							} catch(Exception e){
								e.printStackTrace();
							}
							// Reload first, then notify, so the adapter reads the list after the
							// row is gone.
							setData();
							adapter.notifyDataSetChanged();							
							Toast.makeText(ServerList.this, 
									R.string.delete_success, Toast.LENGTH_SHORT).show();
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.create()
					.show();
				}
			});
			return convertView;
		}
		
		
	}
	
	/**
	 * View的持有者，对控件的一些设置
	 */
	class ViewHolder{
		TextView serverName;
		TextView serverAddress;
		TextView serverPort;
		ImageView serverDelete;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK triggers a reload; a cancelled add or edit leaves the list as it was.
		if(requestCode == REQUEST_CODE_ADD){
			if(resultCode == Activity.RESULT_OK){
				this.setData();
				adapter.notifyDataSetChanged();
			}
		} else if(requestCode == REQUEST_CODE_EDIT){
			if(resultCode == Activity.RESULT_OK){
				this.setData();
				adapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// The isOpen check and nulling keep a second call from closing an already closed handle.
		if(mDB != null && mDB.isOpen()){
			mDB.close();
			mDB = null;
		}		
		super.onDestroy();
	}
}
