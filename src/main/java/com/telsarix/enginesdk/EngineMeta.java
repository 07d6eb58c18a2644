package com.telsarix.enginesdk;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Engine Meta Data 읽기 class
 * 검증 대상 파일의 정보를 제공한다.
 *
 */
class EngineMeta {

	static JSONObject metaJson = null;

	/**
	 * Engine Meta Data 를 읽는다.
	 * @param context Application Context
	 * @throws IOException 검증 대상 파일 접근 에러
	 * @throws JSONException 검증 대상 파일 Json 구조 에러
	 */
	static int loadMeta(Context context) throws IOException, JSONException {
		if (metaJson != null)
			return 0;
		if (context == null) {
			throw new IllegalArgumentException("Invalid Context.");
		}

		InputStream inputStream = null;
		BufferedReader reader = null;
		
		try {
			inputStream = context.getAssets().open(
					"telsarix/engine/engine_meta.json");
			if (inputStream.available() <= 0) {
				throw new IOException("Engine Meta Data Size is invalid.");
			}
			StringBuilder sb = new StringBuilder();
			reader = new BufferedReader(new InputStreamReader(inputStream));
			char[] tmp = new char[1024];
			int count = 0;
			while (true) {
				count = reader.read(tmp);
				if (count == -1) {
					break;
				}
				if (count == 1024) {
					sb.append(tmp);
				} else {
					sb.append(tmp, 0, count);
				}
			}
			String data = sb.toString();
			if (SDKUtils.isEmptyString(data)) {
				throw new IOException("Engine Meta Data is empty.");
			}
			metaJson = new JSONObject(data);
		} finally {
			if (inputStream != null)
			{
				try {
					inputStream.close();
				}
				catch(IOException e){
					e.printStackTrace();
				}
			}
			if (reader != null)
			{
				try {
					reader.close();
				}
				catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		
		return 0;
	}

	/**
	 * meta data 파일로 부터 파일의 최종 수정 시간을 얻어온다.
	 * @param filePath 검증 파일의 전체 경로
	 * @return 지정된 파일의 최종 수정 시간
	 */
	static long getFileMtime(String filePath) {
		if (metaJson == null || SDKUtils.isEmptyString(filePath)) {
			throw new IllegalArgumentException(
					"Meta data or file path is invalid.");
		}
		String path = new File(filePath).getPath();

		try {
			JSONObject fileJson = (JSONObject) metaJson.get(path);
			return fileJson.getLong("mtime");
		} catch (JSONException e) {
			throw new NoSuchElementException(
					"Meta data file has not data of [" + path + "]");
		}
	}

	/**
	 * meta data 파일로 부터 파일의 지정된 태그 값을 얻어온다.
	 * @param filePath 검증 파일의 전체 경로
	 * @param tag 정보를 얻고자 하는 태그
	 * @return 지정된 파일의 태그 값
	 */
	static long getFileMetaLong(String filePath, String tag) {
		if (metaJson == null || SDKUtils.isEmptyString(filePath)) {
			throw new IllegalArgumentException(
					"Meta data or file path is invalid.");
		}
		String path = new File(filePath).getPath();

		try {
			JSONObject fileJson = (JSONObject) metaJson.get(path);
			return fileJson.getLong(tag);
		} catch (JSONException e) {
			throw new NoSuchElementException(
					"Meta data file has not data of [" + path + "]");
		}
	}

}
