/*
 * String digest and AES helpers. sha1 turns text into lowercase hex, which also supplies the
 * per-app key. The encrypt and decrypt pairs use AES in CBC mode with PKCS5 padding, either on
 * Base64 text or on raw byte ranges. Each pair must be given the same key string to round-trip.
 */
package com.qualavik.appframework.util;

import android.content.Context;
import android.util.Base64;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DigestUtil {
	/**
	 * Returns "" for null or empty input; otherwise 40 lowercase hex characters, two per digest
	 * byte.
	 */
	public static String sha1(String s) {
		String output = "";
		if(s == null || s.length() == 0)
			return output;
		
		byte[] buf = s.getBytes();
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-1");
			md.update(buf);
			byte[] hash = md.digest();
			
			for(int i=0;i < hash.length;i++) {
				output += String.format("%02x", hash[i]);
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return output;
	}
	
	/**
	 * The key text depends only on the package name, so the app gets the same key on every call.
	 */
	static String getKey(Context context) {
		return sha1( "_" + context.getPackageName() + "!" );
	}
	
	/**
	 * Returns null on any failure, such as input that isn't valid Base64 or ciphertext with bad
	 * padding.
	 */
	public static String decrypt(Context context, String input) {
		try {
			return decrypt(input, getKey(context));
		} catch(Throwable t) {
			t.printStackTrace();
		}
		return null;
	}
	
	public static String encrypt(Context context, String input) {
		try {
			return encrypt(input, getKey(context)); 
		} catch(Throwable t) {
			t.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Expects Base64 text made by encrypt with the same key.
	 */
	public static String decrypt(String input, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		
		// The key is the first 16 bytes of the key string's UTF-8 form, zero-filled if shorter,
		// which gives AES-128, so getKey's 40 hex characters are cut to their first 16. The same
		// 16 bytes also serve as the IV, so equal input and key always give equal output.
		byte[] keyBytes = new byte[16];
		byte[] b = key.getBytes("UTF-8");
        int len = b.length;
        if (len > keyBytes.length) len = keyBytes.length;
        System.arraycopy(b, 0, keyBytes, 0, len);
        Key keySpec = new SecretKeySpec(keyBytes, "AES");
        
        IvParameterSpec ivSpec = new IvParameterSpec(keyBytes);
        
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        
        byte[] results = cipher.doFinal(Base64.decode(input, 0));
        
        return new String(results, "UTF-8");
	}
	
	public static String encrypt(String input, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		
        byte[] keyBytes = new byte[16];
        byte[] b = key.getBytes("UTF-8");
        int len = b.length;
        if (len > keyBytes.length) len = keyBytes.length;
        System.arraycopy(b, 0, keyBytes, 0, len);
        Key keySpec = new SecretKeySpec(keyBytes, "AES");
        
        IvParameterSpec ivSpec = new IvParameterSpec(keyBytes);

        cipher.init(Cipher.ENCRYPT_MODE,keySpec,ivSpec);
 
        byte[] results = cipher.doFinal(input.getBytes("UTF-8"));
       
        // Base64.DEFAULT adds line breaks to long output; decrypt's flag 0 is also DEFAULT and
        // accepts them.
        return Base64.encodeToString(results, Base64.DEFAULT);
	}
	
	/**
	 * Encrypts input[offset, offset+length) with the same key and IV rules; PKCS5 pads the output
	 * up to the next multiple of 16, so 20 bytes give 32 and 16 bytes give 32.
	 */
	public static byte[] encrypt(byte[] input, int offset, int length, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		
		byte[] keyBytes = new byte[16];
		byte[] b = key.getBytes("UTF-8");
        int len = b.length;
        if (len > keyBytes.length) len = keyBytes.length;
        System.arraycopy(b, 0, keyBytes, 0, len);
        Key keySpec = new SecretKeySpec(keyBytes, "AES");
        
        IvParameterSpec ivSpec = new IvParameterSpec(keyBytes);

        cipher.init(Cipher.ENCRYPT_MODE,keySpec,ivSpec);
 
        byte[] results = cipher.doFinal(input, offset, length);
       
        return results;
	}
	
	/**
	 * Reverses the byte-array encrypt with the same key; length must be a multiple of 16, or
	 * doFinal throws.
	 */
	public static byte[] decrypt(byte[] input, int offset, int length, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		
		byte[] keyBytes = new byte[16];
		byte[] b = key.getBytes("UTF-8");
        int len = b.length;
        if (len > keyBytes.length) len = keyBytes.length;
        System.arraycopy(b, 0, keyBytes, 0, len);
        Key keySpec = new SecretKeySpec(keyBytes, "AES");
        
        IvParameterSpec ivSpec = new IvParameterSpec(keyBytes);
        
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        
        byte[] results = cipher.doFinal(input, offset, length);
        
        return results;
	}
}
