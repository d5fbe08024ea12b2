package com.dh.mm.android.model;

/**
 * A saved server row: address and port as typed, and bSavePW 1 when the password is kept.
 */
public class Server {
	private int id;
	private String name;
	private String address;
	private String port;
	private String userName;
	private String passWord;
	private int bSavePW;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	public int getbSavePW() {
		return bSavePW;
	}

	public void setbSavePW(int bSavePW) {
		this.bSavePW = bSavePW;
	}
}
