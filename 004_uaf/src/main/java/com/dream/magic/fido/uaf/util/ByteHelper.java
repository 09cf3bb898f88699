/*
 * Static byte-array utilities: hex rendering, copying whole arrays or ranges, packing an int-sized
 * value big-endian, and concatenation. Every method that returns an array allocates a new one, so
 * the caller's input arrays are never returned or changed.
 */
package com.dream.magic.fido.uaf.util;

public class ByteHelper 
{
	public static String byteArrayToHexString( byte[] b )  
	{
		// Null and empty input both yield null rather than "".
		if( b == null || b.length <=0 )
			return null;

		String[] hexaArry = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};

		// Two hex characters per byte, so the capacity is length << 1.
		StringBuffer buffer = new StringBuffer( b.length << 1);

		for ( int i = 0; i < b.length; i++) 
		{
			// The & 0xf after >>> clears the sign bits that come from widening the byte. For
			// example, 0xA5 masks to 0xA0, which widens to 0xFFFFFFA0; shifting and masking leave
			// 0xA, and the low nibble is 5, giving "A5".
			byte b1 = (byte)(b[i] & 0xf0);
			byte h1 = (byte)((b1 >>> 4) & 0xf);
			byte h2 = (byte)(b[i] & 0xf);

			buffer.append(hexaArry[h1]);
			buffer.append(hexaArry[h2]);
		}

		return new String( buffer );
	}

	public static byte[] copyByteArray(byte[] arrSrc)
	{
		byte[] arrDst = null;

		if(arrSrc == null)
			return null;

		arrDst = new byte[arrSrc.length];
		System.arraycopy(arrSrc, 0, arrDst, 0, arrSrc.length);

		return arrDst;
	}

	public static byte[] copyByteArray(byte[] arrSrc, int nStartPos, int nLength)
	{ 
		if(arrSrc == null)
			return null;

		// Rejects ranges running past the end: with length 10, start 8 and nLength 3, 11 > 10
		// returns null.
		if(arrSrc.length < nStartPos + nLength)
			return null;

		byte[] arrDst = new byte[nLength];		

		System.arraycopy(arrSrc, nStartPos, arrDst, 0, nLength);

		return arrDst;
	}
	
	
	/**
	 * long 의 하위 4 byte 를 big-endian byte 배열로 변환한다.
	 * @param data
	 * @return
	 */
	public static byte[] LongToByteArray(long data)
	{
		byte[] b = new byte[4];

		// Only bits 0 to 31 are kept. For example, 0x102030405L gives {0x02, 0x03, 0x04, 0x05},
		// and the 0x01 above bit 31 is dropped.
		b[0] = (byte) ((data & 0xff000000L) >> 24);
		b[1] = (byte) ((data & 0xff0000L) >> 16);
		b[2] = (byte) ((data & 0xff00L) >> 8);
		b[3] = (byte) (data & 0xffL);

		return b;
	}	
	
	


	@SuppressWarnings("null")
	public static byte[] mergeMultipleByteArray(byte[] ... array) 
	{
		if(array == null)
			return null;
		
		if(array.length == 1)
		{
			byte[] arrByte = new byte[array[0].length];
			System.arraycopy(array[0], 0, arrByte, 0, array[0].length);
			return arrByte;
		}
		else
		{
			// The first array is copied, then each later array is appended in turn through
			// mergeTwoByteArray. For example, {1,2}, {3}, {4,5} gives {1,2,3,4,5}; a null later
			// element adds nothing, and each step reallocates the growing result.
			byte[] arrByte = new byte[array[0].length];
			System.arraycopy(array[0], 0, arrByte, 0, array[0].length);
			
			for(int i = 1; i < array.length; i++)
			{
				arrByte = mergeTwoByteArray(arrByte, array[i]);
			}

			return arrByte;		
		}
	}
	
	
	public static byte[] mergeTwoByteArray(byte[] arr1, byte[] arr2)
	{
		// Both null gives null. One null gives a copy of the other, so the result is never one of
		// the inputs.
		if(arr1 == null && arr2 == null)
			return null; 
		
		if(arr1 == null)
		{
			byte[] arr3 = new byte[arr2.length];
			System.arraycopy(arr2, 0, arr3, 0, arr2.length);
			return arr3;
		}
		else if(arr2 == null)
		{
			byte[] arr3 = new byte[arr1.length];
			System.arraycopy(arr1, 0, arr3, 0, arr1.length);
			return arr3;			
		}
		
		byte[] arr3 = new byte[arr1.length + arr2.length];
		
		System.arraycopy(arr1, 0, arr3, 0, arr1.length);
		System.arraycopy(arr2, 0, arr3, arr1.length, arr2.length);
		
		return arr3;
	}
	
}
