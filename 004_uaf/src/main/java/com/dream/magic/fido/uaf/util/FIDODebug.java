package com.dream.magic.fido.uaf.util;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class FIDODebug 
{
	/**
	 * String 으로 비교 한다.
	 * @param objLeft
	 * @param objRight
	 * @return
	 */
	public static boolean compareToString(Object objLeft, Object objRight)
	{
		if (objLeft == null && objRight == null)
			return true;
		
		if (objLeft == null || objRight == null)
			return false;
		
		String strLeft = objLeft.toString();
		String strRight = objRight.toString();
		
		return strLeft.equalsIgnoreCase(strRight);
	}
	
	
	/**
	 * 객체의 null 처리를 하면서 비교를 한다 exactary 와 expected 모두가 null 이면 Result = true <br>
	 * <br>
	 * exactary 와 expected 중 하나라도 null이면 Result = false <br>
	 * 
	 * @param exactary
	 * @param expected
	 * @return
	 */
	public static boolean equal(Byte exactary, Byte expected) 
	{
		if (exactary == null) 
		{
			if (expected == null) 
				return true;
			else
				return false;
		}
		return exactary.equals(expected);
	}
	
	
	/**
	 * 객체의 null 처리를 하면서 비교를 한다 exactary 와 expected 모두가 null 이면 Result = true <br>
	 * <br>
	 * exactary 와 expected 중 하나라도 null이면 Result = false <br>
	 * 
	 * @param exactary
	 * @param expected
	 * @return
	 */
	public static boolean equal(byte[] exactary, byte[] expected)
	{
		return Arrays.equals(exactary, expected);
	}
	
	
	public static boolean equal(byte[][] exactary, byte[][] expected)
	{
		if(exactary == null)
		{
			if(expected == null)
				return true;
			else 
				return false;
		}
		
		if(expected == null || exactary.length != expected.length)
			return false;
		
		for(int i = 0; i < exactary.length; i++)
		{
			if(Arrays.equals(exactary[i], expected[i]) == false)
				return false;
		}
		
		return true;
	}
	
	
	/**
	 * 객체의 null 처리를 하면서 비교를 한다. exactary 와 expected 모두가 null 이면 Result = true <br>
	 * <br>
	 * exactary 와 expected 중 하나라도 null이면 Result = false <br>
	 * 
	 * @param exactary
	 * @param expected
	 * @return
	 */
	public static boolean equal(Integer exactary, Integer expected) 
	{
		if (exactary == null) 
		{
			if (expected == null) 
				return true;
			else 
				return false;
		} 
		
		return (exactary.equals(expected));
	}

	
	/**
	 * 객체의 null 처리를 하면서 비교를 한다. exactary 와 expected 모두가 null 이면 Result = true <br>
	 * <br>
	 * exactary 와 expected 중 하나라도 null이면 Result = false <br>
	 * 
	 * @param exactary
	 * @param expected
	 * @return
	 */
	public static boolean equal(Object[] exactary, Object[] expected) 
	{
		// 객체의 null 처리를 하면서 비교를 한다.
		if( exactary == null )
		{
			if( expected == null )
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		return Arrays.toString( exactary ).equals( Arrays.toString( expected ) );
	}	
	
	
	public static boolean equal(Short exactary, Short expected)	
	{
		if(exactary == null)
		{
			if(expected == null)
				return true;
			else 
				return false;
		}
		return exactary.equals(expected);		
	}
	

	/**
	 * 객체의 null 처리를 하면서 비교를 한다 exactary 와 expected 모두가 null 이면 Result = true <br>
	 * <br>
	 * exactary 와 expected 중 하나라도 null이면 Result = false <br>
	 * 
	 * @param exactary
	 * @param expected
	 * @return
	 */
	public static boolean equal(String exactary, String expected) 
	{
		if(exactary == null)
		{
			if(expected == null) 
				return true;
			else 
				return false;
		}

		return exactary.equals(expected);
	}	
	
	
	/**
	 * Date and time을 String으로 return한다
	 * 
	 * @return string formatted with yyMMdd_kkmmss
	 */
    public static String getDateTimeString()
    {
        String dateTimeString;
        
        Date date = Calendar.getInstance().getTime();
        
        SimpleDateFormat iso8601Format = new SimpleDateFormat( "yyMMdd_kkmmss");
        dateTimeString = iso8601Format.format( date );
        
        return dateTimeString;
    }
    
    
	/**
	 * byte[][] 를 string 으로 변환하여 돌려준다.
	 * 
	 * @param from
	 * @return string of byte[][]
	 */
	public static String toString( byte[][] from )
	{
		StringBuffer to = new StringBuffer();

		if( from != null )
		{
			to.append( "[ " );
			for( int i = 0; i < from.length; i++ )
			{
				to.append( Arrays.toString( from[i] ) );
				to.append( ", ");
			}
			to.append( "]" );
		}
		else
		{
			to.append("null");
		}

		return to.toString();
	}

}
