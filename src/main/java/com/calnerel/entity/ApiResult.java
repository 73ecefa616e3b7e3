/*
 * Holds a code, message and result read from a JSONObject's Code, Message and Result keys; a
 * missing or mistyped key is logged and leaves it and any later fields unset.
 */
package com.calnerel.entity;

import android.util.Log;

import org.json.JSONObject;

public class ApiResult<T> {
	private String message;
	private int code;
	
	private T result;

	public T getResult() {
		return result;
	}

	public void setResult(T result) {
		this.result = result;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public ApiResult(){}
	
	public ApiResult(JSONObject jsonObject){
		try {
			this.code = jsonObject.getInt("Code");
			this.message = jsonObject.getString("Message");
			this.result = (T)jsonObject.getJSONObject("Result");
		} catch (Exception e) {
			Log.e("ResultMessage", e.getMessage());
		}
	}
}
