/*
 * Static helpers that read, write, append and copy files on Android. Most of them work on paths
 * under the FIDO1.0 folder at the external-storage root. The SD variants join that root,
 * FIDO_Folder and the caller's relative fileName. The writing ones create missing parent
 * directories first. The plain variants take a full path and create no directories. Every method
 * reports failure by returning false or null instead of throwing, and each one closes the streams
 * it opens.
 */
package com.dream.magic.fido.uaf.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class AndroidFileHelper
{		
    /**
     * Subfolder under the external-storage root that every SD method and both DB copy methods
     * prefix to fileName.
     */
    private static String FIDO_Folder = "FIDO1.0";
	
    /**
     * SDcard Text file에 한줄씩 Append한다.
     * 
     * @param fileName (with folder in SDcard location)
     * @param line
     * @return
     */
    public static boolean appendSDFile(String fileName, String line)
    {
    	PrintWriter out = null;
    	try
    	{
    		//디렉토리 만들기
        	String strSD = Environment.getExternalStorageDirectory() + File.separator + FIDO_Folder + File.separator + fileName;
        	File file = new File(strSD); 
        	File parent = file.getParentFile();		// 부모 디렉토리를 가져옴 
        	if(!parent.exists())
        		parent.mkdirs();			// 서브 디렉토리도 만듦...  force...  mkdir(), mkdirs()
        	
        	if (!file.exists())
        		file.createNewFile();
        	// The true flag opens the file for appending, so earlier lines are kept and each call
        	// adds one line at the end.
        	FileWriter fw = new FileWriter(file, true);
    		out = new PrintWriter(fw);
    		FIDODebug.getDateTimeString();
    		out.println(line);
    		out.flush();
    		// PrintWriter swallows IOExceptions, so checkError is the only way a failed write
    		// shows up here. The finally block still closes the writer after this early return.
    		if (out.checkError())
    			return false;
    	}
    	catch (IOException ioe)
    	{
    		return false;
    	}
    	finally 
    	{
    		try 
    		{
    			if (out != null)
    				out.close();
    		}
    		catch (Exception e) 
    		{
			}
		}
    	return true;
    }
    
    public static boolean exportDB(File dbfile, String fileName)
    {
    	// Copies the given database file to the SD path, overwriting any file already there.
    	String strSD = android.os.Environment.getExternalStorageDirectory() + File.separator + FIDO_Folder + File.separator + fileName;
    	File base = new File(strSD); 
    	File parent = base.getParentFile();		// 부모 디렉토리를 가져옴 
    	if(!parent.exists())
    		parent.mkdirs();			// 서브 디렉토리도 만듦...  force...  mkdir(), mkdirs()
    	
    	InputStream in = null;
    	OutputStream out = null;
    	try
    	{
    		in = new FileInputStream(dbfile);
    		out = new FileOutputStream(base);
        
    		byte[] buf = new byte[4096];
    		int len;
    		// read returns -1 at end of stream, which ends the loop; each pass writes only the len
    		// bytes actually read.
    		while ( (len = in.read(buf)) > 0 )
    		{
    			out.write(buf, 0, len);
    		}
    		// The explicit closes let a close error return false. closeQuietly in finally covers
    		// paths where an exception skipped them, and closing an already closed file stream has
    		// no effect.
    		in.close();
    		out.close();
    	}
    	catch(FileNotFoundException e)
    	{
    		return false;
    	}
    	catch(IOException e)
    	{
    		return false;
    	}
    	finally
    	{
    		closeQuietly(in);
    		closeQuietly(out);
    	}
    	return true;
    }    
        
    // Closes a stream left open by an error; a failure to close is ignored.
    private static void closeQuietly(Closeable c)
    {
        try
        {
            if (c != null)
                c.close();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Copies the file under the SD path onto dbfile, overwriting it. No directories are created
     * for dbfile, and a missing source gives FileNotFoundException and false.
     */
    public static boolean importDB(String fileName, File dbfile)
    {
        String strSD = android.os.Environment.getExternalStorageDirectory() + File.separator + FIDO_Folder + File.separator + fileName;
        File file = new File(strSD); 
        
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = new FileInputStream(file);
            out = new FileOutputStream(dbfile);
            
            byte[] buf = new byte[4096];
            int len;
            while ( (len = in.read(buf)) > 0 )
            {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
        catch(FileNotFoundException e)
        {
            return false;
        }
        catch(IOException e)
        {
            return false;
        }
        finally
        {
            closeQuietly(in);
            closeQuietly(out);
        }
        
        return true;
    }
        
    public static byte[] inputFile(String fileName)
    {
        try
        {
            File input = new File(fileName);
            InputStream ins = new FileInputStream(input);
    
            // The buffer is sized from File.length() and filled with a single read call.
            byte[] bData = new byte[(int)input.length()];
    
            try
            {
                if(ins.read(bData) == -1)
                    return null;
            }
            finally
            {
                try
                {
                    ins.close();
                }
                catch (IOException e)
                {
                }
            }
    
            return bData;
        }
        catch(IOException ioe)
        {
            // A missing file raises FileNotFoundException, an IOException, so the caller gets
            // null.
            return null;
        }
    }
    
    /**
     * SDcard file전체를 Read하여 Byte Array로 return한다.
     * 
     * @param fileName (with folder in SDcard location)
     * @return
     */
    public static byte[] inputSDFile(String fileName)
    {
        try
        {
            String strSD = Environment.getExternalStorageDirectory() + File.separator + FIDO_Folder + File.separator + fileName;
            File input = new File(strSD);
            FileInputStream ins = new FileInputStream(input);
    
            // Unlike inputFile, the read result is not checked, so the full-size buffer is
            // returned after one read.
            byte[] bData = new byte[(int)input.length()];
    
            try
            {
                ins.read(bData);
            }
            finally
            {
                try
                {
                    ins.close();
                }
                catch (IOException e)
                {
                }
            }
    
            return bData;
        }
        catch(IOException ioe)
        {
            return null;
        }
    }
    
    public static boolean outputFile(byte[] arrbyte,  String fileName)
    {
        try
        {
            File output = new File(fileName);
            // FileOutputStream without an append flag truncates an existing file. The parent
            // directory must already exist, or the IOException makes this return false.
            FileOutputStream outs = new FileOutputStream(output);
    
            try
            {
                outs.write(arrbyte);
            }
            finally
            {
                try
                {
                    outs.close();
                }
                catch (IOException e)
                {
                }
            }
    
            return true;
        }
        catch(IOException ioe)
        {
            return false;
        }
    }
    
    /**
     * SDcard에 Byte Array를 출력한다.
     * 
     * @param arrbyte
     * @param fileName (with folder in SDcard location)
     * @return
     */
    public static boolean outputSDFile(byte[] arrbyte,  String fileName)
    {
        try
        {
        	//디렉토리 만들기
        	String strSD = Environment.getExternalStorageDirectory() + File.separator + FIDO_Folder + File.separator + fileName;
        	File file = new File(strSD); 
        	File parent = file.getParentFile();		// 부모 디렉토리를 가져옴 
        	if(!parent.exists())
        		parent.mkdirs();			// 서브 디렉토리도 만듦...  force...  mkdir(), mkdirs()
        	 
            // Overwrites any existing file at the SD path once its parents exist.
            FileOutputStream outs = new FileOutputStream(file);
    
            try
            {
                outs.write(arrbyte);
			}
			finally 
			{
				try
				{
					outs.close();
				}
				catch (IOException e)
				{
				}
			}
    
            return true;
        }
        catch(IOException ioe)
        {
            return false;
        }
    }
    

    /**
     * Text file전체를 Read하여 String으로 return한다.
     * 
     * @param fileName
     * @param strEncode
     * @return
     */
    public static String readFile(String fileName, String strEncode)
    {
    	BufferedReader br = null;
    	try
		{
			//파일을 읽는다.
    		File file = new File(fileName);
    		FileInputStream fis = new FileInputStream(file); 
			// An unknown charset name throws UnsupportedEncodingException, an IOException, so it
			// yields null like a missing file.
			InputStreamReader isr = new InputStreamReader(fis, strEncode);
			br = new BufferedReader(isr);
			StringBuffer response = new StringBuffer();
			String line = ""; 

			// readLine drops line terminators and one "\n" is appended per line. For example, a
			// file holding "a\r\nb" returns "a\nb\n", with the line ends normalized and a trailing
			// newline added.
			while ((line = br.readLine()) != null)
			{
				response.append(line);
				response.append("\n");
			}
			return response.toString();
			
		}
    	catch (IOException ioe) 
    	{
    		return null;
		}
    	finally 
    	{
    		try 
    		{
    			// Closing the reader closes isr and fis beneath it. When opening fails before br
    			// is set, nothing has been opened that needs closing.
    			if (br != null)
    				br.close();
			}
    		catch (IOException e) 
    		{
			}
		}
    }
      
    
    /**
     * SDcard file전체를 Read하여 String으로 return한다.
     * 
     * @param fileName (with folder in SDcard location)
     * @param strEncode
     * @return
     */
    public static String readSDFile(String fileName, String strEncode)
    {
    	BufferedReader br = null;
    	try
		{
        	String strSD = Environment.getExternalStorageDirectory() + File.separator + FIDO_Folder + File.separator + fileName;
        	File file = new File(strSD); 
        	
			//파일을 읽는다.
    		FileInputStream fis = new FileInputStream(file); 
			InputStreamReader isr = new InputStreamReader(fis, strEncode);
			br = new BufferedReader(isr);
			StringBuffer response = new StringBuffer();
			String line = ""; 

			while ((line = br.readLine()) != null)
			{
				response.append(line);
				response.append("\n");
			}
			return response.toString();
			
		}
    	catch (IOException ioe) 
    	{
    		return null;
		}
    	finally 
    	{
    		try 
    		{
    			if (br != null)
    				br.close();
			}
    		catch (IOException e) 
    		{
			}
		}
    }
    
    public static boolean writeFile(String strText, String fileName, String strEncode)
    {
    	BufferedWriter bw = null;
    	try
    	{
    		File file = new File(fileName);
    		// Truncates an existing file; like outputFile, it does not create the parent
    		// directory.
    		FileOutputStream fos = new FileOutputStream(file);
    		OutputStreamWriter osw = new OutputStreamWriter(fos, strEncode);
    		bw = new BufferedWriter(osw);
    		
    		// Text goes to osw directly and is flushed, so bw's own buffer stays empty and bw
    		// serves only to close the chain.
    		osw.write(strText);
    		osw.flush();
    	}
    	catch (IOException ioe)
    	{
    		return false;
    	}
    	finally
    	{
    		try 
    		{
    			// closing the buffered writer also flushes and closes the underlying writer
    			if (bw != null)
    				bw.close();
			}
    		catch (IOException e) 
    		{
			}
    	}
    	
    	return true;
    }
    
    /**
     * SDcard 해당 file에 String을 Write한다.
     * 
     * @param strText
     * @param fileName (with folder in SDcard location)
     * @param strEncode
     * @return
     */
    public static boolean writeSDFile(String strText, String fileName, String strEncode)
    {
    	BufferedWriter bw = null;
    	try
    	{
    		//디렉토리 만들기
        	String strSD = Environment.getExternalStorageDirectory() + File.separator + FIDO_Folder + File.separator + fileName;
        	File file = new File(strSD); 
        	File parent = file.getParentFile();		// 부모 디렉토리를 가져옴 
        	if(!parent.exists())
        		parent.mkdirs();			// 서브 디렉토리도 만듦...  force...  mkdir(), mkdirs()
        	
        	FileOutputStream fos = new FileOutputStream(file);
    		OutputStreamWriter osw = new OutputStreamWriter(fos, strEncode);
    		bw = new BufferedWriter(osw);
    		
    		osw.write(strText);
    		osw.flush();
    	}
    	catch (IOException ioe)
    	{
    		return false;
    	}
    	finally
    	{
    		try 
    		{
    			if (bw != null)
    				bw.close();
			}
    		catch (IOException e) 
    		{
			}
    	}
    	return true;
    }
}
