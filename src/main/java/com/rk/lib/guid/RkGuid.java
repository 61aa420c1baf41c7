/*
 * Makes random UUIDs, either as the usual hyphenated text or as the 16 raw bytes read from its 32
 * hex digits.
 */
package com.rk.lib.guid;

import java.util.UUID;

//guid 帮助函数

public class RkGuid {
	public static String randUUID(){
		return UUID.randomUUID().toString();
	}
	
	public static byte[] randGuid(){
		byte[] buf = new byte[16];
		
		String str = randUUID();
		str = str.replaceAll("-", "");
		int nLen = str.length();
		for(int i = 0; i < nLen; i += 2){
			String strSub = str.substring(i, i+2);
			int byteInt = Integer.parseInt(strSub, 16);
			// Each pair of hex digits fills one byte, e.g. "ff" parses to 255 and casts to -1.
			buf[i/2] = (byte)byteInt;
		}
		
		return buf;
	}
	
}
