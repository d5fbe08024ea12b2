/*
 * Form for adding a server entry to, or editing one in, the serverConfig table of the private
 * serverConfig.db database. The "type" extra picks the mode: "add" wires the save button to an
 * INSERT, and "edit" first loads the row named by the "id" extra, then wires the button to an
 * UPDATE. Both paths run validate before writing, then close the database, return RESULT_OK and
 * finish.
 */
package com.dh.mm.android.dssClient;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class ServerDetailActivity extends Activity {
	private EditText mName;
	private EditText mAddress;
	private EditText mPort;
	private EditText mUserName;
	private EditText mPassWord;

	/**
	 * Values loaded from the edited row; mPreName also lets checkName accept an unchanged name.
	 */
	private String mPreName;
	private String mPreAddress;
	private String mPrePort;
	private String mPreUserName;
	private String mPrePassWord;

	private SQLiteDatabase mDB;
	/**
	 * Overwritten in onCreate from the intent; checkName treats any value other than "add" as edit
	 * mode.
	 */
	private String type = "add";

	private Button titleLeft;
	private Button titleRight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_add);

		initView();

		mDB = openOrCreateDatabase("serverConfig.db", Context.MODE_PRIVATE,
				null);

		type = getIntent().getStringExtra("type");
		if (type.equals("add")) {
			titleRight.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (validate()) {
						String sql = "INSERT INTO serverConfig(name,ip,port,userName,passWord) VALUES(?,?,?,?,?)";

						String serverName = mName.getText().toString().trim();
						String serverAddress = mAddress.getText().toString()
								.trim();
						String serverPort = mPort.getText().toString().trim();
						String userName = mUserName.getText().toString().trim();
						String passWord = mPassWord.getText().toString().trim();

						// A failed statement is reported only by a toast; the database is still
						// closed and RESULT_OK still returned.
						try {
							mDB.execSQL(sql, new Object[] { serverName,
									serverAddress, serverPort, userName,
									passWord });
							Toast.makeText(ServerDetailActivity.this,
									R.string.add_success, Toast.LENGTH_SHORT)
									.show();
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(ServerDetailActivity.this,
									R.string.add_failure, Toast.LENGTH_SHORT)
									.show();
						}
						closeDataBase();

						setResult(RESULT_OK);
						finish();

					}
				}
			});
		} else if (type.equals("edit")) {
			// The same id is bound to the WHERE clause of the UPDATE below.
			final int id = getIntent().getIntExtra("id", -1);
			getEdit(id);
			titleRight.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (validate()) {
						String sql = "UPDATE serverConfig SET name=?,ip=?,port=?,userName=?,passWord=? WHERE id=?";

						String serverName = mName.getText().toString().trim();
						String serverAddress = mAddress.getText().toString()
								.trim();
						String serverPort = mPort.getText().toString().trim();
						String userName = mUserName.getText().toString().trim();
						String passWord = mPassWord.getText().toString().trim();

						try {
							mDB.execSQL(sql, new Object[] { serverName,
									serverAddress, serverPort, userName,
									passWord, id });
							Toast.makeText(ServerDetailActivity.this,
									R.string.edit_success, Toast.LENGTH_SHORT)
									.show();
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(ServerDetailActivity.this,
									R.string.edit_failure, Toast.LENGTH_SHORT)
									.show();
						}
						closeDataBase();

						setResult(RESULT_OK);
						finish();
					}
				}
			});
		}
	}

	private void initView() {
		titleLeft = (Button) findViewById(R.id.title_left);
		titleLeft.setText(R.string.back);
		titleLeft.setVisibility(View.GONE);
		titleRight = (Button) findViewById(R.id.title_right);
		titleRight.setVisibility(View.VISIBLE);
		titleRight.setText(R.string.save);

		mName = (EditText) findViewById(R.id.server_edit_name);
		mAddress = (EditText) findViewById(R.id.server_edit_address);
		mPort = (EditText) findViewById(R.id.server_edit_port);
		mUserName = (EditText) findViewById(R.id.server_edit_user_name);
		mPassWord = (EditText) findViewById(R.id.server_edit_password);
	}

	/**
	 * Copies the row's five columns into the mPre fields and then into the form. If several rows
	 * match, the last one wins; if none match, the fields stay null. A query error is only logged,
	 * and the form is filled anyway.
	 */
	private void getEdit(int id) {
		try {
			String sql = "select name,ip,port,userName,passWord from serverConfig where id = ?";
			Cursor cursor = mDB.rawQuery(sql, new String[] { String.valueOf(id) });
			while (cursor.moveToNext()) {

				mPreName = cursor.getString(0);
				mPreAddress = cursor.getString(1);
				mPrePort = cursor.getString(2);
				mPreUserName = cursor.getString(3);
				mPrePassWord = cursor.getString(4);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		mName.setText(mPreName);
		mAddress.setText(mPreAddress);
		mPort.setText(mPrePort);
		mUserName.setText(mPreUserName);
		mPassWord.setText(mPrePassWord);
	}

	/**
	 * Checks stop at the first failure, marking and focusing only that field. The port must parse
	 * to a value from 1 to 65535 inclusive, so "0" or "70000" is rejected.
	 */
	private boolean validate() {
		boolean result = true;

		// Emptiness is tested on the raw text while checkName trims, so a name of only spaces
		// passes this test and is looked up as an empty string.
		if (mName.getText().toString().length() == 0) {
			mName.setError(getString(R.string.server_name_null));
			result = false;
			mName.requestFocus();
		} else if (!checkName()) {
			mName.setError(getString(R.string.name_repeat));
			result = false;
			mName.requestFocus();
		} else if (mAddress.getText().toString().length() == 0) {
			mAddress.setError(getString(R.string.server_ip_null));
			result = false;
			mAddress.requestFocus();
		} else if (mPort.getText().toString().length() == 0) {
			mPort.setError(getString(R.string.server_port_null));
			result = false;
			mPort.requestFocus();
		} else if (!(Integer.parseInt(mPort.getText().toString()) >= 1 && Integer
				.parseInt(mPort.getText().toString()) <= 65535)) {
			mPort.setError(getString(R.string.login_port_error));
			result = false;
			mPort.requestFocus();
		} else if (mUserName.getText().toString().length() == 0) {
			mUserName.setError(getString(R.string.login_username_null));
			result = false;
			mUserName.requestFocus();
		}

		return result;
	}

	/**
	 * Returns whether the trimmed name may be saved. In add mode any existing row with that name
	 * rejects it. In edit mode the row's former name is allowed even though it matches that row;
	 * any other name must be absent, so renaming "A" to an existing "B" fails.
	 */
	private boolean checkName() {
		String result = mName.getText().toString().trim();
		String sql = "Select name from serverConfig where name=?";

		Cursor cursor = mDB.rawQuery(sql, new String[] { result });
		int count = cursor.getCount();
		cursor.close();

		if (type.equals("add")) {
			if (count == 0) {
				return true;
			} else {
				return false;
			}
		} else {
			if (result.equals(mPreName)) {
				return true;
			} else {
				if (count == 0) {
					return true;
				} else {
					return false;
				}
			}
		}
	}

	/**
	 * Nulls mDB after closing, so the later call from onDestroy does nothing when a save has
	 * already closed it.
	 */
	private void closeDataBase() {
		if (mDB != null && mDB.isOpen()) {
			mDB.close();
			mDB = null;
		}
	}

	@Override
	protected void onDestroy() {
		closeDataBase();
		super.onDestroy();
	}
}
